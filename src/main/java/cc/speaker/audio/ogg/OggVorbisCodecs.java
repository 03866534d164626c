/*
 * Holds one process-wide backend, found once at class load through ServiceLoader, which callers
 * may replace at any time. The field is volatile, so a swap made on one thread is seen by other
 * threads.
 */
package cc.speaker.audio.ogg;

import java.util.Iterator;
import java.util.ServiceLoader;

/** Process-local holder for the active OGG/Vorbis backend. */
public final class OggVorbisCodecs {
    private static volatile OggVorbisBackend backend = loadBackend();

    private OggVorbisCodecs() {
    }

    public static OggVorbisBackend backend() {
        return backend;
    }

    public static void setBackend(OggVorbisBackend backend) {
        if (backend == null) {
            throw new OggCodecException("backend is required");
        }
        OggVorbisCodecs.backend = backend;
    }

    private static OggVorbisBackend loadBackend() {
        ServiceLoader<OggVorbisBackend> loader = ServiceLoader.load(OggVorbisBackend.class);
        Iterator<OggVorbisBackend> iterator = loader.iterator();
        // Only the first registered provider is used. With none, the fallback makes every
        // createDecoder call throw.
        return iterator.hasNext() ? iterator.next() : UnavailableOggVorbisBackend.INSTANCE;
    }
}
