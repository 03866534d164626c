/*
 * Groups six limit values. DEFAULT sets 48000 Hz, 16 bits, 2 channels, 2.0 s, and 65536 and 262144
 * bytes.
 */
package cc.speaker.audio;

public record SpeakerAudioLimits(int maxSampleRate, int maxBitsPerSample, int maxChannels,
                                 double maxQueuedSeconds, int maxPacketBytes, int maxBytesPerSecondPerSpeaker) {
    public static final SpeakerAudioLimits DEFAULT = new SpeakerAudioLimits(48_000, 16, 2, 2.0, 65_536, 262_144);
}
