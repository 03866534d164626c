// Stand-in for a world with a ComputerCraft speaker (the game is a host no registry serves): a
// server level with one player near the speaker and one far away, and a computer attached to it.
package host;

import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SpeakerWorld {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server, 8);
    public final ServerPlayer near = player("near", new Vec3(20, 64, 20));
    public final ServerPlayer far = player("far", new Vec3(5000, 64, 5000));
    public final SpeakerPosition position = new SpeakerPosition(level, new Vec3(0.5, 64.5, 0.5), null);
    public final SpeakerPeripheral speaker = new SpeakerPeripheral(position);
    public final Computer computer = new Computer("right");

    public SpeakerWorld() {
        speaker.attach(computer);
    }

    private ServerPlayer player(String name, Vec3 position) {
        ServerPlayer player = new ServerPlayer(name, level, position);
        server.getPlayerList().add(player);
        return player;
    }

    /** A computer with the speaker on one side; it keeps the events queued for it. */
    public static final class Computer implements IComputerAccess {
        private final String side;
        private final BlockingQueue<List<Object>> events = new LinkedBlockingQueue<>();

        Computer(String side) {
            this.side = side;
        }

        @Override
        public void queueEvent(String event, Object... arguments) {
            List<Object> queued = new ArrayList<>(List.of(event));
            queued.addAll(Arrays.asList(arguments));
            events.add(queued);
        }

        @Override
        public String getAttachmentName() {
            return side;
        }

        /** os.pullEvent: the next event queued, waiting up to the timeout; null if none came. */
        public List<Object> pullEvent(long timeout, TimeUnit unit) throws InterruptedException {
            return events.poll(timeout, unit);
        }
    }
}
