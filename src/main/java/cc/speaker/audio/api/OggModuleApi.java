package cc.speaker.audio.api;

import cc.speaker.audio.ogg.OggAudioTranscoder;

/** API for Ogg/Vorbis container decoding. */
public final class OggModuleApi {
    private OggModuleApi() {}

    /** Decodes Ogg Vorbis audio to PCM, returning its sample rate and channel count. */
    public static OggDecodeResult decode(byte[] oggVorbis, OggDecodeOptions options) {
        // Only the options are checked here. The Ogg bytes are passed to the transcoder as they
        // are.
        if (options == null) throw new IllegalArgumentException("options are required");
        return OggAudioTranscoder.decodeWithMetadata(oggVorbis, options.output(), options.outputChannel());
    }
}
