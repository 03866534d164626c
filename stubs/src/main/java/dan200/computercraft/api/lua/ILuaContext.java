// Stand-in for ComputerCraft's Lua call context (host not served by any registry).
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
