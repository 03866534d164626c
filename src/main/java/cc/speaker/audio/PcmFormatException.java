/*
 * Unchecked error for bad PCM data, formats, channels or conversions.
 */
package cc.speaker.audio;

public class PcmFormatException extends IllegalArgumentException {
    public PcmFormatException(String message) {
        super(message);
    }
}
