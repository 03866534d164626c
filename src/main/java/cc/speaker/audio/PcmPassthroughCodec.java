/*
 * Codec for one PCM format. In both directions it returns an unchanged copy, after checking that
 * the options name the same format. The constructor rejects DFPWM.
 */
package cc.speaker.audio;

import java.util.Arrays;

public final class PcmPassthroughCodec implements SpeakerAudioCodec {
    private final AudioFormatId id;

    public PcmPassthroughCodec(AudioFormatId id) {
        if (!id.isPcm()) {
            throw new IllegalArgumentException("PCM format required");
        }
        this.id = id;
    }

    @Override
    public AudioFormatId id() {
        return id;
    }

    @Override
    public byte[] encode(byte[] pcm, SpeakerAudioOptions options) {
        ensureOptions(options);
        return Arrays.copyOf(pcm, pcm.length);
    }

    @Override
    public byte[] decode(byte[] payload, SpeakerAudioOptions options) {
        ensureOptions(options);
        return Arrays.copyOf(payload, payload.length);
    }

    private void ensureOptions(SpeakerAudioOptions options) {
        // For example, a PCM_S8 codec given PCM_U8 options throws rather than reading the bytes in
        // the wrong format.
        if (options.format() != id) {
            throw new SpeakerAudioValidationException("Codec " + id.id() + " cannot handle " + options.format().id());
        }
    }
}
