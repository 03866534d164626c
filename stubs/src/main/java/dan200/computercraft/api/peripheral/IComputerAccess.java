// Stand-in for ComputerCraft's view of an attached computer (host not served by any registry).
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
    void queueEvent(String event, Object... arguments);

    String getAttachmentName();
}
