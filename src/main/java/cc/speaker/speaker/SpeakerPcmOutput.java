/*
 * Turns a speaker audio packet into 16-bit little-endian mono PCM for the client stream. Only
 * 1-channel 48,000 Hz packets in one of the three PCM formats are accepted. Anything else raises
 * SpeakerAudioValidationException.
 */
package cc.speaker.speaker;

import cc.speaker.audio.SpeakerAudioPacket;
import cc.speaker.audio.SpeakerAudioValidationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SpeakerPcmOutput {
    private SpeakerPcmOutput() {
    }

    public static ByteBuffer decodePcm16ForSpeakerStream(final SpeakerAudioPacket packet) {
        if (packet.channels() != SpeakerPcmNetwork.SPEAKER_CHANNELS) {
            throw new SpeakerAudioValidationException("speaker audio must be mono");
        }
        if (packet.sampleRate() != SpeakerPcmNetwork.SPEAKER_SAMPLE_RATE) {
            throw new SpeakerAudioValidationException("speaker audio sampleRate must be 48000");
        }

        final byte[] payload = packet.payload();
        return switch (packet.format()) {
            case PCM_S8 -> pcmS8(payload);
            case PCM_U8 -> pcmU8(payload);
            case PCM_S16LE -> pcmS16le(payload);
            case DFPWM -> throw new SpeakerAudioValidationException("speaker.playAudioEx only accepts PCM formats");
        };
    }

    /**
     * Shifting the signed byte into the high byte scales it to 16 bits: 127 becomes 32,512 and
     * -128 becomes -32,768.
     */
    private static ByteBuffer pcmS8(final byte[] payload) {
        final ByteBuffer output = ByteBuffer.allocate(payload.length * SpeakerPcmNetwork.SPEAKER_OUTPUT_BYTES_PER_FRAME).order(ByteOrder.LITTLE_ENDIAN);
        for (final byte sample : payload) {
            output.putShort((short) (sample << 8));
        }
        // flip sets the limit to the bytes written and rewinds to 0, so readers see exactly two
        // bytes per input sample.
        output.flip();
        return output;
    }

    private static ByteBuffer pcmU8(final byte[] payload) {
        final ByteBuffer output = ByteBuffer.allocate(payload.length * SpeakerPcmNetwork.SPEAKER_OUTPUT_BYTES_PER_FRAME).order(ByteOrder.LITTLE_ENDIAN);
        for (final byte sample : payload) {
            // Unsigned samples centre on 128: 0x80 maps to 0, 0x00 to -32,768 and 0xFF to 32,512.
            final int unsigned = (sample & 0xFF) - 128;
            output.putShort((short) (unsigned << 8));
        }
        output.flip();
        return output;
    }

    private static ByteBuffer pcmS16le(final byte[] payload) {
        if ((payload.length & 1) != 0) {
            throw new SpeakerAudioValidationException("pcm_s16le payload length must be even");
        }
        // Samples are already in the output format, so the payload is wrapped without copying,
        // starting at position 0 with the limit at its length.
        return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }
}
