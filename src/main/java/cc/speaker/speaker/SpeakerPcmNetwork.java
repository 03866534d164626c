/*
 * Fixes the speaker output format at 48 kHz mono with 2 output bytes per frame. It also defines
 * the shared audio limits both sides encode and decode with, and sends messages through whichever
 * loader-specific sender class is present.
 */
package cc.speaker.speaker;

import cc.speaker.CcAudioLog;
import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.SpeakerAudioLimits;
import cc.speaker.network.SpeakerPcmClientMessage;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SpeakerPcmNetwork {
    public static final int SPEAKER_SAMPLE_RATE = 48_000;
    public static final int SPEAKER_CHANNELS = 1;
    public static final int SPEAKER_OUTPUT_BYTES_PER_FRAME = 2;
    public static final int MAX_AUDIO_BYTES = 128 * 1024;
    /**
     * MAX_AUDIO_BYTES played at one byte per frame at 48 kHz.
     */
    public static final double MAX_PACKET_SECONDS = (double) MAX_AUDIO_BYTES / SPEAKER_SAMPLE_RATE;
    /**
     * MAX_PACKET_SECONDS works out to 131072 / 48000, about 2.73 seconds.
     */
    public static final SpeakerAudioLimits LIMITS = new SpeakerAudioLimits(
            SPEAKER_SAMPLE_RATE,
            16,
            SPEAKER_CHANNELS,
            MAX_PACKET_SECONDS,
            MAX_AUDIO_BYTES,
            MAX_AUDIO_BYTES * 2
    );
    public static final long SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    public static final long CLIENT_BUFFER_NANOS = SECOND_NANOS / 2;
    /**
     * Static initialisers run in declaration order, so LIMITS and the nanosecond constants must
     * stay above this field, whose calculation reads them.
     */
    public static final int MAX_CLIENT_QUEUE_BYTES = calculateMaxClientQueueBytes();

    private SpeakerPcmNetwork() {
    }

    /**
     * Across the three PCM formats, takes the most frames one packet can hold: the byte limit
     * divided by bytes per frame, capped by maxQueuedSeconds × 48,000. That count becomes 2-byte
     * output, and half a second of buffer is added: 500,000,000 ns × 48,000 / 1,000,000,000 =
     * 24,000 frames, or 48,000 bytes.
     */
    private static int calculateMaxClientQueueBytes() {
        int maxPacketFrames = 0;
        final int maxFramesByDuration = (int) Math.floor(LIMITS.maxQueuedSeconds() * SPEAKER_SAMPLE_RATE);
        for (final AudioFormatId format : List.of(AudioFormatId.PCM_S8, AudioFormatId.PCM_U8, AudioFormatId.PCM_S16LE)) {
            final int framesByPacketBytes = LIMITS.maxPacketBytes() / format.bytesPerFrame(SPEAKER_CHANNELS);
            maxPacketFrames = Math.max(maxPacketFrames, Math.min(maxFramesByDuration, framesByPacketBytes));
        }

        final int maxPacketOutputBytes = maxPacketFrames * SPEAKER_OUTPUT_BYTES_PER_FRAME;
        final long clientBufferFrames = CLIENT_BUFFER_NANOS * SPEAKER_SAMPLE_RATE / SECOND_NANOS;
        return maxPacketOutputBytes + (int) clientBufferFrames * SPEAKER_OUTPUT_BYTES_PER_FRAME;
    }

    public static boolean send(final SpeakerPosition source, final SpeakerPcmClientMessage message) {
        // Tries the NeoForge sender first, then the Forge one. A missing class moves on to the
        // next. Any other reflection failure, including an exception thrown inside send, logs a
        // warning and returns false without trying the next.
        for (final String sender : new String[] {
                "cc.speaker.neoforge.CcSpeakerNeoForgeNetwork",
                "cc.speaker.forge.CcSpeakerForgeNetwork"
        }) {
            try {
                final Class<?> type = Class.forName(sender);
                final Method method = type.getMethod("send", SpeakerPosition.class, SpeakerPcmClientMessage.class);
                return (boolean) method.invoke(null, source, message);
            } catch (final ClassNotFoundException ignored) {
                // Sender not present on this platform; try the next one.
            } catch (final IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                CcAudioLog.warn("Cannot send speaker PCM packet with " + sender + ": " + e);
                return false;
            }
        }
        CcAudioLog.warn("Cannot send speaker PCM packet: no platform network sender is available");
        return false;
    }
}
