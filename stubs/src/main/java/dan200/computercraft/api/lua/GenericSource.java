// Stand-in for ComputerCraft's generic peripheral method source (host not served by any registry).
package dan200.computercraft.api.lua;

public interface GenericSource {
    String id();
}
