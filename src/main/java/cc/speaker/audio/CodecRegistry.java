/*
 * Keeps at most one codec per audio format in an EnumMap. Registering a second codec for the same
 * format replaces the first.
 */
package cc.speaker.audio;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

public final class CodecRegistry {
    private final Map<AudioFormatId, SpeakerAudioCodec> codecs = new EnumMap<>(AudioFormatId.class);

    /**
     * Registers passthrough codecs for the three PCM formats only, so find(DFPWM) returns empty.
     */
    public static CodecRegistry pcmPassthroughDefaults() {
        CodecRegistry registry = new CodecRegistry();
        registry.register(new PcmPassthroughCodec(AudioFormatId.PCM_S8));
        registry.register(new PcmPassthroughCodec(AudioFormatId.PCM_U8));
        registry.register(new PcmPassthroughCodec(AudioFormatId.PCM_S16LE));
        return registry;
    }

    public void register(SpeakerAudioCodec codec) {
        codecs.put(codec.id(), codec);
    }

    public Optional<SpeakerAudioCodec> find(AudioFormatId id) {
        return Optional.ofNullable(codecs.get(id));
    }
}
