/*
 * Checks DfpwmCodec's bit packing, its encoder and decoder outputs, and the state a single
 * instance keeps between calls. Bit order and padding are tested on short inputs. Full-scale runs
 * and a square wave test the encoder's behaviour. The split-call tests show that encoder and
 * decoder state persists across calls on one instance and starts over on a new one.
 */
package cc.speaker.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DfpwmCodecTest {
    /**
     * Joins two arrays so the outputs of split calls can be compared with one whole call.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    void encodePacksEightSamplesPerByteFirstSampleInBitZero() {
        // Eight samples pack into exactly one byte.
        assertEquals(1, new DfpwmCodec().encodePcmS8(new byte[8]).length);
        // The first sample is high and the next seven are low, so only bit 0 of the first byte is
        // set, giving 0x01. The ninth sample starts a second byte.
        byte[] nine = {127, -128, -128, -128, -128, -128, -128, -128, 5};
        byte[] encoded = new DfpwmCodec().encodePcmS8(nine);
        assertEquals(2, encoded.length);
        assertEquals(0x01, encoded[0] & 0xFF);
        // The missing tail samples are encoded as silence.
        assertArrayEquals(new DfpwmCodec().encodePcmS8(Arrays.copyOf(nine, 16)), encoded);
    }

    @Test
    void fullScaleInputKeepsItsBitOnceTheChargeArrives() {
        // 256 samples make 32 bytes. Full positive input must give every bit 1, and full negative
        // input every bit 0.
        byte[] high = new byte[256];
        Arrays.fill(high, (byte) 127);
        byte[] ones = new byte[32];
        Arrays.fill(ones, (byte) 0xFF);
        assertArrayEquals(ones, new DfpwmCodec().encodePcmS8(high));
        Arrays.fill(high, (byte) -128);
        assertArrayEquals(new byte[32], new DfpwmCodec().encodePcmS8(high));
    }

    @Test
    void decoderAveragesOnBitFlipThenLowPasses() {
        // Worked by hand from the predictor, anti-jerk and low-pass rules for bits 1,0,0,0,0,0,0,0.
        assertArrayEquals(new byte[] {1, 1, 0, -1, -2, -3, -4, -6}, new DfpwmCodec().decodeToPcmS8(new byte[] {1}));
    }

    @Test
    void squareWaveRoundTripsToTheSameSigns() {
        byte[] input = new byte[512];
        // Square wave with a period of 64 samples: 32 samples at +100, then 32 at -100.
        for (int i = 0; i < input.length; i++) input[i] = (byte) ((i / 32) % 2 == 0 ? 100 : -100);
        byte[] decoded = new DfpwmCodec().decodeToPcmS8(new DfpwmCodec().encodePcmS8(input));
        assertEquals(input.length, decoded.length);
        // Skip the settling at the start of each half period; the rest must follow the input sign.
        for (int i = 64; i < input.length; i++) {
            if (i % 32 >= 16) {
                assertEquals(Integer.signum(input[i]), Integer.signum(decoded[i]), "sample " + i);
            }
        }
    }

    @Test
    void stateCarriesAcrossCallsOnOneInstance() {
        // A charge that has settled at full scale must still be there for the second half.
        byte[] input = new byte[128];
        Arrays.fill(input, 0, 64, (byte) 127);
        Arrays.fill(input, 64, 128, (byte) 50);
        // The split falls at sample 64, which is byte 8 of the encoded output.
        byte[] first = Arrays.copyOfRange(input, 0, 64);
        byte[] second = Arrays.copyOfRange(input, 64, 128);
        byte[] whole = new DfpwmCodec().encodePcmS8(input);
        DfpwmCodec encoder = new DfpwmCodec();
        // Two calls on one encoder give the same bytes as one call on the whole input.
        assertArrayEquals(whole, concat(encoder.encodePcmS8(first), encoder.encodePcmS8(second)));
        // A fresh encoder given only the second half differs, which shows the first half's state
        // matters.
        assertFalse(Arrays.equals(Arrays.copyOfRange(whole, 8, 16), new DfpwmCodec().encodePcmS8(second)));

        byte[] decodedWhole = new DfpwmCodec().decodeToPcmS8(whole);
        DfpwmCodec decoder = new DfpwmCodec();
        // The decoder also carries its state: two calls equal one whole decode, while a fresh
        // decode of the second half differs.
        byte[] a = decoder.decodeToPcmS8(Arrays.copyOfRange(whole, 0, 8));
        byte[] b = decoder.decodeToPcmS8(Arrays.copyOfRange(whole, 8, 16));
        assertArrayEquals(decodedWhole, concat(a, b));
        assertFalse(Arrays.equals(b, new DfpwmCodec().decodeToPcmS8(Arrays.copyOfRange(whole, 8, 16))));
    }
}
