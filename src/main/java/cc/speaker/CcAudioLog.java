/*
 * Writes debug messages only when debugging is switched on, which is decided once when the class
 * loads. When it is on, the class looks up an SLF4J logger, or else a Log4j 2 logger, through
 * reflection, so neither library is needed to compile. It keeps that logger's info and warn
 * methods that take a String. Messages go to that logger if one was found; otherwise they go to
 * standard output or standard error with a bracketed tag.
 */
package cc.speaker;

import java.lang.reflect.Method;

public final class CcAudioLog {
    private static final boolean DEBUG = debugEnabled();
    private static final Object LOGGER = DEBUG ? findLogger() : null;
    /**
     * Declared after LOGGER because static fields initialise in the order written, and findMethod
     * reads LOGGER.
     */
    private static final Method INFO = DEBUG ? findMethod("info") : null;
    private static final Method WARN = DEBUG ? findMethod("warn") : null;

    private CcAudioLog() {
    }

    /**
     * The first source that is set wins, so a property set to false hides the environment
     * variable. Only a case-insensitive true turns debugging on.
     */
    private static boolean debugEnabled() {
        String value = System.getProperty("cc_audio_expand.debug");
        if (value == null) {
            value = System.getProperty("cc-audio-expand.debug");
        }
        if (value == null) {
            value = System.getenv("CC_AUDIO_EXPAND_DEBUG");
        }
        return value != null && Boolean.parseBoolean(value);
    }

    public static void info(String message) {
        if (!DEBUG) return;
        log(INFO, message, false);
    }

    public static void warn(String message) {
        if (!DEBUG) return;
        log(WARN, message, true);
    }

    /**
     * Prints the throwable and then each stack frame, then recurses into the cause under Caused
     * by. The cause != error test stops a throwable that names itself as its own cause.
     */
    public static void warn(String message, Throwable error) {
        if (!DEBUG) return;
        warn(message + ": " + error);
        for (StackTraceElement element : error.getStackTrace()) {
            warn("  at " + element);
        }
        Throwable cause = error.getCause();
        if (cause != null && cause != error) {
            warn("Caused by", cause);
        }
    }

    /**
     * Any reflective failure falls through to console output, including an exception thrown by the
     * logger itself, which arrives wrapped in a ReflectiveOperationException.
     */
    private static void log(Method method, String message, boolean warning) {
        if (!DEBUG) return;
        if (LOGGER != null && method != null) {
            try {
                method.invoke(LOGGER, message);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (warning) {
            System.err.println("[cc-audio-expand] " + message);
        } else {
            System.out.println("[cc-audio-expand] " + message);
        }
    }

    /**
     * Both libraries are asked for a logger named cc-audio-expand. A missing class throws
     * ClassNotFoundException, which moves on to the next library or to null.
     */
    private static Object findLogger() {
        try {
            Class<?> factory = Class.forName("org.slf4j.LoggerFactory");
            return factory.getMethod("getLogger", String.class).invoke(null, "cc-audio-expand");
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            Class<?> manager = Class.forName("org.apache.logging.log4j.LogManager");
            return manager.getMethod("getLogger", String.class).invoke(null, "cc-audio-expand");
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static Method findMethod(String name) {
        if (LOGGER == null) return null;
        try {
            return LOGGER.getClass().getMethod(name, String.class);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
