/*
 * Checks the public audio API objects. PlayAudioExOptions refuses bad values when built, and
 * SpeakerPlayAudioExApi.validate checks in a set order. PcmConvertOptions picks the output
 * channel. PcmModuleApi.convert runs a whole conversion from those options.
 */
package cc.speaker.audio.api;

import static cc.speaker.audio.AudioFormatId.*;
import static org.junit.jupiter.api.Assertions.*;

import cc.speaker.audio.AudioConversionResult;
import cc.speaker.audio.ChannelSelection;
import cc.speaker.audio.DfpwmCodec;
import cc.speaker.audio.FallbackMode;
import cc.speaker.audio.SpeakerAudioLimits;
import cc.speaker.audio.SpeakerAudioOptions;
import cc.speaker.audio.SpeakerAudioValidationException;
import org.junit.jupiter.api.Test;

class AudioApiTest {
    private static final SpeakerAudioLimits LIMITS = SpeakerAudioLimits.DEFAULT;

    /**
     * Options for s8 audio with only the sample rate varied, so each validate failure below
     * depends on the rate and the byte count.
     */
    private static PlayAudioExOptions play(int sampleRate) {
        return new PlayAudioExOptions(PCM_S8, sampleRate, 1f, 0, FallbackMode.ERROR);
    }

    /**
     * Runs validate, expects it to fail, and returns the message so the failing check can be
     * named.
     */
    private static String failure(byte[] audio, PlayAudioExOptions options) {
        return assertThrows(SpeakerAudioValidationException.class,
                () -> SpeakerPlayAudioExApi.validate(audio, options, LIMITS)).getMessage();
    }

    @Test
    void playAudioExOptionsRejectDfpwmAndBadValues() {
        // DFPWM, NaN or out-of-range volume, and a negative fourth argument are refused by the
        // constructor itself.
        assertThrows(IllegalArgumentException.class,
                () -> new PlayAudioExOptions(DFPWM, 48_000, 1f, 0, FallbackMode.ERROR));
        for (float volume : new float[] {Float.NaN, -0.5f, 3.5f}) {
            assertThrows(IllegalArgumentException.class,
                    () -> new PlayAudioExOptions(PCM_S8, 48_000, volume, 0, FallbackMode.ERROR));
        }
        assertThrows(IllegalArgumentException.class,
                () -> new PlayAudioExOptions(PCM_S8, 48_000, 1f, -1, FallbackMode.ERROR));
    }

    @Test
    void playAudioExValidateChecksInDocumentedOrder() {
        byte[] tooLarge = new byte[LIMITS.maxPacketBytes() + 1];
        // Empty input fails first, even with the bad rate.
        assertTrue(failure(new byte[0], play(96_000)).contains("empty"));
        // Every array from here on is one byte too large. The message still changes with the rate:
        // 96000 breaks the rate limit, 44100 fails the 48000 rule, and only at 48000 does the size
        // check report. So both rate checks come before the size check.
        assertTrue(failure(tooLarge, play(96_000)).contains("exceeds limit"));
        assertTrue(failure(tooLarge, play(44_100)).contains("must be 48000"));
        assertTrue(failure(tooLarge, play(48_000)).contains("too large"));
        // Exactly the packet limit is accepted, and the result is s8 mono.
        SpeakerAudioOptions ok = SpeakerPlayAudioExApi.validate(new byte[LIMITS.maxPacketBytes()], play(48_000), LIMITS);
        assertEquals(1, ok.channels());
        assertEquals(PCM_S8, ok.format());
    }

    @Test
    void convertOptionsForceMonoMixOnlyForDfpwmPreserve() {
        // For DFPWM output, PRESERVE or null become MONO_MIX, while an explicit MONO_LEFT is kept.
        // Other outputs default null to PRESERVE.
        assertEquals(ChannelSelection.MONO_MIX,
                new PcmConvertOptions(PCM_S8, DFPWM, 2, ChannelSelection.PRESERVE).outputChannel());
        assertEquals(ChannelSelection.MONO_MIX,
                new PcmConvertOptions(PCM_S8, DFPWM, 2, null).outputChannel());
        assertEquals(ChannelSelection.MONO_LEFT,
                new PcmConvertOptions(PCM_S8, DFPWM, 2, ChannelSelection.MONO_LEFT).outputChannel());
        assertEquals(ChannelSelection.PRESERVE,
                new PcmConvertOptions(PCM_S8, PCM_U8, 2, null).outputChannel());
        // Three channels are refused when the options are built.
        assertThrows(IllegalArgumentException.class,
                () -> new PcmConvertOptions(PCM_S8, PCM_U8, 3, null));
    }

    @Test
    void pcmModuleConvertsEndToEnd() {
        // Stereo s16le frames (L, R): (256, 768), (-512, -1024) mixed down to u8.
        byte[] stereo = {0, 1, 0, 3, 0, -2, 0, -4};
        // (256 + 768) / 2 = 512, whose high byte 2 plus 128 gives 130. (-512 - 1024) / 2 = -768,
        // or 0xFD00, whose high byte -3 plus 128 gives 125.
        AudioConversionResult u8 = PcmModuleApi.convert(stereo,
                new PcmConvertOptions(PCM_S16LE, PCM_U8, 2, ChannelSelection.MONO_MIX));
        assertEquals(1, u8.channels());
        assertArrayEquals(new byte[] {(byte) 130, (byte) 125}, u8.audio());

        byte[] s8Stereo = {100, 20, 100, 20, -100, -20, -100, -20};
        // of() sets no selection, so the two channels are mixed: (100 + 20) / 2 = 60 and (-100 -
        // 20) / 2 = -60.
        AudioConversionResult dfpwm = PcmModuleApi.convert(s8Stereo,
                PcmConvertOptions.of(PCM_S8, DFPWM, 2));
        assertEquals(DFPWM, dfpwm.format());
        assertArrayEquals(new DfpwmCodec().encodePcmS8(new byte[] {60, 60, -60, -60}), dfpwm.audio());
        // Null options are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PcmModuleApi.convert(stereo, null));
    }
}
