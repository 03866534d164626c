/*
 * Keeps one streaming sound per client speaker object and feeds it PCM. play converts each packet
 * to 16-bit mono, pushes it into the speaker's SpeakerPcmStream, and then either starts a new
 * SpeakerPcmSound on that stream or updates the running one. stop drops the state, stops the sound
 * and closes the stream. The sound manager is reached by reflection.
 */
package cc.speaker.speaker;

import cc.speaker.CcAudioLog;
import cc.speaker.audio.SpeakerAudioPacket;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;

public final class ClientSpeakerPcmPlayback {
    private static final ResourceLocation PCM_STREAM_ID =
            ResourceLocation.fromNamespaceAndPath("cc_audio_expand", "speaker.pcm_stream");
    /**
     * Per-speaker state keyed by the speaker object. Weak keys let an entry vanish once nothing
     * else holds that object.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<>();

    private ClientSpeakerPcmPlayback() {
    }

    public static void play(
            final Object speakerInstance,
            final SpeakerPosition position,
            final float volume,
            final SpeakerAudioPacket packet
    ) {
        try {
            // Conversion runs before any state is touched, so a rejected packet leaves the
            // existing stream and sound as they were.
            final ByteBuffer pcm = SpeakerPcmOutput.decodePcm16ForSpeakerStream(packet);
            final Object soundManager = soundManager();
            final State state = state(speakerInstance);
            // Captured before the push so pumpIfNeeded can tell whether this packet refilled an
            // empty stream.
            final boolean wasEmpty = state.stream.isEmpty();
            state.stream.push(pcm);
            // A new sound is made when none exists or the manager no longer reports the old one as
            // active. It reuses the same stream, so the bytes already queued, this packet
            // included, are what it plays.
            if (state.sound == null || !isActive(soundManager, state.sound)) {
                state.sound = new SpeakerPcmSound(PCM_STREAM_ID, state.stream, position, volume, 1.0F);
                play(soundManager, state.sound);
                CcAudioLog.info("client play new stream speakerInstance=" + System.identityHashCode(speakerInstance)
                        + " pcmBytes=" + pcm.limit()
                        + " volume=" + volume);
            } else {
                // For a running sound only volume and position are refreshed. pumpIfNeeded is told
                // whether the stream had run dry and whether the volume actually changed.
                final boolean volumeChanged = state.sound.setVolume(volume);
                state.sound.setPosition(position);
                state.stream.pumpIfNeeded(wasEmpty, volumeChanged);
                CcAudioLog.info("client append stream speakerInstance=" + System.identityHashCode(speakerInstance)
                        + " wasEmpty=" + wasEmpty
                        + " volumeChanged=" + volumeChanged
                        + " pcmBytes=" + pcm.limit()
                        + " volume=" + volume);
            }
        } catch (final Throwable e) {
            // Logs the underlying cause of a reflective call. Unchecked exceptions and errors are
            // then rethrown unchanged, and checked ones are wrapped in IllegalStateException.
            CcAudioLog.warn("Client speaker PCM playback failed", unwrap(e));
            if (e instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e);
        }
    }

    public static void move(final Object speakerInstance, final SpeakerPosition position) {
        final State state = STATES.get(speakerInstance);
        if (state != null && state.sound != null) {
            state.sound.setPosition(position);
        }
    }

    public static void stop(final Object speakerInstance) {
        // State is removed first, so a later play starts from a fresh stream even if stopping the
        // sound fails. The stream is closed regardless of that failure.
        final State state = STATES.remove(speakerInstance);
        if (state == null) {
            return;
        }
        try {
            final Object soundManager = soundManager();
            if (state.sound != null) {
                stop(soundManager, state.sound);
            }
        } catch (final Throwable e) {
            CcAudioLog.warn("Client speaker PCM stop failed", unwrap(e));
        }
        state.stream.close();
        CcAudioLog.info("client playback stop speakerInstance=" + System.identityHashCode(speakerInstance));
    }

    private static Object soundManager() throws ReflectiveOperationException {
        final Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        // Each reflective call names a readable method and a fallback name. The fallback is tried
        // only when the first name is not found.
        final Object minecraft = invokeStatic(minecraftClass, "getInstance", "m_91087_");
        return invoke(minecraft, "getSoundManager", "m_91106_");
    }

    private static void play(final Object soundManager, final Object sound) throws ReflectiveOperationException {
        invoke(soundManager, "play", "m_120367_", sound);
    }

    private static void stop(final Object soundManager, final Object sound) throws ReflectiveOperationException {
        invoke(soundManager, "stop", "m_120399_", sound);
    }

    private static boolean isActive(final Object soundManager, final Object sound) throws ReflectiveOperationException {
        return (Boolean) invoke(soundManager, "isActive", "m_120403_", sound);
    }

    private static Object invokeStatic(final Class<?> type, final String named, final String srg, final Object... args)
            throws ReflectiveOperationException {
        try {
            return method(type, named, args).invoke(null, args);
        } catch (final NoSuchMethodException ignored) {
            return method(type, srg, args).invoke(null, args);
        }
    }

    /**
     * Only NoSuchMethodException triggers the fallback. Exceptions thrown by the called method
     * arrive as InvocationTargetException and propagate.
     */
    private static Object invoke(final Object target, final String named, final String srg, final Object... args)
            throws ReflectiveOperationException {
        try {
            return method(target.getClass(), named, args).invoke(target, args);
        } catch (final NoSuchMethodException ignored) {
            return method(target.getClass(), srg, args).invoke(target, args);
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns the first whose name, parameter
     * count and argument types fit.
     */
    private static Method method(final Class<?> type, final String name, final Object[] args)
            throws NoSuchMethodException {
        for (final Method method : type.getMethods()) {
            if (matches(method, name, args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean matches(final Method method, final String name, final Object[] args) {
        if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
            return false;
        }
        final Class<?>[] parameters = method.getParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            // A null argument fits any reference parameter but no primitive one. A non-null
            // argument needs its runtime class to be assignable to the parameter, which a boxed
            // class never is for a primitive parameter.
            if (args[i] == null) {
                if (parameters[i].isPrimitive()) {
                    return false;
                }
            } else if (!parameters[i].isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Throwable unwrap(final Throwable error) {
        // Reflective calls wrap the real failure, so the log shows the target exception when there
        // is one.
        if (error instanceof InvocationTargetException invocation && invocation.getTargetException() != null) {
            return invocation.getTargetException();
        }
        return error;
    }

    private static State state(final Object speakerInstance) {
        synchronized (STATES) {
            // Creation is synchronized on the map. A new entry starts with an empty stream and no
            // sound, and play fills in the sound.
            return STATES.computeIfAbsent(speakerInstance, ignored -> new State(new SpeakerPcmStream(), null));
        }
    }

    /**
     * Holds the speaker's stream for as long as the entry lives, plus the sound currently playing
     * it, which play replaces once it goes inactive.
     */
    private static final class State {
        final SpeakerPcmStream stream;
        SpeakerPcmSound sound;

        State(final SpeakerPcmStream stream, final SpeakerPcmSound sound) {
            this.stream = stream;
            this.sound = sound;
        }
    }
}
