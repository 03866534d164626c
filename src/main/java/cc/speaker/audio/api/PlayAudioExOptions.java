/*
 * Options for playAudioEx that accept only PCM formats and check volume and stream id at
 * construction, then map to SpeakerAudioOptions for the full limit check.
 */
package cc.speaker.audio.api;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.FallbackMode;
import cc.speaker.audio.SpeakerAudioOptions;

/** Options for playAudioEx; only PCM formats are accepted. */
public record PlayAudioExOptions(
    AudioFormatId format,
    int sampleRate,
    float volume,
    int streamId,
    FallbackMode fallback
) {
    /**
     * The sample rate is stored unchecked here and is tested later by SpeakerAudioOptions.validate
     * and SpeakerPlayAudioExApi.
     */
    public PlayAudioExOptions(AudioFormatId format, int sampleRate, float volume, int streamId, FallbackMode fallback) {
        if (format == null) throw new IllegalArgumentException("format is required");
        if (fallback == null) throw new IllegalArgumentException("fallback is required");
        if (!format.isPcm()) throw new IllegalArgumentException("playAudioEx only accepts PCM formats");
        if (!Float.isFinite(volume) || volume < 0.0f || volume > 3.0f) {
            throw new IllegalArgumentException("volume must be between 0 and 3");
        }
        if (streamId < 0) throw new IllegalArgumentException("streamId must be non-negative");
        this.format = format;
        this.sampleRate = sampleRate;
        this.volume = volume;
        this.streamId = streamId;
        this.fallback = fallback;
    }

    /**
     * 48000 Hz, unit volume, stream 0 and ERROR fallback.
     */
    public static PlayAudioExOptions defaults(AudioFormatId format) {
        return new PlayAudioExOptions(format, 48000, 1.0f, 0, FallbackMode.ERROR);
    }

    /**
     * Channels is always set to 1, so the resulting options describe mono audio.
     */
    public SpeakerAudioOptions toSpeakerAudioOptions() {
        return new SpeakerAudioOptions(format, sampleRate, 1, volume, streamId, fallback);
    }
}
