/*
 * Options for Ogg Vorbis decoding that require a PCM output format and default a null channel
 * selection to PRESERVE.
 */
package cc.speaker.audio.api;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.ChannelSelection;

/** Options for decoding Ogg Vorbis audio into PCM. */
public record OggDecodeOptions(AudioFormatId output, ChannelSelection outputChannel) {
    public OggDecodeOptions {
        if (output == null) throw new IllegalArgumentException("output format is required");
        if (!output.isPcm()) throw new IllegalArgumentException("cc.audio.ogg output must be a PCM format");
        if (outputChannel == null) outputChannel = ChannelSelection.PRESERVE;
    }

    /**
     * Default: 16-bit little-endian PCM with the channels preserved.
     */
    public static OggDecodeOptions pcmS16Le() {
        return new OggDecodeOptions(AudioFormatId.PCM_S16LE, ChannelSelection.PRESERVE);
    }
}
