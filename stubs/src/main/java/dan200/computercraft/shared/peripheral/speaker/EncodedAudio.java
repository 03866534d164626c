// Stand-in for ComputerCraft's DFPWM audio chunk (host not served by any registry).
package dan200.computercraft.shared.peripheral.speaker;

import java.nio.ByteBuffer;

public record EncodedAudio(ByteBuffer audio) {
}
