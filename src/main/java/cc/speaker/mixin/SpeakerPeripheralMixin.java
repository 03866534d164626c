/*
 * Adds PCM audio playback to the ComputerCraft speaker peripheral in place of its DFPWM and sound
 * paths. Lua calls to playAudio become signed 8-bit PCM, which is validated and then pushed under
 * the peripheral lock into a per-speaker PCM queue. Before each push, the peripheral's pending
 * sound and DFPWM state are nulled through reflection. Each update clears the DFPWM state at its
 * start. At its end it pulls at most one ready packet, sends it over the network with the
 * speaker's position, and queues speaker_audio_empty on the attached computers. Stopping clears
 * the queue and sends clients a stop message.
 */
package cc.speaker.mixin;

import cc.speaker.CcAudioLog;
import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.FallbackMode;
import cc.speaker.audio.SpeakerAudioLimits;
import cc.speaker.audio.SpeakerAudioOptions;
import cc.speaker.audio.SpeakerAudioPacket;
import cc.speaker.audio.api.PlayAudioExOptions;
import cc.speaker.audio.api.SpeakerPlayAudioExApi;
import cc.speaker.cc.SpeakerAudioExAccess;
import cc.speaker.network.SpeakerPcmClientMessage;
import cc.speaker.speaker.SpeakerPcmNetwork;
import cc.speaker.speaker.SpeakerPcmQueue;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaTable;
import dan200.computercraft.api.peripheral.AttachedComputerSet;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;
import dan200.computercraft.shared.util.PauseAwareTimer;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpeakerPeripheral.class)
public abstract class SpeakerPeripheralMixin implements SpeakerAudioExAccess {
    @Unique
    private static final SpeakerAudioLimits CCSPEAKER_AUDIO_LIMITS = SpeakerPcmNetwork.LIMITS;
    @Unique
    private static final Field CCSPEAKER_PENDING_SOUND = ccspeaker$findPendingSound();
    @Unique
    private static final Field CCSPEAKER_DFPWM_STATE = ccspeaker$findDfpwmStateField();

    /**
     * The peripheral's own monitor; pushAudio and the DFPWM clear at the start of update both
     * synchronize on it.
     */
    @Shadow
    private Object lock;
    @Shadow
    private AttachedComputerSet computers;

    @Unique
    private final SpeakerPcmQueue ccspeaker$pcmQueue = new SpeakerPcmQueue();
    @Unique
    private long ccspeaker$lastPendingLogTime;

    @Shadow
    protected abstract SpeakerPosition getPosition();

    @Override
    public boolean ccspeaker$pushAudio(byte[] audio, SpeakerAudioOptions options) throws LuaException {
        // Holding the lock makes clearing the vanilla state and queueing one step relative to the
        // DFPWM clear in update.
        synchronized (this.lock) {
            // Drop any vanilla sound or DFPWM audio so only the PCM queue is played.
            ccspeaker$clearPendingSound();
            ccspeaker$clearDfpwmState();
            // The queue's answer goes back to Lua as is; a rejected push has still cleared the
            // pending sound and DFPWM state.
            boolean accepted = this.ccspeaker$pcmQueue.push(ccspeaker$getSource(), audio, options);
            ccspeaker$debug("push accepted=" + accepted
                + " format=" + options.format().id()
                + " sampleRate=" + options.sampleRate()
                + " channels=" + options.channels()
                + " bytes=" + audio.length
                + " state=" + this.ccspeaker$pcmQueue.describe(PauseAwareTimer.getTime()));
            return accepted;
        }
    }

    @Inject(
        method = "update",
        at = @At("HEAD")
    )
    private void ccspeaker$preparePcmAudioUpdate(CallbackInfo callback) {
        // Nulls the DFPWM state before the original update body runs, under the lock, and without
        // LuaException, which update cannot throw.
        ccspeaker$clearDfpwmStateUnchecked();
    }

