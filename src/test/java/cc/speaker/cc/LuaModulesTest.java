/*
 * Calls the cc.audio.pcm and cc.audio.ogg modules through the host's Lua bridge, after the
 * NeoForge start has registered them. Audio goes in as strings of one byte per char, and results
 * come back as a byte array and an info table. Conversion, decoding of a stored Ogg file and the
 * error messages a Lua program would see are all checked.
 */
package cc.speaker.cc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import host.Lua;
import host.Start;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** cc.audio.pcm and cc.audio.ogg as a computer's Lua program calls them, after the mod's start. */
class LuaModulesTest {
    /**
     * Runs once before every test, so the modules are registered before any call.
     */
    @BeforeAll
    static void start() throws Exception {
        Start.start("neoforge", Path.of("target/classes"));
    }

    /** A Lua string: each char is one byte. */
    private static String lua(byte[] bytes) {
        // ISO-8859-1 maps each byte 0..255 to the char with the same value, so nothing is lost.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Calls the module, expects a LuaException and returns its message.
     */
    private static String error(String module, String function, Object... arguments) {
        return assertThrows(LuaException.class, () -> Lua.callModule(module, function, arguments)).getMessage();
    }

    @Test
    void pcmConvertMixesStereoU8ToMonoS16le() throws Exception {
        // Frames (left, right): (255, 255), (0, 128), (192, 128).
        byte[] stereoU8 = {(byte) 255, (byte) 255, 0, (byte) 128, (byte) 192, (byte) 128};
        // Numbers are passed as doubles, as Lua numbers arrive.
        Object[] result = Lua.callModule("cc.audio.pcm", "convert", lua(stereoU8),
                Map.of("input", "pcm_u8", "output", "pcm_s16le", "channels", 2.0, "outputChannel", "mono_mix"));
        // 32512, (-32768 + 0) / 2 and (16384 + 0) / 2, little-endian.
        assertArrayEquals(new byte[] {0x00, 0x7F, 0x00, (byte) 0xC0, 0x00, 0x20}, (byte[]) result[0]);
        // The info table reports the format name and the channel count.
        assertEquals(Map.of("format", "pcm_s16le", "channels", 1), result[1]);
    }

    @Test
    void pcmConvertErrorsReachLua() {
        String data = lua(new byte[] {1, 2});
        // The channel count is required, and an unknown output name is reported by name.
        assertEquals("channels is required", error("cc.audio.pcm", "convert", data, Map.of("input", "pcm_u8", "output", "pcm_s8")));
        assertEquals("Unsupported audio format: wav",
                error("cc.audio.pcm", "convert", data, Map.of("input", "pcm_u8", "output", "wav", "channels", 1.0)));
        // A missing options table or a non-string first argument gives a Lua-style bad argument
        // message.
        assertEquals("bad argument #2 (table expected, got nil)", error("cc.audio.pcm", "convert", data));
        assertEquals("bad argument #1 (string expected, got number)", error("cc.audio.pcm", "convert", 1.0, Map.of()));
    }

    @Test
    void oggDecodeGivesTheStreamsPcm() throws Exception {
        // 0.25 s of 440 Hz left and 660 Hz right, stereo 48 kHz, made with sox and oggenc -q 0.
        String ogg;
        // The file is loaded from the test resources beside this class.
        try (InputStream in = LuaModulesTest.class.getResourceAsStream("tone-48k-stereo.ogg")) {
            ogg = lua(in.readAllBytes());
        }
        Object[] result = Lua.callModule("cc.audio.ogg", "decode", ogg);
        assertEquals(Map.of("format", "pcm_s16le", "sampleRate", 48_000, "channels", 2), result[1]);
        byte[] stereo = (byte[]) result[0];
        // 12000 frames of 4 bytes; the decoder does not cut its last block at the stream's end, so up to a block more.
        assertTrue(stereo.length % 4 == 0 && stereo.length >= 48_000 && stereo.length <= 48_000 + 4 * 2048, () -> "" + stereo.length);
        // Reads signed 16-bit little-endian samples and keeps the largest absolute value.
        ByteBuffer samples = ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN);
        int[] peak = {0};
        while (samples.hasRemaining()) peak[0] = Math.max(peak[0], Math.abs(samples.getShort()));
        // The tone was encoded at -6 dB, about 16400.
        assertTrue(peak[0] > 12_000 && peak[0] < 22_000, () -> "peak " + peak[0]);

        // The u8 mono left output has one byte per stereo frame, so it is a quarter of the s16le
        // stereo length.
        Object[] left = Lua.callModule("cc.audio.ogg", "decode", ogg, Map.of("output", "pcm_u8", "outputChannel", "mono_left"));
        assertEquals(Map.of("format", "pcm_u8", "sampleRate", 48_000, "channels", 1), left[1]);
        assertEquals(stereo.length / 4, ((byte[]) left[0]).length);
    }

    @Test
    void oggDecodeErrorsReachLua() {
        // 64 zero bytes are not a valid Ogg stream.
        assertEquals("Failed to decode OGG/Vorbis payload", error("cc.audio.ogg", "decode", lua(new byte[64])));
        // An unknown output name, or a non-PCM output such as dfpwm, is reported with its own
        // message.
        assertEquals("Unsupported audio format: wav", error("cc.audio.ogg", "decode", "OggS", Map.of("output", "wav")));
        assertEquals("cc.audio.ogg output must be a PCM format", error("cc.audio.ogg", "decode", "OggS", Map.of("output", "dfpwm")));
    }
}
