/*
 * Sends one speaker PCM message from the server on NeoForge. It wraps the message in a
 * SpeakerPcmNeoForgePayload, then builds the vanilla client-bound custom payload packet around it
 * by reflection. The packet is handed to SpeakerPcmTrackingSender. A true result means the packet
 * was dispatched; false means there was no level or reflection failed.
 */
package cc.speaker.neoforge;

import cc.speaker.CcAudioLog;
import cc.speaker.network.SpeakerPcmClientMessage;
import cc.speaker.speaker.SpeakerPcmTrackingSender;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import net.minecraft.world.level.Level;

public final class CcSpeakerNeoForgeNetwork {
    private CcSpeakerNeoForgeNetwork() {
    }

    public static boolean send(final SpeakerPosition source, final SpeakerPcmClientMessage message) {
        try {
            final Level level = source.level();
            // A position without a level has nowhere to send from, so the call reports failure
            // before building anything.
            if (level == null) {
                return false;
            }

            final Class<?> packetClass = Class.forName("net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket");
            final Class<?> payloadClass = Class.forName("net.minecraft.network.protocol.common.custom.CustomPacketPayload");
            final Object packet = packetClass
                    .getConstructor(payloadClass)
                    .newInstance(new SpeakerPcmNeoForgePayload(message));

            // An empty byte array is the stop signal built by SpeakerPcmClientMessage.stop. Stops
            // go to sendToAllPlayers and audio goes to sendToAllTracking, whose returned recipient
            // count is logged.
            if (message.packet().length == 0) {
                SpeakerPcmTrackingSender.sendToAllPlayers(source, packet);
                CcAudioLog.info("neoforge network sendToAllPlayers stop source=" + message.source());
            } else {
                final int recipients = SpeakerPcmTrackingSender.sendToAllTracking(source, packet);
                CcAudioLog.info("neoforge network sendToAllTracking source=" + message.source()
                        + " players=" + recipients
                        + " bytes=" + message.packet().length
                        + " volume=" + message.volume()
                        + " pos=" + source.position());
            }
            return true;
        } catch (final ReflectiveOperationException e) {
            CcAudioLog.warn("Cannot send NeoForge speaker PCM packet: " + e);
            return false;
        }
    }
}
