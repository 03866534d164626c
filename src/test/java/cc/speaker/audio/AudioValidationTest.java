/*
 * Checks the validation rules of the audio layer at their exact boundaries. The checks covered are
 * options against limits, packets against payload size and frame alignment, case-insensitive name
 * parsing, the signed-table and short conversions in PcmAudio, duration from byte counts, and the
 * stream sequence tracker. Each failing case must throw SpeakerAudioValidationException, except
 * where another type is named.
 */
package cc.speaker.audio;

import static cc.speaker.audio.AudioFormatId.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AudioValidationTest {
    /**
     * Default limits. The tests below show the rate cap is 48000 and the channel cap is 2.
     */
    private static final SpeakerAudioLimits LIMITS = SpeakerAudioLimits.DEFAULT;

    /**
     * The fallback is fixed to ERROR, so no case is quietly downgraded instead of rejected.
     */
    private static SpeakerAudioOptions options(AudioFormatId format, int rate, int channels, float volume, int streamId) {
        return new SpeakerAudioOptions(format, rate, channels, volume, streamId, FallbackMode.ERROR);
    }

    /**
     * Packet at 48 kHz with a fresh UUID, stream 0, volume 1 and flags and timestamp 0. Only the
     * format, channels, sequence and payload size vary.
     */
    private static SpeakerAudioPacket packet(AudioFormatId format, int channels, long sequence, int payloadBytes) {
        return new SpeakerAudioPacket(UUID.randomUUID(), 0, format, 48_000, channels, 1f, sequence, 0, 0L,
                new byte[payloadBytes]);
    }

    /**
     * Asserts only the exception type, not its message.
     */
    private static void invalid(Executable executable) {
        assertThrows(SpeakerAudioValidationException.class, executable);
    }

    @Test
    void optionsValidateEachRangeInclusively() {
        // Boundaries that must pass: the max rate, two channels, silent and maximum volume.
        options(PCM_S16LE, 48_000, 2, 0f, 0).validate(LIMITS);
        // Rate 1, one channel and volume 3 pass, so both ends of each range are inclusive.
        options(PCM_S16LE, 1, 1, 3f, 0).validate(LIMITS);
        // Each of these cases is one step outside a range: rate 0 or 48001, or channels 0 or 3.
        invalid(() -> options(PCM_S8, 0, 1, 1f, 0).validate(LIMITS));
        invalid(() -> options(PCM_S8, 48_001, 1, 1f, 0).validate(LIMITS));
        invalid(() -> options(PCM_S8, 48_000, 0, 1f, 0).validate(LIMITS));
        invalid(() -> options(PCM_S8, 48_000, 3, 1f, 0).validate(LIMITS));
        // NaN and infinity are refused as well as values just outside 0 to 3.
        for (float volume : new float[] {Float.NaN, Float.POSITIVE_INFINITY, -0.01f, 3.01f}) {
            invalid(() -> options(PCM_S8, 48_000, 1, volume, 0).validate(LIMITS));
        }
        // A negative stream id is refused.
        invalid(() -> options(PCM_S8, 48_000, 1, 1f, -1).validate(LIMITS));
    }

    @Test
    void bitDepthLimitAppliesOnlyToPcm() {
        // The second argument lowers the bit-depth limit to 8. Eight-bit PCM and DFPWM still pass,
        // and 16-bit PCM fails.
        SpeakerAudioLimits eightBit = new SpeakerAudioLimits(48_000, 8, 2, 2.0, 65_536, 262_144);
        options(PCM_U8, 48_000, 1, 1f, 0).validate(eightBit);
        options(DFPWM, 48_000, 1, 1f, 0).validate(eightBit);
        invalid(() -> options(PCM_S16LE, 48_000, 1, 1f, 0).validate(eightBit));
    }

    @Test
    void packetValidateChecksPayloadAndSequence() {
        // Limits whose payload cap is 8 bytes: 8 bytes pass and 9 fail.
        SpeakerAudioLimits small = new SpeakerAudioLimits(48_000, 16, 2, 2.0, 8, 262_144);
        // 8 bytes is exactly two stereo s16le frames of 4 bytes each.
        packet(PCM_S16LE, 2, 0, 8).validate(small);
        invalid(() -> packet(PCM_S16LE, 2, 0, 0).validate(small));
        invalid(() -> packet(PCM_S8, 1, 0, 9).validate(small));
        // 6 bytes leaves half a 4-byte frame, so alignment fails. A negative sequence is refused
        // next.
        invalid(() -> packet(PCM_S16LE, 2, 0, 6).validate(small));
        invalid(() -> packet(PCM_S16LE, 2, -1, 8).validate(small));
        // Option checks run too, and DFPWM has no frame alignment.
        invalid(() -> packet(PCM_S8, 3, 0, 6).validate(small));
        // 7 DFPWM bytes pass, because that format has no frame alignment.
        packet(DFPWM, 1, 0, 7).validate(small);
    }

    @Test
    void parsersIgnoreCaseUnderAnyLocale() {
        // Saved so the global default locale is restored even if an assertion fails.
        Locale saved = Locale.getDefault();
        try {
            // Turkish lower-cases 'I' to a dotless i, which breaks locale-sensitive matching.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            assertEquals(FallbackMode.DOWNMIX, FallbackMode.parse("DOWNMIX"));
            assertEquals(ChannelSelection.MONO_MIX, ChannelSelection.parse("Mono_Mix"));
            assertEquals(PCM_S16LE, AudioFormatId.parse("PCM_S16LE"));
        } finally {
            Locale.setDefault(saved);
        }
        // An unknown format or fallback name throws SpeakerAudioValidationException, but an
        // unknown channel selection throws PcmFormatException.
        invalid(() -> AudioFormatId.parse("pcm_s24le"));
        invalid(() -> FallbackMode.parse("retry"));
        assertThrows(PcmFormatException.class, () -> ChannelSelection.parse("surround"));
    }

    @Test
    void signedTablesConvertAndNameTheBadSample() {
        // Signed values pass through to s8 unchanged. u8 adds 128, so -128, 0 and 127 become 0,
        // 128 and 255.
        assertArrayEquals(new byte[] {-128, 0, 127}, PcmAudio.signed8TableToPcmS8(new int[] {-128, 0, 127}));
        assertArrayEquals(new byte[] {0, (byte) 128, (byte) 255}, PcmAudio.signed8TableToPcmU8(new int[] {-128, 0, 127}));
        SpeakerAudioValidationException high = assertThrows(SpeakerAudioValidationException.class,
                () -> PcmAudio.signed8TableToPcmS8(new int[] {0, 5, 128}));
        // The index in the message counts from 1: the out-of-range 128 is the third entry.
        assertTrue(high.getMessage().contains("sample #3"), high.getMessage());
        SpeakerAudioValidationException low = assertThrows(SpeakerAudioValidationException.class,
                () -> PcmAudio.signed8TableToPcmU8(new int[] {-129, 0}));
        assertTrue(low.getMessage().contains("sample #1"), low.getMessage());
        // An empty table is refused.
        invalid(() -> PcmAudio.signed8TableToPcmS8(new int[0]));
        // s16 samples are written low byte first: 0x1234 becomes 0x34, 0x12.
        assertArrayEquals(new byte[] {0x34, 0x12}, PcmAudio.shortsToPcmS16Le(new short[] {0x1234}));
    }

    @Test
    void durationUsesTheWholeFrameSize() {
        // 96000 bytes divided by 2 bytes times 2 channels is 24000 frames, and 24000 / 48000 = 0.5
        // s.
        assertEquals(0.5, PcmAudio.durationSeconds(96_000, options(PCM_S16LE, 48_000, 2, 1f, 0)), 1e-12);
        // DFPWM has no duration from its byte count and is refused.
        invalid(() -> PcmAudio.durationSeconds(10, options(DFPWM, 48_000, 1, 1f, 0)));
    }

    @Test
    void sequenceTrackerAcceptsOnlyStrictlyIncreasingNumbers() {
        // A repeat or a lower number returns false, while gaps such as 0 then 5 are allowed. A
        // negative number throws, and reset lets 0 be accepted again.
        StreamSequenceTracker tracker = new StreamSequenceTracker();
        assertTrue(tracker.accept(0));
        assertFalse(tracker.accept(0));
        assertTrue(tracker.accept(5));
        assertFalse(tracker.accept(3));
        assertTrue(tracker.accept(6));
        invalid(() -> tracker.accept(-1));
        tracker.reset();
        assertTrue(tracker.accept(0));
    }
}
