// Stand-in for Minecraft's player connection (host not served by any registry). Each packet is encoded, decoded as
// the client reads it and handed to the client's handler, as over a real connection.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final List<Object> received = new CopyOnWriteArrayList<>();

    public void send(Packet packet) {
        received.add(packet.deliver());
    }

    /** What the client decoded from each packet, in order. */
    public List<Object> received() {
        return List.copyOf(received);
    }
}
