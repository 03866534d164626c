// Stand-in for ComputerCraft's Lua arguments (host not served by any registry).
package dan200.computercraft.api.lua;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface IArguments {
    int count();

    /** The argument at a 0-based index, or null (nil) past the end. */
    Object get(int index);

    /** A Lua string's raw bytes: each char of the Java string is one byte. */
    default ByteBuffer getBytes(int index) throws LuaException {
        Object value = get(index);
        if (value instanceof ByteBuffer buffer) return buffer.asReadOnlyBuffer();
        if (value instanceof String string) return ByteBuffer.wrap(string.getBytes(StandardCharsets.ISO_8859_1)).asReadOnlyBuffer();
        throw LuaValues.badArgument(index, "string", value);
    }

    default Map<?, ?> getTable(int index) throws LuaException {
        Object value = get(index);
        if (value instanceof Map<?, ?> table) return table;
        throw LuaValues.badArgument(index, "table", value);
    }
}
