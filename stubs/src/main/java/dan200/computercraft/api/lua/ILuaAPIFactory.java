// Stand-in for ComputerCraft's API factory type (host not served by any registry).
package dan200.computercraft.api.lua;

import dan200.computercraft.api.peripheral.IComputerAccess;

@FunctionalInterface
public interface ILuaAPIFactory {
    ILuaAPI create(IComputerAccess computer);
}
