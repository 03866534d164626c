/*
 * Builds PCM byte payloads from int or short sample arrays and works out how long a PCM payload
 * plays. Every builder rejects an empty array with SpeakerAudioValidationException.
 */
package cc.speaker.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PcmAudio {
    private PcmAudio() {
    }

    public static byte[] signed8TableToPcmS8(int[] samples) {
        if (samples.length == 0) {
            throw new SpeakerAudioValidationException("Cannot play empty audio");
        }
        byte[] out = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            int sample = samples[i];
            // The range is checked before the narrowing cast, which would otherwise wrap silently.
            // The error message counts samples from 1.
            if (sample < -128 || sample > 127) {
                throw new SpeakerAudioValidationException("sample #" + (i + 1) + " must be between -128 and 127");
            }
            out[i] = (byte) sample;
        }
        return out;
    }

    public static byte[] signed8TableToPcmU8(int[] samples) {
        if (samples.length == 0) {
            throw new SpeakerAudioValidationException("Cannot play empty audio");
        }
        byte[] out = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            int sample = samples[i];
            if (sample < -128 || sample > 127) {
                throw new SpeakerAudioValidationException("sample #" + (i + 1) + " must be between -128 and 127");
            }
            // Shifts into unsigned range: -128 becomes 0, 0 becomes 128, and 127 becomes 255,
            // stored as byte -1.
            out[i] = (byte) (sample + 128);
        }
        return out;
    }

    public static byte[] shortsToPcmS16Le(short[] samples) {
        if (samples.length == 0) {
            throw new SpeakerAudioValidationException("Cannot play empty audio");
        }
        ByteBuffer out = ByteBuffer.allocate(samples.length * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            out.putShort(sample);
        }
        return out.array();
    }

    public static double durationSeconds(int byteCount, SpeakerAudioOptions options) {
        if (!options.format().isPcm()) {
            throw new SpeakerAudioValidationException("Duration is only available for PCM payloads");
        }
        // For example, 48000 Hz stereo PCM_S16LE is 48000 × 4 = 192000 bytes per second, so 96000
        // bytes last 0.5 s.
        int bytesPerSecond = options.sampleRate() * options.format().bytesPerFrame(options.channels());
        return (double) byteCount / bytesPerSecond;
    }
}
