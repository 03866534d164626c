/*
 * Checks when CcAudioLog prints debug lines by starting a fresh java process for each setting,
 * running this class's main there and searching its merged output for the probe text. run builds
 * the child command from the current java.home and class path, puts the case's -D properties
 * before the class path, and sets up the child's environment.
 */
package cc.speaker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Debug logging is decided when CcAudioLog loads, so each case runs in a JVM of its own. */
class CcAudioLogTest {
    /**
     * Entry point of each child process. The probe line appears in the output only when debug
     * logging was switched on at class load.
     */
    public static void main(String[] args) {
        CcAudioLog.info("probe line");
    }

    /**
     * Returns everything the child wrote, with stderr merged into stdout, so a log line counts
     * whichever stream it goes to.
     */
    private static String run(Map<String, String> environment, String... properties) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), CcAudioLogTest.class.getName()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Clears any value inherited from the parent, so only the case's own map decides the
        // environment.
        builder.environment().remove("CC_AUDIO_EXPAND_DEBUG");
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Reads the whole output before waitFor, so a child that fills the pipe cannot block while
        // the parent waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    void debugLinesFollowThePropertyThenTheEnvironment() throws Exception {
        assertFalse(run(Map.of()).contains("probe line"));
        assertTrue(run(Map.of(), "-Dcc_audio_expand.debug=true").contains("probe line"));
        // An upper-case TRUE in the environment also turns logging on.
        assertTrue(run(Map.of("CC_AUDIO_EXPAND_DEBUG", "TRUE")).contains("probe line"));
        // With the environment set to true and -Dcc-audio-expand.debug=false given, no probe line
        // may appear.
        assertFalse(run(Map.of("CC_AUDIO_EXPAND_DEBUG", "true"), "-Dcc-audio-expand.debug=false").contains("probe line"));
    }
}
