// The example (not part of the mod): starts the mod from its jar with the chosen loader's stand-in,
// as the game would, prints what the start registered, then runs the command given, if any.
package host;

import java.nio.file.Path;
import java.util.Arrays;

public final class Run {
    private Run() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: stubs/run [JVM options] <neoforge|forge> [command ...]");
            System.exit(2);
        }
        for (String line : Start.start(args[0], Path.of(args[1]))) {
            System.out.println("registered: " + line);
        }
        String[] command = Arrays.copyOfRange(args, 2, args.length);
        if (command.length == 0) return;
        int status = switch (command[0]) {
            case "pcm", "ogg" -> ModuleExample.run(command);
            case "speaker", "speaker-legacy" -> SpeakerExample.run(command);
            default -> {
                System.err.println("unknown command " + command[0] + ": pcm, ogg, speaker or speaker-legacy");
                yield 2;
            }
        };
        System.exit(status);
    }
}
