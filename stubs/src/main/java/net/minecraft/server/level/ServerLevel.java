// Stand-in for Minecraft's server world (host not served by any registry).
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, int viewDistance) {
        super(server);
        this.chunkSource = new ServerChunkCache(new ChunkMap(this, viewDistance));
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