    @Inject(
        method = "update",
        at = @At("RETURN")
    )
    private void ccspeaker$sendPcmAudio(CallbackInfo callback) {
        // The same clock that pushAudio uses for describe, so queue timing and logs agree.
        long now = PauseAwareTimer.getTime();
        this.ccspeaker$drainPcmAudio(now);
    }

    @Unique
    private void ccspeaker$drainPcmAudio(long now) {
        SpeakerPosition position = getPosition();
        // Without a level nothing is sent, and the queued audio stays for a later update.
        if (position.level() == null) {
            ccspeaker$debugPending(now, "update skipped: no level");
            return;
        }

        // A null result covers both an empty queue and a packet that is not yet due; debugPending
        // only logs while something is pending.
        SpeakerAudioPacket packet = this.ccspeaker$pcmQueue.pullPending(now);
        if (packet == null) {
            ccspeaker$debugPending(now, "update pending but not ready, waitNanos=" + this.ccspeaker$pcmQueue.nanosUntilReady(now));
            return;
        }

        // The send result is only logged; the empty event below is queued whether or not it
        // succeeded.
        boolean sent = SpeakerPcmNetwork.send(position, new SpeakerPcmClientMessage(ccspeaker$getSource(), position, packet));

        // Fires once for each packet pulled, with each computer's attachment name, so Lua scripts
        // know they can push more.
        this.computers.forEach(computer -> computer.queueEvent("speaker_audio_empty", new Object[]{computer.getAttachmentName()}));
        ccspeaker$debug("sent packet"
            + " sent=" + sent
            + " format=" + packet.format().id()
            + " sampleRate=" + packet.sampleRate()
            + " channels=" + packet.channels()
            + " bytes=" + packet.payload().length
            + " event=speaker_audio_empty");
    }

    @Inject(
        method = "stop",
        at = @At("HEAD")
    )
    private void ccspeaker$stopPcmAudio(CallbackInfo callback) {
        // The queue is cleared first so that no later update sends leftover audio; the stop
        // message needs a level, like sending does.
        this.ccspeaker$pcmQueue.clear();
        SpeakerPosition position = getPosition();
        if (position.level() != null) {
            SpeakerPcmNetwork.send(position, SpeakerPcmClientMessage.stop(ccspeaker$getSource(), position));
        }
        ccspeaker$debug("stop");
    }

    @Inject(
        method = "attach",
        at = @At("HEAD")
    )
    private void ccspeaker$attach(IComputerAccess computer, CallbackInfo callback) {
        ccspeaker$debug("attach attachment=" + computer.getAttachmentName());
    }

    @Inject(
        method = "detach",
        at = @At("HEAD")
    )
    private void ccspeaker$detach(IComputerAccess computer, CallbackInfo callback) {
        ccspeaker$debug("detach attachment=" + computer.getAttachmentName());
    }

