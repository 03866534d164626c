/*
 * Encodes PCM_S8 into one bit per sample and decodes it back. Both directions drive a Predictor
 * whose charge moves toward +127 or -128 with each bit. The decoder also averages on bit flips and
 * low-pass filters the result. All predictor and filter state lives in the instance, so calls on
 * one instance continue a single stream.
 */
package cc.speaker.audio;

public final class DfpwmCodec {
    private static final int PREC = 10;
    /**
     * Equals 512, half of 1 << PREC. Adding it before the shift rounds the scaled step to the
     * nearest whole number.
     */
    private static final int PREC_POW_HALF = 1 << (PREC - 1);
    private static final int STRENGTH_MIN = 8;
    private static final int LPF_STRENGTH = 140;

    private final Predictor encoderPredictor = new Predictor();
    private final Predictor decoderPredictor = new Predictor();

    private int encoderPreviousCharge;
    private int lowPassCharge;
    private int decoderPreviousCharge;
    private boolean decoderPreviousBit;

    public byte[] encodePcmS8(byte[] pcmS8) {
        // Packs eight samples per byte, rounding up. For example, 10 samples give 2 bytes, and the
        // last 6 slots are filled with zero samples.
        byte[] out = new byte[(pcmS8.length + 7) / 8];
        int outIndex = 0;
        for (int i = 0; i < pcmS8.length; i += 8) {
            int encoded = 0;
            for (int j = 0; j < 8; j++) {
                int index = i + j;
                byte inputCharge = index < pcmS8.length ? pcmS8[index] : 0;
                // The bit is 1 when the input is above the predicted charge, or when both sit at
                // 127, so a held maximum keeps pushing upward.
                boolean currentBit = inputCharge > encoderPreviousCharge
                        || (inputCharge == encoderPreviousCharge && inputCharge == 127);
                // Shifts right and then sets bit 7. After eight samples the first sample is in bit
                // 0, matching the decoder, which reads the low bit first.
                encoded = (encoded >> 1) + (currentBit ? 1 << 7 : 0);
                encoderPreviousCharge = encoderPredictor.predict(currentBit);
            }
            out[outIndex++] = (byte) encoded;
        }
        return out;
    }

    public byte[] decodeToPcmS8(byte[] dfpwm) {
        byte[] out = new byte[dfpwm.length * 8];
        int outIndex = 0;
        for (byte value : dfpwm) {
            int inputByte = value & 0xFF;
            for (int j = 0; j < 8; j++) {
                boolean currentBit = (inputByte & 1) != 0;
                int predictedCharge = decoderPredictor.predict(currentBit);
                // When the bit flips, the output is the rounded average of the new and previous
                // predictions, which softens the reversal.
                int antijerk = currentBit == decoderPreviousBit
                        ? predictedCharge
                        : ((predictedCharge + decoderPreviousCharge + 1) >> 1);
                decoderPreviousCharge = predictedCharge;
                decoderPreviousBit = currentBit;
                // Moves the filter about 140/256 of the way toward antijerk. For example, from 0
                // toward 100 it moves by (14000 + 128) >> 8 = 55.
                lowPassCharge += ((antijerk - lowPassCharge) * LPF_STRENGTH + 128) >> 8;
                out[outIndex++] = (byte) clampS8(lowPassCharge);
                inputByte >>= 1;
            }
        }
        return out;
    }

    private static final class Predictor {
        private int charge;
        private int strength;
        private boolean previousBit;

        /**
         * Moves charge toward the target by strength/1024 of the gap, and by at least 1 when
         * rounding would leave it unmoved. Strength then rises by 1 toward 1023 on a repeated bit,
         * or falls by 1 toward 0 on a flip, but never goes below 8. For example, charge 0 with
         * strength 8 and bit 1 gives (8 × 127 + 512) >> 10 = 1.
         */
        int predict(boolean currentBit) {
            int target = currentBit ? 127 : -128;
            int nextCharge = charge + ((strength * (target - charge) + PREC_POW_HALF) >> PREC);
            if (nextCharge == charge && nextCharge != target) {
                nextCharge += currentBit ? 1 : -1;
            }

            int targetStrength = currentBit == previousBit ? (1 << PREC) - 1 : 0;
            int nextStrength = strength;
            if (nextStrength != targetStrength) {
                nextStrength += currentBit == previousBit ? 1 : -1;
            }
            if (nextStrength < STRENGTH_MIN) {
                nextStrength = STRENGTH_MIN;
            }

            this.charge = nextCharge;
            this.strength = nextStrength;
            this.previousBit = currentBit;
            return charge;
        }
    }

    private static int clampS8(int value) {
        if (value < -128) {
            return -128;
        }
        return Math.min(value, 127);
    }
}
