/*
 * Exposes decode under the module name cc.audio.ogg. It copies the Lua byte string, reads an
 * optional options table and calls OggModuleApi.decode. It returns two values: the decoded audio,
 * and a table with the format id, sample rate and channel count. getNames is empty, so the API is
 * published only as a module and not as a global.
 */
package cc.speaker.cc;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.ChannelSelection;
import cc.speaker.audio.api.OggDecodeOptions;
import cc.speaker.audio.api.OggDecodeResult;
import cc.speaker.audio.api.OggModuleApi;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;

import java.nio.ByteBuffer;
import java.util.Map;

public final class OggLuaApi implements ILuaAPI {
    @Override
    public String[] getNames() {
        return new String[0];
    }

    @Override
    public String getModuleName() {
        return "cc.audio.ogg";
    }

    @LuaFunction
    public final MethodResult decode(IArguments arguments) throws LuaException {
        byte[] input = bytes(arguments.getBytes(0));
        // A missing or nil second argument means the defaults apply: PCM_S16LE output, with
        // channels left as decoded.
        Map<?, ?> table = arguments.count() >= 2 && arguments.get(1) != null
                ? arguments.getTable(1)
                : Map.of();
        AudioFormatId output = table.containsKey("output")
                ? LuaAudioOptions.requiredFormat(table, "output")
                : AudioFormatId.PCM_S16LE;
        ChannelSelection selection = LuaAudioOptions.outputChannel(table, ChannelSelection.PRESERVE);
        try {
            OggDecodeResult result = OggModuleApi.decode(input, new OggDecodeOptions(output, selection));
            return MethodResult.of(
                    result.audio(),
                    Map.of(
                            "format", result.format().id(),
                            "sampleRate", result.sampleRate(),
                            "channels", result.channels()
                    )
            );
        } catch (RuntimeException e) {
            // Any runtime failure from decoding, such as a missing backend or a malformed payload,
            // reaches Lua with the same message.
            throw new LuaException(e.getMessage());
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // The read-only view has its own position, so draining it leaves the argument buffer
        // untouched.
        ByteBuffer copy = buffer.asReadOnlyBuffer();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }
}
