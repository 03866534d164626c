// Stand-in for ComputerCraft's set of computers attached to a peripheral (host not served by any registry).
package dan200.computercraft.api.peripheral;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public final class AttachedComputerSet {
    private final Set<IComputerAccess> computers = new CopyOnWriteArraySet<>();

    public void add(IComputerAccess computer) {
        computers.add(computer);
    }

    public void remove(IComputerAccess computer) {
        computers.remove(computer);
    }

    public void forEach(Consumer<IComputerAccess> action) {
        computers.forEach(action);
    }
}
