/*
 * Routes a conversion between any two formats. PCM to PCM goes straight to PcmConverter. DFPWM
 * input is first decoded to PCM_S8. DFPWM output comes from converting PCM to mono PCM_S8 and
 * encoding that. DFPWM to DFPWM matches no branch and throws. Each DFPWM step uses a new
 * DfpwmCodec, so predictor state never carries over from one call to the next.
 */
package cc.speaker.audio;

public final class AudioTranscoder {
    private AudioTranscoder() {
    }

    /**
     * This form takes raw bytes and no channel count. The PCM-to-DFPWM case hands off to the
     * channel-aware overload and treats the input as mono.
     */
    public static byte[] convert(byte[] input, AudioFormatId inputFormat, AudioFormatId outputFormat) {
        if (inputFormat.isPcm() && outputFormat.isPcm()) {
            return PcmConverter.convert(input, inputFormat, outputFormat);
        }
        if (inputFormat == AudioFormatId.DFPWM && outputFormat.isPcm()) {
            byte[] pcmS8 = new DfpwmCodec().decodeToPcmS8(input);
            // Skips a second conversion pass when the decoded PCM_S8 is already the format wanted.
            return outputFormat == AudioFormatId.PCM_S8 ? pcmS8 : PcmConverter.convert(pcmS8, AudioFormatId.PCM_S8, outputFormat);
        }
        if (inputFormat.isPcm() && outputFormat == AudioFormatId.DFPWM) {
            return convert(input, inputFormat, 1, outputFormat).audio();
        }
        throw new PcmFormatException("Unsupported conversion: " + inputFormat.id() + " -> " + outputFormat.id());
    }

    public static AudioConversionResult convert(byte[] input, AudioFormatId inputFormat, int inputChannels,
                                                AudioFormatId outputFormat) {
        return convert(input, inputFormat, inputChannels, outputFormat, defaultChannelSelection(outputFormat));
    }

    public static AudioConversionResult convert(byte[] input, AudioFormatId inputFormat, int inputChannels,
                                                AudioFormatId outputFormat, ChannelSelection channelSelection) {
        if (inputFormat.isPcm() && outputFormat.isPcm()) {
            return PcmConverter.convert(input, inputFormat, inputChannels, outputFormat, channelSelection);
        }
        if (inputFormat == AudioFormatId.DFPWM && outputFormat.isPcm()) {
            byte[] pcmS8 = new DfpwmCodec().decodeToPcmS8(input);
            return PcmConverter.convert(pcmS8, AudioFormatId.PCM_S8, 1, outputFormat, channelSelection);
        }
        if (inputFormat.isPcm() && outputFormat == AudioFormatId.DFPWM) {
            // PRESERVE would keep stereo, which DFPWM cannot carry, so it becomes MONO_MIX.
            // MONO_LEFT and MONO_RIGHT pass through unchanged.
            ChannelSelection selection = normaliseDfpwmChannelSelection(channelSelection);
            AudioConversionResult pcmS8 = PcmConverter.convert(input, inputFormat, inputChannels, AudioFormatId.PCM_S8, selection);
            if (pcmS8.channels() != 1) {
                throw new PcmFormatException("dfpwm output must be mono");
            }
            return new AudioConversionResult(new DfpwmCodec().encodePcmS8(pcmS8.audio()), AudioFormatId.DFPWM, 1);
        }
        throw new PcmFormatException("Unsupported conversion: " + inputFormat.id() + " -> " + outputFormat.id());
    }

    /**
     * DFPWM output defaults to mixing down to mono. Every PCM output keeps the input's channels.
     */
    public static ChannelSelection defaultChannelSelection(AudioFormatId outputFormat) {
        return outputFormat == AudioFormatId.DFPWM ? ChannelSelection.MONO_MIX : ChannelSelection.PRESERVE;
    }

    private static ChannelSelection normaliseDfpwmChannelSelection(ChannelSelection selection) {
        if (selection == ChannelSelection.PRESERVE) {
            return ChannelSelection.MONO_MIX;
        }
        return selection;
    }
}
