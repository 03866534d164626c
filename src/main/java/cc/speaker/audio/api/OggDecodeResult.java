/*
 * Immutable decoded PCM result. The constructor throws PcmFormatException for null audio, a
 * non-PCM format, a non-positive rate, or any channel count other than 1 or 2, then copies the
 * audio.
 */
package cc.speaker.audio.api;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.PcmFormatException;

/**
 * PCM result returned by {@link OggModuleApi}.
 */
public record OggDecodeResult(byte[] audio, AudioFormatId format, int sampleRate, int channels) {
    public OggDecodeResult {
        if (audio == null) throw new PcmFormatException("audio is required");
        if (format == null || !format.isPcm()) throw new PcmFormatException("OGG decode output must be PCM");
        if (sampleRate <= 0) throw new PcmFormatException("sampleRate must be positive");
        if (channels != 1 && channels != 2) throw new PcmFormatException("PCM channels must be 1 or 2");
        audio = audio.clone();
    }

    /**
     * Returns a fresh clone on each call, so callers cannot change the stored samples.
     */
    @Override
    public byte[] audio() {
        return audio.clone();
    }
}
