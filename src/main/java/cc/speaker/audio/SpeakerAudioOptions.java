/*
 * Holds the playback settings for one speaker audio stream and checks them against a
 * SpeakerAudioLimits, throwing SpeakerAudioValidationException on the first out-of-range value.
 */
package cc.speaker.audio;

public record SpeakerAudioOptions(
    AudioFormatId format,
    int sampleRate,
    int channels,
    float volume,
    int streamId,
    FallbackMode fallback
) {
    /**
     * Preset for mono signed 8-bit PCM at 48000 Hz on stream 0 with LEGACY fallback; the volume is
     * not checked until validate runs.
     */
    public static SpeakerAudioOptions pcmS8LegacyPassthrough(float volume) {
        return new SpeakerAudioOptions(
            AudioFormatId.PCM_S8,
            48000,
            1,
            volume,
            0,
            FallbackMode.LEGACY
        );
    }

    public static SpeakerAudioOptions pcmS16Mono(float volume) {
        return new SpeakerAudioOptions(
            AudioFormatId.PCM_S16LE,
            48000,
            1,
            volume,
            0,
            FallbackMode.ERROR
        );
    }

    /**
     * Checks stop at the first failure. Bit depth is limited only for PCM formats, and volume must
     * be finite and between 0 and 3 inclusive, so NaN or 3.5 fails.
     */
    public void validate(SpeakerAudioLimits limits) {
        if (this.sampleRate <= 0 || this.sampleRate > limits.maxSampleRate()) {
            throw new SpeakerAudioValidationException("sampleRate exceeds limit: " + this.sampleRate);
        }
        if (this.channels <= 0 || this.channels > limits.maxChannels()) {
            throw new SpeakerAudioValidationException("channels exceeds limit: " + this.channels);
        }
        if (this.format.bitsPerSample() > limits.maxBitsPerSample() && this.format.isPcm()) {
            throw new SpeakerAudioValidationException("bitsPerSample exceeds limit: " + this.format.bitsPerSample());
        }
        if (!Float.isFinite(this.volume) || this.volume < 0.0f || this.volume > 3.0f) {
            throw new SpeakerAudioValidationException("volume must be between 0 and 3");
        }
        if (this.streamId < 0) {
            throw new SpeakerAudioValidationException("streamId must be non-negative");
        }
    }
}
