// Stand-in for Minecraft's network packet (host not served by any registry).
package net.minecraft.network.protocol;

public interface Packet {
    /** Encodes this packet, decodes it as the client reads it and runs the client's handler; returns what the client decoded. */
    Object deliver();
}
