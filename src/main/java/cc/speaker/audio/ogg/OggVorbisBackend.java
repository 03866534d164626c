package cc.speaker.audio.ogg;

/** Factory for server-safe OGG/Vorbis decoders. */
public interface OggVorbisBackend {
    /**
     * May throw OggCodecException, as the fallback backend always does.
     */
    OggVorbisDecoder createDecoder();
}
