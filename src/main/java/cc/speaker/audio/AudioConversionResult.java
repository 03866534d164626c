/*
 * Holds the result of a conversion: the audio bytes, their format and their channel count. It is
 * checked so that DFPWM is mono and PCM has one or two channels.
 */
package cc.speaker.audio;

public record AudioConversionResult(byte[] audio, AudioFormatId format, int channels) {
    public AudioConversionResult {
        if (audio == null) {
            throw new PcmFormatException("audio is required");
        }
        if (format == AudioFormatId.DFPWM && channels != 1) {
            throw new PcmFormatException("dfpwm output must be mono");
        }
        if (format.isPcm() && channels != 1 && channels != 2) {
            throw new PcmFormatException("PCM channels must be 1 or 2");
        }
        // The array is copied here and again in audio(), so callers never share the stored bytes.
        audio = audio.clone();
    }

    @Override
    public byte[] audio() {
        return audio.clone();
    }
}
