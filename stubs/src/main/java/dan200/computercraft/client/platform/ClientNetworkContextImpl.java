// Stand-in for ComputerCraft's client network context (host not served by any registry).
package dan200.computercraft.client.platform;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

public final class ClientNetworkContextImpl {
    private ClientNetworkContextImpl() {
    }

    /** The client's own speaker position; this client keeps no entities, so it is a fixed point. */
    static SpeakerPosition reifyPosition(SpeakerPosition.Message message) {
        return new SpeakerPosition(null, message.position(), null);
    }
}
