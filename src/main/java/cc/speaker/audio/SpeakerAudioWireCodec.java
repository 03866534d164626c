/*
 * Converts SpeakerAudioPacket to and from a big-endian binary layout through Java data streams:
 * fixed-width fields in record order, the format id as a modified-UTF-8 string, then a
 * length-prefixed payload. decode reads the same sequence that encode writes, so the field order
 * in both methods must stay in step. Both directions run packet.validate against the given limits.
 */
package cc.speaker.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class SpeakerAudioWireCodec {
    private SpeakerAudioWireCodec() {
    }

    /**
     * Validation runs before any bytes are written, so an invalid packet produces no output at
     * all.
     */
    public static byte[] encode(SpeakerAudioPacket packet, SpeakerAudioLimits limits) {
        packet.validate(limits);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeLong(packet.sourceId().getMostSignificantBits());
            data.writeLong(packet.sourceId().getLeastSignificantBits());
            data.writeInt(packet.streamId());
            data.writeUTF(packet.format().id());
            data.writeInt(packet.sampleRate());
            data.writeInt(packet.channels());
            data.writeFloat(packet.volume());
            data.writeLong(packet.sequence());
            data.writeInt(packet.flags());
            data.writeLong(packet.sendTimestampNanos());
            // The int length prefix lets decode bound the payload size before it reads the
            // payload.
            data.writeInt(packet.payload().length);
            data.write(packet.payload());
            data.flush();
            return out.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not throw IOException, so reaching this branch
            // means a broken invariant rather than bad input.
            throw new IllegalStateException("Unexpected in-memory encode failure", e);
        }
    }

    public static SpeakerAudioPacket decode(byte[] bytes, SpeakerAudioLimits limits) {
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
            UUID sourceId = new UUID(data.readLong(), data.readLong());
            int streamId = data.readInt();
            AudioFormatId format = AudioFormatId.parse(data.readUTF());
            int sampleRate = data.readInt();
            int channels = data.readInt();
            float volume = data.readFloat();
            long sequence = data.readLong();
            int flags = data.readInt();
            long sendTimestampNanos = data.readLong();
            // The length is checked against maxPacketBytes before reading, so a header that
            // claims, say, 2000000000 bytes is rejected without any read.
            int length = data.readInt();
            if (length < 0 || length > limits.maxPacketBytes()) {
                throw new SpeakerAudioValidationException("Invalid payload length: " + length);
            }
            // readNBytes returns fewer bytes at end of stream instead of throwing, which is why
            // the truncation check follows.
            byte[] payload = data.readNBytes(length);
            if (payload.length != length) {
                throw new SpeakerAudioValidationException("Truncated audio payload");
            }
            SpeakerAudioPacket packet = new SpeakerAudioPacket(
                sourceId,
                streamId,
                format,
                sampleRate,
                channels,
                volume,
                sequence,
                flags,
                sendTimestampNanos,
                payload
            );
            packet.validate(limits);
            return packet;
        } catch (IOException e) {
            throw new SpeakerAudioValidationException("Invalid audio packet: " + e.getMessage());
        }
    }
}
