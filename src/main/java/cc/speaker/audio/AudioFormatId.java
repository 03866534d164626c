/*
 * Lists each supported sample encoding with its string id, bits per sample, signedness and byte
 * order. DFPWM, at one bit per sample, is the one format that is neither PCM nor byte aligned.
 */
package cc.speaker.audio;

import java.util.Locale;

public enum AudioFormatId {
    PCM_S8("pcm_s8", 8, true, false),
    PCM_U8("pcm_u8", 8, false, false),
    PCM_S16LE("pcm_s16le", 16, true, true),
    DFPWM("dfpwm", 1, false, false);

    private final String id;
    private final int bitsPerSample;
    private final boolean signed;
    private final boolean littleEndian;

    AudioFormatId(String id, int bitsPerSample, boolean signed, boolean littleEndian) {
        this.id = id;
        this.bitsPerSample = bitsPerSample;
        this.signed = signed;
        this.littleEndian = littleEndian;
    }

    public String id() {
        return id;
    }

    public int bitsPerSample() {
        return bitsPerSample;
    }

    public boolean signed() {
        return signed;
    }

    public boolean littleEndian() {
        return littleEndian;
    }

    public boolean isPcm() {
        return this == PCM_S8 || this == PCM_U8 || this == PCM_S16LE;
    }

    /**
     * For example, PCM_S16LE in stereo gives 2 × 2 = 4 bytes per frame. DFPWM throws because 1 % 8
     * != 0.
     */
    public int bytesPerFrame(int channels) {
        if (bitsPerSample % 8 != 0) {
            throw new IllegalStateException(id + " is not byte aligned");
        }
        return (bitsPerSample / 8) * channels;
    }

    /**
     * Lower-cases the input with the root locale, so "PCM_S16LE" also matches. An unknown id
     * throws SpeakerAudioValidationException.
     */
    public static AudioFormatId parse(String value) {
        String normalised = value.toLowerCase(Locale.ROOT);
        for (AudioFormatId format : values()) {
            if (format.id.equals(normalised)) {
                return format;
            }
        }
        throw new SpeakerAudioValidationException("Unsupported audio format: " + value);
    }
}
