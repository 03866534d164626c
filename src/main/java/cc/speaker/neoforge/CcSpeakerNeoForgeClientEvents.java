/*
 * Hooks the client sound engine's streaming-source event so speaker PCM sounds get their audio fed
 * in. When a starting sound is a SpeakerPcmSound backed by a SpeakerPcmStream, the stream is bound
 * to the event's channel and engine. Every other sound passes through untouched.
 */
package cc.speaker.neoforge;

import cc.speaker.CcAudioLog;
import cc.speaker.speaker.SpeakerPcmSound;
import cc.speaker.speaker.SpeakerPcmStream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;

@EventBusSubscriber(modid = CcSpeakerNeoForgeMod.MOD_ID, value = Dist.CLIENT)
public final class CcSpeakerNeoForgeClientEvents {
    private CcSpeakerNeoForgeClientEvents() {
    }

    @SubscribeEvent
    public static void playStreaming(final PlayStreamingSourceEvent event) {
        if (event.getSound() instanceof SpeakerPcmSound sound && sound.getStream() instanceof SpeakerPcmStream stream) {
            stream.attach(event.getChannel(), event.getEngine());
            CcAudioLog.info("client neoforge stream event sound=" + sound.getClass().getName());
        }
    }
}
