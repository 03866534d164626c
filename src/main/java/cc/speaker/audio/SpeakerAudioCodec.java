/*
 * Converts between PCM and one format's payload bytes, identified by id().
 */
package cc.speaker.audio;

public interface SpeakerAudioCodec {
    AudioFormatId id();

    byte[] encode(byte[] pcm, SpeakerAudioOptions options);

    byte[] decode(byte[] payload, SpeakerAudioOptions options);
}
