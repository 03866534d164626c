/*
 * Checks the default CodecRegistry. It has pass-through codecs for the PCM formats but none for
 * DFPWM. A pass-through codec copies bytes on decode and refuses options for another format on
 * encode, and register replaces the codec kept for a format.
 */
package cc.speaker.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodecRegistryTest {
    @Test
    void defaultsServePcmPassthroughsOnlyAndRegisteringReplaces() {
        CodecRegistry registry = CodecRegistry.pcmPassthroughDefaults();
        assertTrue(registry.find(AudioFormatId.DFPWM).isEmpty());
        SpeakerAudioCodec s16 = registry.find(AudioFormatId.PCM_S16LE).orElseThrow();
        // Decoding with matching s16 mono options returns the same bytes.
        assertArrayEquals(new byte[] {1, 2}, s16.decode(new byte[] {1, 2}, SpeakerAudioOptions.pcmS16Mono(1.0f)));
        // Encoding through the s16 codec with s8 options is refused.
        assertThrows(SpeakerAudioValidationException.class,
            () -> s16.encode(new byte[] {1, 2}, SpeakerAudioOptions.pcmS8LegacyPassthrough(1.0f)));
        PcmPassthroughCodec replacement = new PcmPassthroughCodec(AudioFormatId.PCM_S16LE);
        // A second codec for the same format takes the place of the first.
        registry.register(replacement);
        assertSame(replacement, registry.find(AudioFormatId.PCM_S16LE).orElseThrow());
        // DFPWM cannot have a pass-through codec.
        assertThrows(IllegalArgumentException.class, () -> new PcmPassthroughCodec(AudioFormatId.DFPWM));
    }
}
