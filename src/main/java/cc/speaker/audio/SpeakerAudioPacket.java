/*
 * Represents one speaker audio packet: stream settings, ordering and timing fields, and a payload
 * array that the record copies on construction and in copyPayload. validate reuses the options
 * check and then applies rules that belong to the packet itself.
 */
package cc.speaker.audio;

import java.util.Arrays;
import java.util.UUID;

public record SpeakerAudioPacket(
    UUID sourceId,
    int streamId,
    AudioFormatId format,
    int sampleRate,
    int channels,
    float volume,
    long sequence,
    int flags,
    long sendTimestampNanos,
    byte[] payload
) {
    /**
     * Only a null source, format or payload is rejected here; the numeric fields wait for
     * validate.
     */
    public SpeakerAudioPacket {
        if (sourceId == null) {
            throw new SpeakerAudioValidationException("sourceId is required");
        }
        if (format == null) {
            throw new SpeakerAudioValidationException("format is required");
        }
        if (payload == null) {
            throw new SpeakerAudioValidationException("payload is required");
        }
        payload = Arrays.copyOf(payload, payload.length);
    }

    public SpeakerAudioOptions options(FallbackMode fallback) {
        return new SpeakerAudioOptions(format, sampleRate, channels, volume, streamId, fallback);
    }

    public byte[] copyPayload() {
        return Arrays.copyOf(payload, payload.length);
    }

    public void validate(SpeakerAudioLimits limits) {
        // The fallback passed here has no effect, because SpeakerAudioOptions.validate does not
        // read it.
        options(FallbackMode.ERROR).validate(limits);
        if (sequence < 0) {
            throw new SpeakerAudioValidationException("sequence must be non-negative");
        }
        if (payload.length == 0) {
            throw new SpeakerAudioValidationException("payload is empty");
        }
        if (payload.length > limits.maxPacketBytes()) {
            throw new SpeakerAudioValidationException("payload exceeds maxPacketBytes: " + payload.length);
        }
        // A PCM payload must hold a whole number of frames as sized by bytesPerFrame; non-PCM
        // payloads skip this check.
        if (format.isPcm()) {
            int bytesPerFrame = format.bytesPerFrame(channels);
            if (payload.length % bytesPerFrame != 0) {
                throw new SpeakerAudioValidationException("payload is not aligned to PCM frames");
            }
        }
    }
}
