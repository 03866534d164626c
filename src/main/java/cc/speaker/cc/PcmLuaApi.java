/*
 * Exposes convert under the module name cc.audio.pcm to turn raw PCM from one format into another.
 * Unlike the ogg module's decode, the options table is mandatory and must name input, output and a
 * channel count of 1 or 2. outputChannel is optional and defaults to what AudioTranscoder picks
 * for the output format. The call returns the converted bytes and a table with the format id and
 * channel count.
 */
package cc.speaker.cc;

import cc.speaker.audio.AudioConversionResult;
import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.AudioTranscoder;
import cc.speaker.audio.ChannelSelection;
import cc.speaker.audio.api.PcmConvertOptions;
import cc.speaker.audio.api.PcmModuleApi;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;

import java.nio.ByteBuffer;
import java.util.Map;

public final class PcmLuaApi implements ILuaAPI {
    @Override
    public String[] getNames() {
        return new String[0];
    }

    @Override
    public String getModuleName() {
        return "cc.audio.pcm";
    }

    @LuaFunction
    public final MethodResult convert(IArguments arguments) throws LuaException {
        byte[] input = bytes(arguments.getBytes(0));
        Map<?, ?> table = arguments.getTable(1);
        // Fields are checked in the order input, output, channels, outputChannel, so the first bad
        // one is the error reported.
        AudioFormatId inputFormat = LuaAudioOptions.requiredFormat(table, "input");
        AudioFormatId outputFormat = LuaAudioOptions.requiredFormat(table, "output");
        int channels = LuaAudioOptions.requiredChannels(table);
        ChannelSelection selection = LuaAudioOptions.outputChannel(table, AudioTranscoder.defaultChannelSelection(outputFormat));
        try {
            AudioConversionResult result = PcmModuleApi.convert(
                    input,
                    new PcmConvertOptions(inputFormat, outputFormat, channels, selection)
            );
            return MethodResult.of(
                    result.audio(),
                    Map.of(
                            "format", result.format().id(),
                            "channels", result.channels()
                    )
            );
        } catch (RuntimeException e) {
            // Conversion failures reach Lua with their original message.
            throw new LuaException(e.getMessage());
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Copying through a read-only view leaves the caller's buffer position where it was.
        ByteBuffer copy = buffer.asReadOnlyBuffer();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }
}
