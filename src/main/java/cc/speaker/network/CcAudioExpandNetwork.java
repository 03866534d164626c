package cc.speaker.network;

/**
 * Payload registration happens in the loader-specific mod class instead.
 */
public final class CcAudioExpandNetwork {
    private CcAudioExpandNetwork() {
    }

    public static void register() {
        // Payloads are registered by the loader-specific mod bus subscriber.
    }
}
