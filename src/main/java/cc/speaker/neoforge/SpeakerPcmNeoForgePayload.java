/*
 * Wraps a SpeakerPcmClientMessage as a NeoForge custom payload, identified by the speaker_pcm id
 * under the mod namespace. It is serialised with a member-based stream codec whose encoder is the
 * instance write and whose decoder is the static read.
 */
package cc.speaker.neoforge;

import cc.speaker.network.SpeakerPcmClientMessage;
import cc.speaker.speaker.SpeakerPcmNetwork;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpeakerPcmNeoForgePayload(SpeakerPcmClientMessage message) implements CustomPacketPayload {
    public static final Type<SpeakerPcmNeoForgePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(CcSpeakerNeoForgeMod.MOD_ID, "speaker_pcm")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerPcmNeoForgePayload> STREAM_CODEC = StreamCodec.ofMember(
            SpeakerPcmNeoForgePayload::write,
            SpeakerPcmNeoForgePayload::read
    );

    /**
     * Field order here is the wire layout and must match read exactly: source UUID, position
     * message, volume float, then the length-prefixed packet bytes.
     */
    private void write(final RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(message.source());
        SpeakerPosition.Message.STREAM_CODEC.encode(buffer, message.position());
        buffer.writeFloat(message.volume());
        buffer.writeByteArray(message.packet());
    }

    private static SpeakerPcmNeoForgePayload read(final RegistryFriendlyByteBuf buffer) {
        // The byte array length is capped at the limits' maxPacketBytes plus 128. A larger
        // declared length makes decoding fail instead of allocating the array.
        return new SpeakerPcmNeoForgePayload(new SpeakerPcmClientMessage(
                buffer.readUUID(),
                SpeakerPosition.Message.STREAM_CODEC.decode(buffer),
                buffer.readFloat(),
                buffer.readByteArray(SpeakerPcmNetwork.LIMITS.maxPacketBytes() + 128)
        ));
    }

    @Override
    public Type<SpeakerPcmNeoForgePayload> type() {
        return TYPE;
    }
}
