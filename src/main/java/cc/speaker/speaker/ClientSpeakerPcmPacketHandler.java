/*
 * Client entry point for speaker messages. Both methods resolve the speaker UUID to
 * ComputerCraft's client speaker object through SpeakerManager.getSound, reached by reflection,
 * and pass that object on to ClientSpeakerPcmPlayback. handle also rebuilds the world position and
 * decodes the wire bytes before queueing playback. Reflection failures surface as
 * IllegalStateException.
 */
package cc.speaker.speaker;

import cc.speaker.CcAudioLog;
import cc.speaker.audio.SpeakerAudioPacket;
import cc.speaker.audio.SpeakerAudioWireCodec;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.lang.reflect.Method;
import java.util.UUID;

public final class ClientSpeakerPcmPacketHandler {
    private ClientSpeakerPcmPacketHandler() {
    }

    public static void handle(
            final UUID source,
            final SpeakerPosition.Message messagePosition,
            final float volume,
            final byte[] packetBytes
    ) {
        try {
            final Class<?> speakerManager = Class.forName("dan200.computercraft.client.sound.SpeakerManager");
            // The returned object is the key in ClientSpeakerPcmPlayback's state map. Consecutive
            // packets therefore append to one stream only while an equal object comes back for the
            // same UUID.
            final Object instance = speakerManager.getMethod("getSound", UUID.class).invoke(null, source);
            final SpeakerPosition position = reifyPosition(messagePosition);
            // Decoding uses the same LIMITS the server encoded with. Mono, 48 kHz and PCM-format
            // checks happen later, in SpeakerPcmOutput.
            final SpeakerAudioPacket packet = SpeakerAudioWireCodec.decode(packetBytes, SpeakerPcmNetwork.LIMITS);
            CcAudioLog.info("client decoded packet source=" + source
                    + " speakerInstance=" + System.identityHashCode(instance)
                    + " format=" + packet.format().id()
                    + " sampleRate=" + packet.sampleRate()
                    + " channels=" + packet.channels()
                    + " payloadBytes=" + packet.payload().length);
            ClientSpeakerPcmPlayback.play(instance, position, volume, packet);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot handle cc-audio-expand speaker PCM packet", e);
        }
    }

    public static void stop(final UUID source) {
        try {
            final Class<?> speakerManager = Class.forName("dan200.computercraft.client.sound.SpeakerManager");
            final Object instance = speakerManager.getMethod("getSound", UUID.class).invoke(null, source);
            CcAudioLog.info("client stop source=" + source + " speakerInstance=" + System.identityHashCode(instance));
            ClientSpeakerPcmPlayback.stop(instance);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot stop cc-audio-expand speaker PCM stream", e);
        }
    }

    /**
     * Converts the network form of a position into a SpeakerPosition by calling ComputerCraft's
     * own reifyPosition. The method is found among the declared methods by name and single
     * parameter, and made accessible because declared methods may be non-public. The first match
     * wins; if none matches, NoSuchMethodException is thrown.
     */
    private static SpeakerPosition reifyPosition(final SpeakerPosition.Message position) throws ReflectiveOperationException {
        final Class<?> context = Class.forName("dan200.computercraft.client.platform.ClientNetworkContextImpl");
        for (final Method method : context.getDeclaredMethods()) {
            if (method.getName().equals("reifyPosition") && method.getParameterCount() == 1) {
                method.setAccessible(true);
                return (SpeakerPosition) method.invoke(null, position);
            }
        }
        throw new NoSuchMethodException("ClientNetworkContextImpl.reifyPosition");
    }
}
