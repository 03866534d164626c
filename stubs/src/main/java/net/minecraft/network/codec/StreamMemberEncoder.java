// Stand-in for Minecraft's encoder written as a method of the value (host not served by any registry).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
