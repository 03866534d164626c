// Stand-in for Minecraft's stream decoder (host not served by any registry).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
