/*
 * Unchecked exception raised when audio input fails a validation rule.
 */
package cc.speaker.audio;

public class SpeakerAudioValidationException extends IllegalArgumentException {
    public SpeakerAudioValidationException(String message) {
        super(message);
    }
}
