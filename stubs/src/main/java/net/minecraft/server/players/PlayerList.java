// Stand-in for Minecraft's player list (host not served by any registry).
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public void add(ServerPlayer player) {
        players.add(player);
    }

    /**
     * A copy, where Minecraft hands out its live list.
     */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public void broadcastAll(Packet packet) {
        players.forEach(player -> player.connection.send(packet));
    }
}
