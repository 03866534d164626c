// Stand-in for NeoForge's payload registrar (host not served by any registry). A client-bound payload is encoded
// with its codec, decoded from the bytes as the client reads them and handled on the client's thread.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private static final List<String> REGISTERED = new CopyOnWriteArrayList<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        IPayloadContext context = work -> {
            work.run();
            return CompletableFuture.completedFuture(null);
        };
        ClientboundCustomPayloadPacket.route(type, payload -> {
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf();
            @SuppressWarnings("unchecked") T typed = (T) payload;
            codec.encode(wire, typed);
            T received = codec.decode(new RegistryFriendlyByteBuf(wire.readableBytes()));
            handler.handle(received, context);
            return received;
        });
        REGISTERED.add("payload " + type.id() + " version " + version + " play to client");
        return this;
    }

    /** Every payload registered so far, described. */
    public static List<String> registered() {
        return List.copyOf(REGISTERED);
    }
}
