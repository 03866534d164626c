/*
 * Adds a playAudioEx method to ComputerCraft speaker peripherals through a generic source. It
 * reads audio bytes and an optional options table, fills in defaults, and validates everything
 * against the speaker network limits. It then pushes the audio through the SpeakerAudioExAccess
 * interface and returns whether the speaker accepted it. The annotation makes ComputerCraft run it
 * on the main server thread.
 */
package cc.speaker.cc;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.FallbackMode;
import cc.speaker.audio.SpeakerAudioOptions;
import cc.speaker.audio.api.PlayAudioExOptions;
import cc.speaker.audio.api.SpeakerPlayAudioExApi;
import cc.speaker.speaker.SpeakerPcmNetwork;

import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Adds {@code speaker.playAudioEx} to ComputerCraft speaker peripherals.
 */
public final class SpeakerAudioExLuaSource implements GenericSource {
    @Override
    public String id() {
        // ComputerCraft registers this generic source under this identifier.
        return "cc_audio_expand:speaker_audio_ex";
    }

    @LuaFunction(mainThread = true)
    public final MethodResult playAudioEx(SpeakerPeripheral speaker, IArguments arguments) throws LuaException {
        byte[] audio = bytes(arguments.getBytes(0));
        Map<?, ?> table = arguments.count() >= 2 && arguments.get(1) != null
                ? arguments.getTable(1)
                : Map.of();
        // When keys are absent, the defaults are PCM_S8, the speaker's native sample rate, volume
        // 1.0 and stream 0.
        AudioFormatId format = table.containsKey("format")
                ? LuaAudioOptions.requiredFormat(table, "format")
                : AudioFormatId.PCM_S8;
        // intValue truncates fractions, so a sampleRate of 22050.9 becomes 22050.
        int sampleRate = optionalInt(table, "sampleRate", SpeakerPcmNetwork.SPEAKER_SAMPLE_RATE);
        float volume = (float) optionalDouble(table, "volume", 1.0);
        int streamId = optionalInt(table, "streamId", 0);
        try {
            // FallbackMode.ERROR is fixed here, and scripts cannot pick another mode.
            PlayAudioExOptions options = new PlayAudioExOptions(format, sampleRate, volume, streamId, FallbackMode.ERROR);
            SpeakerAudioOptions speakerOptions = SpeakerPlayAudioExApi.validate(audio, options, SpeakerPcmNetwork.LIMITS);
            // This check runs after validation, so invalid options are reported even on a speaker
            // without the mixin.
            if (!(speaker instanceof SpeakerAudioExAccess access)) {
                throw new LuaException("speaker.playAudioEx is not mixed into this speaker");
            }
            // The push result goes back to Lua unchanged as a single boolean.
            boolean accepted = access.ccspeaker$pushAudio(audio, speakerOptions);
            return MethodResult.of(accepted);
        } catch (IllegalArgumentException e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int optionalInt(Map<?, ?> table, String key, int fallback) throws LuaException {
        Object value = table.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        throw new LuaException(key + " must be a number");
    }

    private static double optionalDouble(Map<?, ?> table, String key, double fallback) throws LuaException {
        Object value = table.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number number) {
            double result = number.doubleValue();
            // NaN and infinities are rejected, such as a volume of 1/0 written in Lua.
            if (!Double.isFinite(result)) {
                throw new LuaException(key + " must be finite");
            }
            return result;
        }
        throw new LuaException(key + " must be a number");
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.asReadOnlyBuffer();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }
}
