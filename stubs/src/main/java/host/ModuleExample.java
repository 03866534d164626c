// The cc.audio module example (not part of the mod): runs require("cc.audio.pcm").convert(data, options)
// or require("cc.audio.ogg").decode(data, options) on a file, as a computer's Lua program would.
package host;

import dan200.computercraft.api.lua.LuaException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ModuleExample {
    private static final String USAGE = "usage: stubs/run <loader> pcm|ogg <input> <output> [key=value ...]";

    private ModuleExample() {
    }

    static int run(String[] command) {
        if (command.length < 3) {
            System.err.println(USAGE);
            return 2;
        }
        String function = command[0].equals("pcm") ? "convert" : "decode";
        Map<Object, Object> options = new HashMap<>();
        for (int i = 3; i < command.length; i++) {
            int equals = command[i].indexOf('=');
            if (equals <= 0) {
                System.err.println("not key=value: " + command[i] + "\n" + USAGE);
                return 2;
            }
            String value = command[i].substring(equals + 1);
            options.put(command[i].substring(0, equals), Lua.value(value));
        }
        try {
            // A Lua string reaches Java as a String whose chars are its bytes.
            String data = new String(Files.readAllBytes(Path.of(command[1])), StandardCharsets.ISO_8859_1);
            List<Object> arguments = new ArrayList<>(List.of(data));
            if (!options.isEmpty()) arguments.add(options);
            Object[] results = Lua.callModule("cc.audio." + command[0], function, arguments.toArray());
            byte[] audio = (byte[]) results[0];
            Files.write(Path.of(command[2]), audio);
            System.out.println("wrote " + audio.length + " bytes to " + command[2]);
            Map<String, Object> table = new TreeMap<>();
            ((Map<?, ?>) results[1]).forEach((key, value) -> table.put(String.valueOf(key), value));
            table.forEach((key, value) -> System.out.println(key + " = " + value));
            return 0;
        } catch (LuaException e) {
            System.err.println("lua error: " + e.getMessage());
            return 1;
        } catch (IOException e) {
            System.err.println("cannot read or write: " + e);
            return 2;
        }
    }
}
