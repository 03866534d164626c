// Stand-in for ComputerCraft's Lua method result (host not served by any registry).
package dan200.computercraft.api.lua;

public final class MethodResult {
    private final Object[] values;

    private MethodResult(Object[] values) {
        this.values = values;
    }

    public static MethodResult of(Object... values) {
        return new MethodResult(values.clone());
    }

    /** The values returned to Lua, in order. */
    public Object[] getResult() {
        return values.clone();
    }
}
