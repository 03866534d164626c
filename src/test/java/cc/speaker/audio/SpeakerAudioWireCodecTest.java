/*
 * Round-trips SpeakerAudioPacket through SpeakerAudioWireCodec and checks how bad bytes are
 * refused. Encoded bytes are changed at fixed offsets: the payload length field, the truncated
 * tail, the format id string and the channel count. The offsets follow the layout the tests
 * assume: a 16-byte UUID, a 4-byte stream id, then a length-prefixed format id, sample rate,
 * channels and so on, with the payload last after its 4-byte length.
 */
package cc.speaker.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SpeakerAudioWireCodecTest {
    private static final SpeakerAudioLimits LIMITS = SpeakerAudioLimits.DEFAULT;
    /**
     * 8 bytes make two whole stereo s16le frames.
     */
    private static final byte[] PAYLOAD = {1, -2, 3, -4, 5, -6, 7, -8};

    private static SpeakerAudioPacket packet(byte[] payload) {
        // Each field has a value that would show a dropped or narrowed byte: a sequence beyond the
        // int range, a negative timestamp and a UUID with both halves set.
        return new SpeakerAudioPacket(new UUID(0x0123456789ABCDEFL, -42L), 7, AudioFormatId.PCM_S16LE,
                44_100, 2, 0.75f, 123_456_789_012L, 0x5A, -987_654_321L, payload);
    }

    private static byte[] encoded() {
        return SpeakerAudioWireCodec.encode(packet(PAYLOAD), LIMITS);
    }

    // Offset of the payload length field, just before the payload.
    private static int lengthOffset(byte[] bytes) {
        // The length field is a 4-byte int placed just before the payload bytes.
        return bytes.length - PAYLOAD.length - 4;
    }

    @Test
    void roundTripPreservesEveryField() {
        SpeakerAudioPacket in = packet(PAYLOAD);
        SpeakerAudioPacket out = SpeakerAudioWireCodec.decode(SpeakerAudioWireCodec.encode(in, LIMITS), LIMITS);
        assertEquals(in.sourceId(), out.sourceId());
        assertEquals(7, out.streamId());
        assertEquals(AudioFormatId.PCM_S16LE, out.format());
        assertEquals(44_100, out.sampleRate());
        assertEquals(2, out.channels());
        // 0.75 is exact in a float, so exact equality is safe here.
        assertEquals(0.75f, out.volume());
        assertEquals(123_456_789_012L, out.sequence());
        assertEquals(0x5A, out.flags());
        assertEquals(-987_654_321L, out.sendTimestampNanos());
        assertArrayEquals(PAYLOAD, out.copyPayload());
    }

    @Test
    void forgedPayloadLengthIsRejectedBeforeReading() {
        byte[] bytes = encoded();
        // Both values are one step past the valid range: one byte over the packet limit, and
        // negative.
        for (int forged : new int[] {LIMITS.maxPacketBytes() + 1, -1}) {
            // ByteBuffer writes big-endian at an absolute index and leaves the array's other bytes
            // as they were.
            ByteBuffer.wrap(bytes).putInt(lengthOffset(bytes), forged);
            SpeakerAudioValidationException e = assertThrows(SpeakerAudioValidationException.class,
                    () -> SpeakerAudioWireCodec.decode(bytes, LIMITS));
            // The message shows the length itself was refused, not a later shortage of bytes.
            assertTrue(e.getMessage().contains("Invalid payload length"), e.getMessage());
        }
    }

    @Test
    void truncatedOrShortInputIsRejected() {
        byte[] bytes = encoded();
        SpeakerAudioValidationException e = assertThrows(SpeakerAudioValidationException.class,
                () -> SpeakerAudioWireCodec.decode(Arrays.copyOf(bytes, bytes.length - 1), LIMITS));
        assertTrue(e.getMessage().contains("Truncated"), e.getMessage());
        assertThrows(SpeakerAudioValidationException.class,
                () -> SpeakerAudioWireCodec.decode(Arrays.copyOf(bytes, 10), LIMITS));
    }

    @Test
    void unknownFormatAndInvalidDecodedFieldsAreRejected() {
        byte[] bytes = encoded();
        // The format id starts after the UUID, streamId and the two-byte UTF length.
        byte[] unknown = bytes.clone();
        // Offset 22 is 16 bytes of UUID, 4 of streamId and 2 of string length. The new
        // nine-character id has the same length as the stored one, so the rest of the layout is
        // unchanged.
        System.arraycopy("pcm_s24le".getBytes(StandardCharsets.US_ASCII), 0, unknown, 22, 9);
        assertThrows(SpeakerAudioValidationException.class, () -> SpeakerAudioWireCodec.decode(unknown, LIMITS));
        // Channels follow the id and sampleRate; 3 channels must fail the packet checks on decode.
        byte[] badChannels = bytes.clone();
        // Offset 35 is 22 plus the 9-byte id plus the 4-byte sampleRate.
        ByteBuffer.wrap(badChannels).putInt(22 + 9 + 4, 3);
        assertThrows(SpeakerAudioValidationException.class, () -> SpeakerAudioWireCodec.decode(badChannels, LIMITS));
    }

    @Test
    void encodeRefusesInvalidPackets() {
        // Six bytes is not a whole number of 4-byte stereo s16le frames.
        assertThrows(SpeakerAudioValidationException.class,
                () -> SpeakerAudioWireCodec.encode(packet(new byte[6]), LIMITS));
    }
}
