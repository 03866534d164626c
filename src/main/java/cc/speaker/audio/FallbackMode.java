/*
 * Lists four fallback choices, each with a lowercase string id. parse lower-cases its input with
 * the root locale and throws SpeakerAudioValidationException when no id matches.
 */
package cc.speaker.audio;

import java.util.Locale;

public enum FallbackMode {
    ERROR("error"),
    LEGACY("legacy"),
    RESAMPLE("resample"),
    DOWNMIX("downmix");

    private final String id;

    FallbackMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static FallbackMode parse(String value) {
        String normalised = value.toLowerCase(Locale.ROOT);
        for (FallbackMode mode : values()) {
            if (mode.id.equals(normalised)) {
                return mode;
            }
        }
        throw new SpeakerAudioValidationException("Unsupported fallback mode: " + value);
    }
}
