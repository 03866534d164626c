// Stand-in for Minecraft's world (host not served by any registry).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.LevelChunk;

public class Level {
    private final MinecraftServer server;

    public Level(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Each call makes a new chunk, unlike Minecraft.
     */
    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos));
    }

    public MinecraftServer getServer() {
        return server;
    }
}
