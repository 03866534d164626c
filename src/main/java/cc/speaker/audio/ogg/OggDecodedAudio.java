/*
 * Validated, immutable holder for decoded PCM with its sample rate and channel count.
 */
package cc.speaker.audio.ogg;

/** Interleaved signed 16-bit little-endian PCM decoded from an OGG/Vorbis stream. */
public record OggDecodedAudio(byte[] pcmS16Le, int sampleRate, int channels, boolean endOfStream) {
    public OggDecodedAudio {
        if (pcmS16Le == null) {
            throw new OggCodecException("pcmS16Le is required");
        }
        if (sampleRate <= 0) {
            throw new OggCodecException("sampleRate must be positive");
        }
        if (channels <= 0) {
            throw new OggCodecException("channels must be positive");
        }
        // This copy and the one in the accessor keep the stored array out of callers' reach, so
        // later edits to either side cannot change the record.
        pcmS16Le = pcmS16Le.clone();
    }

    @Override
    public byte[] pcmS16Le() {
        return pcmS16Le.clone();
    }
}
