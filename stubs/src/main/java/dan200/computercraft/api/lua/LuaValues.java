// Stand-in helper of ComputerCraft's Lua value checks (host not served by any registry).
package dan200.computercraft.api.lua;

import java.nio.ByteBuffer;
import java.util.Map;

public final class LuaValues {
    private LuaValues() {
    }

    /** The Lua type name of a value as a computer passes it to Java. */
    public static String typeName(Object value) {
        if (value == null) return "nil";
        if (value instanceof String || value instanceof ByteBuffer) return "string";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Number) return "number";
        if (value instanceof Map) return "table";
        return "userdata";
    }

    public static LuaException badArgument(int index, String expected, Object actual) {
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + typeName(actual) + ")");
    }
}
