package cc.speaker.audio.ogg;

/** Runtime failure for OGG decoder integration boundaries. */
public class OggCodecException extends RuntimeException {
    /**
     * Unchecked, so it can cross the decoder interfaces without throws clauses.
     */
    public OggCodecException(String message) {
        super(message);
    }

    public OggCodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
