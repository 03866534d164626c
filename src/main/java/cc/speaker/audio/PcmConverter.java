/*
 * Converts among the three PCM formats by widening each sample to a signed 16-bit value and then
 * narrowing it to the target. The three-argument convert works sample by sample and knows nothing
 * of channels. The five-argument form checks the channel count and that samples divide evenly into
 * frames. It then applies a ChannelSelection and reports how many channels are left. Narrowing to
 * 8 bits keeps only the high byte.
 */
package cc.speaker.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PcmConverter {
    private PcmConverter() {
    }

    public static byte[] convert(byte[] input, AudioFormatId inputFormat, AudioFormatId outputFormat) {
        if (!inputFormat.isPcm() || !outputFormat.isPcm()) {
            throw new PcmFormatException("PCM conversion requires PCM formats");
        }
        // Returns a copy rather than the caller's own array.
        if (inputFormat == outputFormat) {
            return input.clone();
        }
        short[] samples = toS16Samples(input, inputFormat);
        return fromS16Samples(samples, outputFormat);
    }

    public static AudioConversionResult convert(byte[] input, AudioFormatId inputFormat, int inputChannels,
                                                AudioFormatId outputFormat, ChannelSelection channelSelection) {
        validateChannels(inputChannels);
        if (!inputFormat.isPcm() || !outputFormat.isPcm()) {
            throw new PcmFormatException("PCM conversion requires PCM formats");
        }

        short[] samples = toS16Samples(input, inputFormat);
        // The check counts samples, not bytes. Stereo PCM_S16LE therefore needs a byte length
        // divisible by 4; for example, 6 bytes give 3 samples and fail.
        if (samples.length % inputChannels != 0) {
            throw new PcmFormatException("Input sample count must be divisible by channel count");
        }

        SelectedSamples selected = selectChannels(samples, inputChannels, channelSelection);
        return new AudioConversionResult(fromS16Samples(selected.samples(), outputFormat), outputFormat, selected.channels());
    }

    public static short[] toS16Samples(byte[] input, AudioFormatId inputFormat) {
        return switch (inputFormat) {
            case PCM_S8 -> pcmS8ToS16(input);
            case PCM_U8 -> pcmU8ToS16(input);
            case PCM_S16LE -> pcmS16LeToS16(input);
            default -> throw new PcmFormatException("Unsupported PCM input format: " + inputFormat.id());
        };
    }

    public static byte[] fromS16Samples(short[] samples, AudioFormatId outputFormat) {
        return switch (outputFormat) {
            case PCM_S8 -> s16ToPcmS8(samples);
            case PCM_U8 -> s16ToPcmU8(samples);
            case PCM_S16LE -> s16ToPcmS16Le(samples);
            default -> throw new PcmFormatException("Unsupported PCM output format: " + outputFormat.id());
        };
    }

    /**
     * The cast wraps the sum: -128 maps to 0, 0 maps to 128 (byte -128), and 127 maps to 255 (byte
     * -1).
     */
    public static byte[] pcmS8ToPcmU8(byte[] input) {
        byte[] out = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            out[i] = (byte) (input[i] + 128);
        }
        return out;
    }

    /**
     * Masking reads the byte as 0..255 before the 128 offset is removed, so byte -1 (255) becomes
     * 127.
     */
    public static byte[] pcmU8ToPcmS8(byte[] input) {
        byte[] out = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            out[i] = (byte) ((input[i] & 0xFF) - 128);
        }
        return out;
    }

    private static SelectedSamples selectChannels(short[] samples, int inputChannels, ChannelSelection selection) {
        // Mono input passes through whatever the selection, and is still reported as one channel.
        if (inputChannels == 1 || selection == ChannelSelection.PRESERVE) {
            return new SelectedSamples(samples, inputChannels);
        }

        // Samples alternate left then right, so frame n reads indexes 2n and 2n + 1.
        int frames = samples.length / 2;
        short[] out = new short[frames];
        for (int frame = 0; frame < frames; frame++) {
            short left = samples[frame * 2];
            short right = samples[frame * 2 + 1];
            out[frame] = switch (selection) {
                case MONO_LEFT -> left;
                case MONO_RIGHT -> right;
                case MONO_MIX -> mix(left, right);
                // Cannot be reached because PRESERVE returned earlier. The case is here so the
                // switch expression covers every constant.
                case PRESERVE -> throw new IllegalStateException("Handled above");
            };
        }
        return new SelectedSamples(out, 1);
    }

    /**
     * Adds in int so two full-scale samples cannot overflow, then truncates toward zero. For
     * example, 3 and -4 give -1 / 2 = 0.
     */
    private static short mix(short left, short right) {
        return (short) ((left + right) / 2);
    }

    private static void validateChannels(int channels) {
        if (channels != 1 && channels != 2) {
            throw new PcmFormatException("channels must be 1 or 2");
        }
    }

    private static short[] pcmS8ToS16(byte[] input) {
        short[] out = new short[input.length];
        for (int i = 0; i < input.length; i++) {
            // Puts the 8-bit value in the high byte: -1 becomes -256 and 127 becomes 32512.
            out[i] = (short) (input[i] << 8);
        }
        return out;
    }

    private static short[] pcmU8ToS16(byte[] input) {
        short[] out = new short[input.length];
        for (int i = 0; i < input.length; i++) {
            // Shift binds more loosely than subtraction, so the offset comes off before the shift:
            // 0 becomes -32768 and 255 becomes 32512.
            out[i] = (short) ((input[i] & 0xFF) - 128 << 8);
        }
        return out;
    }

    private static short[] pcmS16LeToS16(byte[] input) {
        // Each sample takes two bytes, so an odd trailing byte is rejected, not dropped.
        if ((input.length & 1) != 0) {
            throw new PcmFormatException("pcm_s16le input length must be even");
        }
        ByteBuffer buffer = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        short[] out = new short[input.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.getShort();
        }
        return out;
    }

    private static byte[] s16ToPcmS8(short[] input) {
        byte[] out = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            // The arithmetic shift keeps the sign and rounds toward negative infinity: -1 stays -1
            // and 255 becomes 0.
            out[i] = (byte) (input[i] >> 8);
        }
        return out;
    }

    private static byte[] s16ToPcmU8(short[] input) {
        byte[] out = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            // For example, -32768 maps to 0 and 32767 maps to 255, stored as byte -1.
            out[i] = (byte) ((input[i] >> 8) + 128);
        }
        return out;
    }

    private static byte[] s16ToPcmS16Le(short[] input) {
        ByteBuffer out = ByteBuffer.allocate(input.length * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : input) {
            out.putShort(sample);
        }
        return out.array();
    }

    /**
     * Holds the samples together with the channel count they now stand for.
     */
    private record SelectedSamples(short[] samples, int channels) {
    }
}
