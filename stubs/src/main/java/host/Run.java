// The example (not part of the mod): starts the mod from its jar with the chosen loader's stand-in,
// as the game would, and prints what the start registered.
package host;

import java.nio.file.Path;

public final class Run {
    private Run() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: stubs/run <neoforge|forge> [command ...]");
            System.exit(2);
        }
        for (String line : Start.start(args[0], Path.of(args[1]))) {
            System.out.println("registered: " + line);
        }
    }
}
