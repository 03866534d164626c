/*
 * Names the ways a stereo input can be reduced: keep both channels, take left, take right, or
 * average the two.
 */
package cc.speaker.audio;

import java.util.Locale;

public enum ChannelSelection {
    PRESERVE("preserve"),
    MONO_LEFT("mono_left"),
    MONO_RIGHT("mono_right"),
    MONO_MIX("mono_mix");

    private final String id;

    ChannelSelection(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Matches case-insensitively. Unlike the other enums, it throws PcmFormatException for an
     * unknown id.
     */
    public static ChannelSelection parse(String value) {
        String normalised = value.toLowerCase(Locale.ROOT);
        for (ChannelSelection mode : values()) {
            if (mode.id.equals(normalised)) {
                return mode;
            }
        }
        throw new PcmFormatException("Unsupported channel selection: " + value);
    }
}
