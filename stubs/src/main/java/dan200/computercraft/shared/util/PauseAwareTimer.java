// Stand-in for ComputerCraft's game clock (host not served by any registry); this one never pauses.
package dan200.computercraft.shared.util;

public final class PauseAwareTimer {
    private PauseAwareTimer() {
    }

    /** Nanoseconds, as System.nanoTime. */
    public static long getTime() {
        return System.nanoTime();
    }
}
