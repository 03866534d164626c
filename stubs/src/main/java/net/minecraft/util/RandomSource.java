// Stand-in for Minecraft's random source (host not served by any registry).
package net.minecraft.util;

public interface RandomSource {
    long nextLong();
}
