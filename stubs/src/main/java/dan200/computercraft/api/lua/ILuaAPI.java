// Stand-in for ComputerCraft's Lua API type (host not served by any registry).
package dan200.computercraft.api.lua;

public interface ILuaAPI {
    String[] getNames();

    /** The name that require() loads it under, or null for a global API. */
    default String getModuleName() {
        return null;
    }
}
