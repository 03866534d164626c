// Stand-in for ComputerCraft's Lua error (host not served by any registry).
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
