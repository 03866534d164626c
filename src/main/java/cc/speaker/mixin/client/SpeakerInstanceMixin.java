/*
 * On the client, ComputerCraft's speaker instance has its DFPWM playback cancelled, and its moves
 * and stops are forwarded to ClientSpeakerPcmPlayback, keyed by the instance itself. Playing an
 * ordinary sound first stops any PCM playback for that instance, so the two never overlap.
 */
package cc.speaker.mixin.client;

import cc.speaker.speaker.ClientSpeakerPcmPlayback;

import dan200.computercraft.shared.peripheral.speaker.EncodedAudio;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dan200.computercraft.client.sound.SpeakerInstance")
public abstract class SpeakerInstanceMixin {
    // Audio is played through the PCM path instead of the built-in DFPWM one.
    @Inject(
        method = "playAudio",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ccspeaker$blockVanillaDfpwmAudio(SpeakerPosition position, float volume, EncodedAudio audio, CallbackInfo callback) {
        // Cancelled every time, so any DFPWM audio that reaches the client is dropped, not played.
        callback.cancel();
    }

    @Inject(
        method = "setPosition",
        at = @At("HEAD")
    )
    private void ccspeaker$movePcm(SpeakerPosition position, CallbackInfo callback) {
        // Injected at HEAD without cancelling, so the original setPosition still runs after the
        // PCM playback has moved.
        ClientSpeakerPcmPlayback.move(this, position);
    }

    @Inject(
        method = "stop",
        at = @At("HEAD")
    )
    private void ccspeaker$stopPcm(CallbackInfo callback) {
        ClientSpeakerPcmPlayback.stop(this);
    }

    @Inject(
        method = "playSound",
        at = @At("HEAD")
    )
    private void ccspeaker$stopPcmBeforeSound(SpeakerPosition position, ResourceLocation sound, float volume, float pitch, CallbackInfo callback) {
        ClientSpeakerPcmPlayback.stop(this);
    }
}
