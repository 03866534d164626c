// Stand-in for ComputerCraft's table of Lua values (host not served by any registry).
package dan200.computercraft.api.lua;

import java.util.HashMap;
import java.util.Map;

public final class ObjectLuaTable extends HashMap<Object, Object> implements LuaTable<Object, Object> {
    public ObjectLuaTable(Map<?, ?> values) {
        super(values);
    }
}
