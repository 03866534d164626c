/*
 * Reads options from Lua tables passed to the audio APIs. Missing or bad values become
 * LuaExceptions, which scripts see as Lua errors. Failures in format and channel-selection parsing
 * keep the parser's own message.
 */
package cc.speaker.cc;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.ChannelSelection;

import dan200.computercraft.api.lua.LuaException;

import java.util.Locale;
import java.util.Map;

final class LuaAudioOptions {
    private LuaAudioOptions() {
    }

    static AudioFormatId requiredFormat(Map<?, ?> table, String key) throws LuaException {
        String value = requiredString(table, key);
        try {
            return AudioFormatId.parse(value);
        } catch (RuntimeException e) {
            throw new LuaException(e.getMessage());
        }
    }

    static int requiredChannels(Map<?, ?> table) throws LuaException {
        Object value = table.get("channels");
        // Fractions are truncated, so 2.7 becomes 2 and passes, while 0.5 becomes 0 and fails.
        if (value instanceof Number number) {
            int channels = number.intValue();
            if (channels != 1 && channels != 2) {
                throw new LuaException("channels must be 1 or 2");
            }
            return channels;
        }
        throw new LuaException("channels is required");
    }

    static ChannelSelection outputChannel(Map<?, ?> table, ChannelSelection fallback) throws LuaException {
        Object value = table.get("outputChannel");
        // The camelCase key wins, and the snake_case spelling is read only when the camelCase one
        // is absent.
        if (value == null) {
            value = table.get("output_channel");
        }
        if (value == null) {
            return fallback;
        }
        if (value instanceof String string) {
            try {
                // The value is lowered with the root locale, so scripts may pass any case and get
                // the same result in every system language.
                return ChannelSelection.parse(string.toLowerCase(Locale.ROOT));
            } catch (RuntimeException e) {
                throw new LuaException(e.getMessage());
            }
        }
        throw new LuaException("outputChannel must be a string");
    }

    private static String requiredString(Map<?, ?> table, String key) throws LuaException {
        Object value = table.get(key);
        // Non-string values, numbers included, are treated as missing.
        if (value instanceof String string) {
            return string;
        }
        throw new LuaException(key + " is required");
    }
}
