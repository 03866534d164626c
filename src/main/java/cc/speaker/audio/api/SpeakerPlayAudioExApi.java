/*
 * Validates a playAudioEx call before playback and returns the speaker options to use, throwing
 * SpeakerAudioValidationException for the first rule that fails.
 */
package cc.speaker.audio.api;

import cc.speaker.audio.SpeakerAudioLimits;
import cc.speaker.audio.SpeakerAudioOptions;
import cc.speaker.audio.SpeakerAudioValidationException;

/** Validates audio data and options for speaker.playAudioEx. */
public final class SpeakerPlayAudioExApi {
    private SpeakerPlayAudioExApi() {}

    public static SpeakerAudioOptions validate(byte[] audio, PlayAudioExOptions options, SpeakerAudioLimits limits) {
        if (audio == null) throw new SpeakerAudioValidationException("audio is required");
        if (options == null) throw new SpeakerAudioValidationException("options are required");
        if (limits == null) throw new SpeakerAudioValidationException("limits are required");
        // Empty audio is rejected before any option check runs.
        if (audio.length == 0) throw new SpeakerAudioValidationException("Cannot play empty audio");
        SpeakerAudioOptions speakerOptions = options.toSpeakerAudioOptions();
        speakerOptions.validate(limits);
        // The generic validate allows any rate up to the limit, but this call requires exactly
        // 48000 Hz, so 44100 passes validate and fails here.
        if (speakerOptions.sampleRate() != 48_000) {
            throw new SpeakerAudioValidationException("speaker.playAudioEx sampleRate must be 48000");
        }
        // The whole audio array must fit within one packet's byte limit.
        if (audio.length > limits.maxPacketBytes()) {
            throw new SpeakerAudioValidationException("Audio data is too large");
        }
        return speakerOptions;
    }
}
