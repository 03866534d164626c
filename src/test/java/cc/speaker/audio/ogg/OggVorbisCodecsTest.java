/*
 * Replaces the global Ogg Vorbis backend with a stub and decodes through OggModuleApi. The stub's
 * sample rate must pass through, its stereo output must be narrowed to the chosen channel, and its
 * decoder must be closed after use. The previous backend is restored afterwards, because the
 * setting is shared static state other tests use.
 */
package cc.speaker.audio.ogg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.ChannelSelection;
import cc.speaker.audio.api.OggDecodeOptions;
import cc.speaker.audio.api.OggDecodeResult;
import cc.speaker.audio.api.OggModuleApi;

import org.junit.jupiter.api.Test;

/** The backend other mods can set, and OggModuleApi decoding through it. */
class OggVorbisCodecsTest {
    @Test
    void setBackendServesDecodesAndItsDecoderIsClosed() {
        // Saved so the finally block can put it back.
        OggVorbisBackend original = OggVorbisCodecs.backend();
        // A one-element array, so the anonymous decoder can record the close call.
        boolean[] closed = {false};
        try {
            // The backend makes a new decoder each time. This stub ignores its input.
            OggVorbisCodecs.setBackend(() -> new OggVorbisDecoder() {
                @Override
                public OggDecodedAudio decode(byte[] input, boolean endOfStream) {
                    // Two stereo frames: left 0x0100, 0x0300; right 0x0200, 0x0400.
                    return new OggDecodedAudio(new byte[] {0, 1, 0, 2, 0, 3, 0, 4}, 22050, 2, endOfStream);
                }

                @Override
                public void close() {
                    closed[0] = true;
                }
            });
            // MONO_RIGHT keeps the second sample of each frame: 0x0200 and 0x0400, written as 0,
            // 2, 0, 4.
            OggDecodeResult result = OggModuleApi.decode(new byte[] {1}, new OggDecodeOptions(AudioFormatId.PCM_S16LE, ChannelSelection.MONO_RIGHT));
            // The rate comes from the decoder, not the request.
            assertEquals(22050, result.sampleRate());
            assertEquals(1, result.channels());
            assertArrayEquals(new byte[] {0, 2, 0, 4}, result.audio());
            // The decoder was closed by the time decode returned.
            assertTrue(closed[0]);
            // A null backend is refused with OggCodecException.
            assertThrows(OggCodecException.class, () -> OggVorbisCodecs.setBackend(null));
        } finally {
            OggVorbisCodecs.setBackend(original);
        }
    }
}
