// Stand-in for ComputerCraft's API entry point (CC: Tweaked is a host no registry serves).
package dan200.computercraft.api;

import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.ILuaAPIFactory;

import java.util.ArrayList;
import java.util.List;

public final class ComputerCraftAPI {
    private static final List<ILuaAPIFactory> API_FACTORIES = new ArrayList<>();
    private static final List<GenericSource> GENERIC_SOURCES = new ArrayList<>();

    private ComputerCraftAPI() {
    }

    public static synchronized void registerAPIFactory(ILuaAPIFactory factory) {
        API_FACTORIES.add(factory);
    }

    public static synchronized void registerGenericSource(GenericSource source) {
        GENERIC_SOURCES.add(source);
    }

    /** What a computer is built with: the registered API factories, in order. */
    public static synchronized List<ILuaAPIFactory> apiFactories() {
        return List.copyOf(API_FACTORIES);
    }

    public static synchronized List<GenericSource> genericSources() {
        return List.copyOf(GENERIC_SOURCES);
    }
}
