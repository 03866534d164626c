/*
 * Options for raw PCM conversion that require both formats and a channel count of 1 or 2.
 */
package cc.speaker.audio.api;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.ChannelSelection;

/** Options for converting raw PCM bytes. */
public record PcmConvertOptions(
    AudioFormatId input,
    AudioFormatId output,
    int channels,
    ChannelSelection outputChannel
) {
    public PcmConvertOptions {
        if (input == null) throw new IllegalArgumentException("input format is required");
        if (output == null) throw new IllegalArgumentException("output format is required");
        if (outputChannel == null) outputChannel = ChannelSelection.PRESERVE;
        if (channels != 1 && channels != 2) throw new IllegalArgumentException("channels must be 1 or 2");
        // For DFPWM output, a PRESERVE selection, including one defaulted from null, is replaced
        // by MONO_MIX; any other explicit selection is kept.
        if (output == AudioFormatId.DFPWM && outputChannel == ChannelSelection.PRESERVE) outputChannel = ChannelSelection.MONO_MIX;
    }

    /**
     * Applies the same DFPWM rule as the constructor, choosing MONO_MIX before construction.
     */
    public static PcmConvertOptions of(AudioFormatId input, AudioFormatId output, int channels) {
        return new PcmConvertOptions(input, output, channels, output == AudioFormatId.DFPWM ? ChannelSelection.MONO_MIX : ChannelSelection.PRESERVE);
    }
}
