/*
 * When ComputerCraft's speaker manager starts a streaming sound, a SpeakerPcmStream is handed the
 * sound engine and its channel; other streams pass through untouched.
 */
package cc.speaker.mixin.client;

import cc.speaker.speaker.SpeakerPcmStream;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dan200.computercraft.client.sound.SpeakerManager")
public abstract class SpeakerManagerMixin {
    @Inject(
        method = "onPlayStreaming",
        at = @At("HEAD")
    )
    private static void ccspeaker$onPlayStreaming(SoundEngine engine, Channel channel, AudioStream stream, CallbackInfo callback) {
        // Not cancellable, so the original onPlayStreaming runs afterwards for every stream.
        if (stream instanceof SpeakerPcmStream pcmStream) {
            pcmStream.attach(channel, engine);
        }
    }
}
