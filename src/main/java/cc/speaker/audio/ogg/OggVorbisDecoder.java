package cc.speaker.audio.ogg;

/** Decodes OGG/Vorbis payloads into PCM. */
public interface OggVorbisDecoder extends AutoCloseable {
    OggDecodedAudio decode(byte[] input, boolean endOfStream);

    /**
     * Does nothing by default, so decoders without resources need not override it.
     */
    @Override
    default void close() {
    }
}
