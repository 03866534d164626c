package cc.speaker.audio.ogg;

/** Fallback backend used when no backend is registered; every decoder request fails. */
public final class UnavailableOggVorbisBackend implements OggVorbisBackend {
    /**
     * Stateless, so one shared instance is enough.
     */
    public static final UnavailableOggVorbisBackend INSTANCE = new UnavailableOggVorbisBackend();

    private UnavailableOggVorbisBackend() {
    }

    @Override
    public OggVorbisDecoder createDecoder() {
        // Fails at decoder creation, so the error comes before any input is read.
        throw unavailable();
    }

    private static OggCodecException unavailable() {
        return new OggCodecException("No server-safe OGG/Vorbis backend is installed");
    }
}
