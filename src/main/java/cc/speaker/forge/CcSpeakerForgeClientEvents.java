/*
 * Client-side hook into Forge's streaming sound start: when the sound being started is a
 * SpeakerPcmSound whose stream is a SpeakerPcmStream, the stream is given the event's channel and
 * sound engine, and the hookup is logged.
 */
package cc.speaker.forge;

import cc.speaker.CcAudioLog;
import cc.speaker.speaker.SpeakerPcmSound;
import cc.speaker.speaker.SpeakerPcmStream;

import net.minecraft.client.sounds.AudioStream;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = CcSpeakerForgeMod.MOD_ID, value = Dist.CLIENT)
public final class CcSpeakerForgeClientEvents {
    private CcSpeakerForgeClientEvents() {
    }

    @SubscribeEvent
    public static void playStreaming(PlayStreamingSourceEvent event) {
        // Both type checks must pass before the stream is attached; any other sound, or a speaker
        // sound with a different stream type, is left to Forge.
        if (event.getSound() instanceof SpeakerPcmSound sound) {
            AudioStream audioStream = sound.getStream();
            if (audioStream instanceof SpeakerPcmStream stream) {
                stream.attach(event.getChannel(), event.getEngine());
                CcAudioLog.info("client forge stream event sound=" + sound.getClass().getName());
            }
        }
    }
}
