/*
 * Public entry point for PCM conversion: it rejects null options and passes the input bytes and
 * option fields to AudioTranscoder.convert, which produces the result.
 */
package cc.speaker.audio.api;

import cc.speaker.audio.AudioConversionResult;
import cc.speaker.audio.AudioTranscoder;

/** API for PCM-to-PCM/DFPWM conversion. */
public final class PcmModuleApi {
    private PcmModuleApi() {}

    public static AudioConversionResult convert(byte[] input, PcmConvertOptions options) {
        if (options == null) throw new IllegalArgumentException("options are required");
        return AudioTranscoder.convert(input, options.input(), options.channels(), options.output(), options.outputChannel());
    }
}
