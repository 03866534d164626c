// Stand-in for Minecraft's server chunk source (host not served by any registry).
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ChunkMap chunkMap) {
        this.chunkMap = chunkMap;
    }
}
