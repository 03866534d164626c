// Stand-in for ComputerCraft's Lua table view (host not served by any registry).
package dan200.computercraft.api.lua;

import java.util.Map;

public interface LuaTable<K, V> extends Map<K, V> {
    /** The border of the array part: the count of keys 1, 2, 3... that are present. */
    default int length() {
        int length = 0;
        while (get((double) (length + 1)) != null) {
            length++;
        }
        return length;
    }

    default int getInt(int index) throws LuaException {
        Object value = get((double) index);
        if (value instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue())) {
            return number.intValue();
        }
        throw new LuaException("bad field " + index + " (number expected, got " + LuaValues.typeName(value) + ")");
    }
}
