// Stand-in for Minecraft's chunk map (host not served by any registry): a player tracks every chunk
// within the view distance of its own.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private final int viewDistance;

    public ChunkMap(ServerLevel level, int viewDistance) {
        this.level = level;
        this.viewDistance = viewDistance;
    }

    /** The players of this level tracking the chunk; with boundaryOnly, just those at the edge of their view. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return level.getServer().getPlayerList().getPlayers().stream()
            .filter(player -> player.level() == level)
            .filter(player -> {
                ChunkPos own = new ChunkPos(BlockPos.containing(player.getX(), player.getY(), player.getZ()));
                int distance = Math.max(Math.abs(own.x() - pos.x()), Math.abs(own.z() - pos.z()));
                return boundaryOnly ? distance == viewDistance : distance <= viewDistance;
            })
            .toList();
    }
}
