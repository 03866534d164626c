// Stand-in for Minecraft's custom payload packet (host not served by any registry). The loader's network registers
// how each payload type crosses to the client.
package net.minecraft.network.protocol.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet {
    private static final Map<ResourceLocation, Function<CustomPacketPayload, Object>> ROUTES = new ConcurrentHashMap<>();

    /** Registers the loader's way to carry one payload type to the client and handle it there. */
    public static void route(CustomPacketPayload.Type<?> type, Function<CustomPacketPayload, Object> route) {
        ROUTES.put(type.id(), route);
    }

    @Override
    public Object deliver() {
        Function<CustomPacketPayload, Object> route = ROUTES.get(payload.type().id());
        if (route == null) {
            throw new IllegalStateException("Unknown custom packet payload " + payload.type().id());
        }
        return route.apply(payload);
    }
}
