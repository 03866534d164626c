package cc.speaker.audio.ogg;

/** OGG/Vorbis backend backed by the de.jarnbjo decoder. */
public final class JarnbjoOggVorbisBackend implements OggVorbisBackend {
    @Override
    public OggVorbisDecoder createDecoder() {
        // Each call returns a new decoder, so callers never share one.
        return new JarnbjoOggVorbisDecoder();
    }
}
