/*
 * Turns an OGG/Vorbis byte array into a PCM format the caller chooses. decodeWithMetadata decodes
 * through whatever backend OggVorbisCodecs holds at call time, which yields signed 16-bit
 * little-endian PCM. It then hands that PCM to AudioTranscoder.convert for format and channel
 * conversion. The other two methods wrap it: decodeWithChannels drops the sample rate, and decode
 * also picks the default channel selection for the output format.
 */
package cc.speaker.audio.ogg;

import cc.speaker.audio.AudioConversionResult;
import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.AudioTranscoder;
import cc.speaker.audio.ChannelSelection;
import cc.speaker.audio.PcmFormatException;
import cc.speaker.audio.api.OggDecodeResult;

/** Decodes OGG/Vorbis payloads into PCM output formats. */
public final class OggAudioTranscoder {
    private OggAudioTranscoder() {
    }

    /**
     * Returns only the audio bytes, so the format, channel count and sample rate are discarded.
     */
    public static byte[] decode(byte[] oggVorbis, AudioFormatId outputFormat) {
        return decodeWithChannels(oggVorbis, outputFormat, AudioTranscoder.defaultChannelSelection(outputFormat)).audio();
    }

    public static AudioConversionResult decodeWithChannels(byte[] oggVorbis,
                                                           AudioFormatId outputFormat,
                                                           ChannelSelection channelSelection) {
        OggDecodeResult decoded = decodeWithMetadata(oggVorbis, outputFormat, channelSelection);
        return new AudioConversionResult(decoded.audio(), decoded.format(), decoded.channels());
    }

    public static OggDecodeResult decodeWithMetadata(byte[] oggVorbis,
                                                     AudioFormatId outputFormat,
                                                     ChannelSelection channelSelection) {
        // Non-PCM targets are rejected before any decoder is created.
        if (!outputFormat.isPcm()) {
            throw new PcmFormatException("cc.audio.ogg can only decode to PCM formats");
        }

        // try-with-resources closes the decoder even when decoding or conversion throws.
        try (OggVorbisDecoder decoder = OggVorbisCodecs.backend().createDecoder()) {
            OggDecodedAudio decoded = decoder.decode(oggVorbis, true);
            AudioConversionResult converted = AudioTranscoder.convert(
                    decoded.pcmS16Le(),
                    AudioFormatId.PCM_S16LE,
                    decoded.channels(),
                    outputFormat,
                    channelSelection
            );
            // The sample rate comes from the decoder, because the conversion result carries only
            // audio, format and channels.
            return new OggDecodeResult(
                    converted.audio(),
                    converted.format(),
                    decoded.sampleRate(),
                    converted.channels()
            );
        }
    }
}
