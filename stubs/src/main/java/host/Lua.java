// Stand-in for a ComputerCraft computer's Lua side (CC: Tweaked is a host no registry serves): calls
// the @LuaFunction methods of the registered APIs and generic sources as a Lua program would.
package host;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaAPIFactory;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class Lua {
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private Lua() {
    }

    /** require(module)[function](arguments...), returning the values given back to Lua. */
    public static Object[] callModule(String module, String function, Object... arguments) throws LuaException {
        for (ILuaAPIFactory factory : ComputerCraftAPI.apiFactories()) {
            ILuaAPI api = factory.create(null);
            if (module.equals(api.getModuleName())) {
                return invoke(api, find(api.getClass(), function, 1), new ObjectArguments(Arrays.asList(arguments)));
            }
        }
        throw new LuaException("module '" + module + "' not found");
    }

    /** peripheral[function](arguments...) for a method that a generic source adds to the peripheral. */
    public static Object[] callGeneric(Object peripheral, String function, Object... arguments) throws LuaException {
        for (GenericSource source : ComputerCraftAPI.genericSources()) {
            Method method = find(source.getClass(), function, 2);
            if (method != null && method.getParameterTypes()[0].isInstance(peripheral)) {
                return invoke(source, method, peripheral, new ObjectArguments(Arrays.asList(arguments)));
            }
        }
        throw new LuaException("attempt to call field '" + function + "' (a nil value)");
    }

    /** A value typed on the command line as Lua reads it: a number if it is one, else a string. */
    public static Object value(String text) {
        return NUMBER.matcher(text).matches() ? (Object) Double.valueOf(text) : text;
    }

    private static Method find(Class<?> type, String function, int parameters) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(function) && method.isAnnotationPresent(LuaFunction.class)
                    && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }

    private static Object[] invoke(Object target, Method method, Object... arguments) throws LuaException {
        if (method == null) throw new LuaException("attempt to call a nil value");
        try {
            Object result = method.invoke(target, arguments);
            return result instanceof MethodResult values ? values.getResult() : new Object[] {result};
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LuaException lua) throw lua;
            throw new IllegalStateException("Java exception thrown: " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
