/*
 * Carries one speaker update from server to client: the speaker's UUID, its position message, a
 * volume and wire-encoded audio bytes. An empty byte array means stop. On the client, handleClient
 * dispatches the message to ClientSpeakerPcmPacketHandler.
 */
package cc.speaker.network;

import cc.speaker.CcAudioLog;
import cc.speaker.audio.SpeakerAudioPacket;
import cc.speaker.audio.SpeakerAudioWireCodec;
import cc.speaker.speaker.SpeakerPcmNetwork;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.util.UUID;

public record SpeakerPcmClientMessage(UUID source, SpeakerPosition.Message position, float volume, byte[] packet) {
    /**
     * Builds an audio message by encoding the packet with SpeakerAudioWireCodec under the shared
     * LIMITS, the same limits the client decodes with. The volume is taken from the packet itself.
     */
    public SpeakerPcmClientMessage(final UUID source, final SpeakerPosition position, final SpeakerAudioPacket packet) {
        this(
                source,
                position.asMessage(),
                packet.volume(),
                SpeakerAudioWireCodec.encode(packet, SpeakerPcmNetwork.LIMITS)
        );
    }

    public static SpeakerPcmClientMessage stop(final UUID source, final SpeakerPosition position) {
        return new SpeakerPcmClientMessage(source, position.asMessage(), 0, new byte[0]);
    }

    public void handleClient() {
        try {
            // The handler is looked up by name and invoked statically with a null target, so this
            // record never links directly to that class. An empty packet routes to stop, and
            // anything else routes to handle.
            final Class<?> handler = Class.forName("cc.speaker.speaker.ClientSpeakerPcmPacketHandler");
            if (packet.length == 0) {
                CcAudioLog.info("client payload stop source=" + source);
                handler.getMethod("stop", UUID.class).invoke(null, source);
            } else {
                CcAudioLog.info("client payload audio source=" + source + " bytes=" + packet.length + " volume=" + volume);
                handler.getMethod("handle", UUID.class, SpeakerPosition.Message.class, float.class, byte[].class)
                        .invoke(null, source, position, volume, packet);
            }
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot handle cc-audio-expand speaker PCM packet", e);
        }
    }
}