    @Inject(
        method = "madeSound",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ccspeaker$madePcmSound(CallbackInfoReturnable<Boolean> callback) {
        // While PCM is playing, madeSound returns true and the original method is skipped;
        // otherwise it runs unchanged.
        if (this.ccspeaker$pcmQueue.isPlaying()) {
            callback.setReturnValue(true);
        }
    }

    @Inject(
        method = "playAudio",
        at = @At("HEAD"),
        cancellable = true
    )
    private void ccspeaker$playAudio(ILuaContext context, LuaTable<?, ?> audio, Optional<Double> volume, CallbackInfoReturnable<Boolean> callback) throws LuaException {
        // Every path either throws or sets a return value, so the original playAudio never runs.
        int length = audio.length();
        if (length <= 0) {
            throw new LuaException("Cannot play empty audio");
        }
        if (length > SpeakerPcmNetwork.MAX_AUDIO_BYTES) {
            throw new LuaException("Audio data is too large");
        }

        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            // Lua tables are 1-based: a three-sample table is read from keys 1, 2 and 3 into
            // buffer[0..2].
            int level = audio.getInt(i + 1);
            if (level < -128 || level > 127) {
                throw new LuaException("table item #" + (i + 1) + " must be between -128 and 127");
            }
            // The range check above means the cast loses nothing; -1, for example, is stored as
            // the byte 0xFF.
            buffer[i] = (byte)level;
        }

        Double actualVolume = volume.orElse(1.0);
        if (!Double.isFinite(actualVolume)) {
            throw new LuaException("volume must be finite");
        }

        // Legacy playAudio input is treated as signed 8-bit PCM at 48 kHz.
        PlayAudioExOptions options = new PlayAudioExOptions(
            AudioFormatId.PCM_S8,
            SpeakerPcmNetwork.SPEAKER_SAMPLE_RATE,
            (float)Math.max(0.0, Math.min(3.0, actualVolume)),
            0,
            FallbackMode.ERROR
        );
        // Volume was clamped to 0..3 while building the options (5.0 becomes 3.0, -1.0 becomes
        // 0.0); validate turns the options into the form the queue accepts.
        SpeakerAudioOptions speakerOptions = SpeakerPlayAudioExApi.validate(buffer, options, CCSPEAKER_AUDIO_LIMITS);
        // The push result becomes Lua's return value and cancels the original method.
        callback.setReturnValue(this.ccspeaker$pushAudio(buffer, speakerOptions));
    }

    @Unique
    private void ccspeaker$clearPendingSound() throws LuaException {
        try {
            // An access failure surfaces to the calling Lua script as a LuaException.
            CCSPEAKER_PENDING_SOUND.set(this, null);
        } catch (IllegalAccessException e) {
            throw new LuaException("Cannot access speaker sound queue");
        }
    }

    @Unique
    private static Field ccspeaker$findPendingSound() {
        try {
            // The field is looked up by name, so renaming it in SpeakerPeripheral makes this mixin
            // fail at class load.
            Field field = SpeakerPeripheral.class.getDeclaredField("pendingSound");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find SpeakerPeripheral.pendingSound", e);
        }
    }

    @Unique
    private UUID ccspeaker$getSource() {
        // The cast goes through Object because the mixin class is not statically a
        // SpeakerPeripheral; at runtime this object is the peripheral.
        return ((SpeakerPeripheral)(Object)this).getSource();
    }

    @Unique
    private void ccspeaker$clearDfpwmState() throws LuaException {
        try {
            CCSPEAKER_DFPWM_STATE.set(this, null);
        } catch (IllegalAccessException e) {
            throw new LuaException("Cannot access speaker audio buffer");
        }
    }

    @Unique
    private void ccspeaker$clearDfpwmStateUnchecked() {
        synchronized (this.lock) {
            try {
                CCSPEAKER_DFPWM_STATE.set(this, null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot access speaker audio buffer", e);
            }
        }
    }

    @Unique
    private static Field ccspeaker$findDfpwmStateField() {
        try {
            Field field = SpeakerPeripheral.class.getDeclaredField("dfpwmState");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find SpeakerPeripheral.dfpwmState", e);
        }
    }

    /** Logs at most once per second, and only while audio is pending. */
    @Unique
    private void ccspeaker$debugPending(long now, String message) {
        if (!this.ccspeaker$pcmQueue.hasPending()) {
            return;
        }
        // With a log at 0 s, a call at 0.4 s is skipped and one at 1.2 s logs and resets the mark.
        if (now - this.ccspeaker$lastPendingLogTime < TimeUnit.SECONDS.toNanos(1)) {
            return;
        }
        this.ccspeaker$lastPendingLogTime = now;
        ccspeaker$debug(message);
    }

    @Unique
    private void ccspeaker$debug(String message) {
        // Identity hashes tell apart several peripheral instances or queues that report the same
        // source UUID.
        CcAudioLog.info("speaker"
            + " source=" + ccspeaker$getSource()
            + " instance=" + System.identityHashCode(this)
            + " queue=" + System.identityHashCode(this.ccspeaker$pcmQueue)
            + " " + message);
    }
}
