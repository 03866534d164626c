/*
 * Checks PcmConverter and AudioTranscoder on exact byte values. It covers 8-bit sign offsets and
 * the 16-bit little-endian layout, picking or mixing stereo channels, and rejecting inputs with a
 * partial sample, a partial frame, a bad channel count or the same DFPWM format on both sides. For
 * DFPWM it checks forced mono output, an encoder that starts fresh on each call, and decoding
 * through s8.
 */
package cc.speaker.audio;

import static cc.speaker.audio.AudioFormatId.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PcmConversionTest {
    /**
     * Casts each int to a byte, so values written as 0..255 or 0xFF can stand for their signed
     * bytes.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    void eightBitEdgesConvertExactly() {
        byte[] s8 = b(-128, -1, 0, 127);
        // s8 to u8 adds 128: -128 becomes 0 and -1 becomes 127.
        assertArrayEquals(b(0, 127, 128, 255), PcmConverter.convert(s8, PCM_S8, PCM_U8));
        // Sample goes to the high byte, written low byte first.
        assertArrayEquals(b(0, 0x80, 0, 0xFF, 0, 0, 0, 0x7F),
                PcmConverter.convert(s8, PCM_S8, PCM_S16LE));
        byte[] u8 = b(0, 128, 255);
        assertArrayEquals(b(-128, 0, 127), PcmConverter.convert(u8, PCM_U8, PCM_S8));
        // u8 0 becomes -128, so 0x8000 is written as 0x00, 0x80. u8 255 becomes 127, so 0x7F00 is
        // written as 0x00, 0x7F.
        assertArrayEquals(b(0, 0x80, 0, 0, 0, 0x7F), PcmConverter.convert(u8, PCM_U8, PCM_S16LE));
        // The direct byte-offset helpers agree with the 16-bit route.
        assertArrayEquals(b(0, 127, 128, 255), PcmConverter.pcmS8ToPcmU8(s8));
        assertArrayEquals(b(-128, 0, 127), PcmConverter.pcmU8ToPcmS8(u8));
    }

    @Test
    void s16leIsReadLittleEndianAndKeepsHighByte() {
        // 32767, -32768, 255, -1, 0x1234
        byte[] s16 = b(0xFF, 0x7F, 0x00, 0x80, 0xFF, 0x00, 0xFF, 0xFF, 0x34, 0x12);
        // Only the high byte survives: 32767 gives 127, -32768 gives -128, 255 gives 0, -1 gives
        // -1 and 0x1234 gives 0x12.
        assertArrayEquals(b(127, -128, 0, -1, 0x12), PcmConverter.convert(s16, PCM_S16LE, PCM_S8));
        // The u8 values are those high bytes plus 128: 127 becomes 255 and 0x12 becomes 0x92.
        assertArrayEquals(b(255, 0, 128, 127, 0x92), PcmConverter.convert(s16, PCM_S16LE, PCM_U8));
    }

    @Test
    void stereoSelectionPicksOrMixesChannels() {
        // Frames (L, R): (-3, 0), (32767, 32767), (1000, -2000)
        byte[] stereo = b(0xFD, 0xFF, 0, 0, 0xFF, 0x7F, 0xFF, 0x7F, 0xE8, 0x03, 0x30, 0xF8);
        // MONO_LEFT keeps the first sample of each 4-byte frame and reports one channel.
        AudioConversionResult left = PcmConverter.convert(stereo, PCM_S16LE, 2, PCM_S16LE, ChannelSelection.MONO_LEFT);
        assertEquals(1, left.channels());
        assertArrayEquals(b(0xFD, 0xFF, 0xFF, 0x7F, 0xE8, 0x03), left.audio());
        AudioConversionResult right = PcmConverter.convert(stereo, PCM_S16LE, 2, PCM_S16LE, ChannelSelection.MONO_RIGHT);
        assertArrayEquals(b(0, 0, 0xFF, 0x7F, 0x30, 0xF8), right.audio());
        // -3 mixes to -1 (toward zero), full scale does not overflow, (1000 - 2000) / 2 = -500.
        AudioConversionResult mix = PcmConverter.convert(stereo, PCM_S16LE, 2, PCM_S16LE, ChannelSelection.MONO_MIX);
        // Integer division truncates, so -3 / 2 gives -1, or 0xFFFF. The sum 32767 + 32767 fits in
        // an int, so it halves to 32767. -500 is 0xFE0C, written 0x0C, 0xFE.
        assertArrayEquals(b(0xFF, 0xFF, 0xFF, 0x7F, 0x0C, 0xFE), mix.audio());
        // PRESERVE returns the stereo bytes unchanged and reports two channels.
        AudioConversionResult kept = PcmConverter.convert(stereo, PCM_S16LE, 2, PCM_S16LE, ChannelSelection.PRESERVE);
        assertEquals(2, kept.channels());
        assertArrayEquals(stereo, kept.audio());
        // Mono input ignores the selection.
        AudioConversionResult mono = PcmConverter.convert(b(1, 2, 3), PCM_S8, 1, PCM_S8, ChannelSelection.MONO_RIGHT);
        assertEquals(1, mono.channels());
        assertArrayEquals(b(1, 2, 3), mono.audio());
    }

    @Test
    void malformedInputIsRejected() {
        // Three bytes leave half of a 2-byte s16 sample.
        assertThrows(PcmFormatException.class,
                () -> PcmConverter.convert(b(1, 2, 3), PCM_S16LE, PCM_S8));
        // Three s8 bytes leave half of a stereo frame, and three channels are refused outright.
        assertThrows(PcmFormatException.class,
                () -> PcmConverter.convert(b(1, 2, 3), PCM_S8, 2, PCM_U8, ChannelSelection.PRESERVE));
        assertThrows(PcmFormatException.class,
                () -> PcmConverter.convert(b(1, 2, 3), PCM_S8, 3, PCM_U8, ChannelSelection.PRESERVE));
        // DFPWM to DFPWM is not a conversion the transcoder accepts.
        assertThrows(PcmFormatException.class,
                () -> AudioTranscoder.convert(b(1), DFPWM, DFPWM));
    }

    @Test
    void dfpwmOutputIsMonoAndUsesFreshEncoderState() {
        byte[] stereo = new byte[64];
        byte[] left = new byte[32];
        byte[] mix = new byte[32];
        for (int f = 0; f < 32; f++) {
            // The left channel alternates between +100 and -100 every 4 frames.
            int l = (f / 4) % 2 == 0 ? 100 : -100;
            // For l = 100, r = -120 and the mix is (100 - 120) / 2 = -10. For l = -100 the mix is
            // +10.
            int r = -l - l / 5; // the mix has the opposite sign to the left channel
            stereo[2 * f] = (byte) l;
            stereo[2 * f + 1] = (byte) r;
            left[f] = (byte) l;
            mix[f] = (byte) ((l + r) / 2);
        }
        AudioConversionResult preserved = AudioTranscoder.convert(stereo, PCM_S8, 2, DFPWM, ChannelSelection.PRESERVE);
        assertEquals(1, preserved.channels());
        // DFPWM output is always mono, so PRESERVE is turned into a mix of the two channels.
        assertArrayEquals(new DfpwmCodec().encodePcmS8(mix), preserved.audio());
        // An explicit selection is kept, not replaced by the mix.
        AudioConversionResult leftOnly = AudioTranscoder.convert(stereo, PCM_S8, 2, DFPWM, ChannelSelection.MONO_LEFT);
        assertArrayEquals(new DfpwmCodec().encodePcmS8(left), leftOnly.audio());
        // A second identical call must not see state left over from the first.
        assertArrayEquals(preserved.audio(), AudioTranscoder.convert(stereo, PCM_S8, 2, DFPWM).audio());
    }

    @Test
    void dfpwmDecodesThroughPcmS8() {
        byte[] dfpwm = b(0xFF, 0xFF, 0x0F, 0x00, 0xAA);
        byte[] s8 = new DfpwmCodec().decodeToPcmS8(dfpwm);
        // MONO_RIGHT on a one-channel input changes nothing. The result equals the s8 decode
        // shifted by 128.
        AudioConversionResult u8 = AudioTranscoder.convert(dfpwm, DFPWM, 1, PCM_U8, ChannelSelection.MONO_RIGHT);
        assertEquals(1, u8.channels());
        assertArrayEquals(PcmConverter.pcmS8ToPcmU8(s8), u8.audio());
        assertArrayEquals(s8, AudioTranscoder.convert(dfpwm, DFPWM, PCM_S8));
        // The DFPWM to s16le result matches a fresh s8 decode followed by the s8 to s16le step.
        assertArrayEquals(PcmConverter.convert(s8, PCM_S8, PCM_S16LE),
                AudioTranscoder.convert(dfpwm, DFPWM, PCM_S16LE));
    }
}
