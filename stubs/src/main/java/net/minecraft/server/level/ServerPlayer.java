// Stand-in for Minecraft's server-side player (host not served by any registry).
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Entity {
    private final String name;
    private final ServerLevel level;
    /**
     * Built with the player here; in Minecraft the player list assigns the connection when the
     * player joins.
     */
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    public ServerPlayer(String name, ServerLevel level, Vec3 position) {
        super(position);
        this.name = name;
        this.level = level;
    }

    public String name() {
        return name;
    }

    public ServerLevel level() {
        return level;
    }
}
