// Stand-in for Forge's simple channel (host not served by any registry). A message becomes a custom payload
// packet of this channel holding its index and its encoded bytes; the client decodes it with the
// registered decoder and runs the registered consumer.
package net.minecraftforge.network.simple;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private static final List<String> REGISTERED = new CopyOnWriteArrayList<>();
    private final ResourceLocation name;
    private final String version;
    private final CustomPacketPayload.Type<ChannelPayload> type;
    private final Map<Integer, MessageBuilder<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
        this.type = new CustomPacketPayload.Type<>(name);
        ClientboundCustomPayloadPacket.route(type, payload -> receive(((ChannelPayload) payload).bytes()));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    public Packet toVanillaPacket(Object message, NetworkDirection direction) {
        MessageBuilder<?> builder = byType.get(message.getClass());
        if (builder == null || builder.direction != direction) {
            throw new IllegalArgumentException("No " + direction + " message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // The index is written as a four-byte int, where Forge writes the discriminator as one
        // byte, so each packet here is three bytes longer.
        buffer.writeInt(builder.index);
        builder.encodeRaw(message, buffer);
        return new ClientboundCustomPayloadPacket(new ChannelPayload(type, buffer.readableBytes()));
    }

    private Object receive(byte[] bytes) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        MessageBuilder<?> builder = byIndex.get(buffer.readInt());
        if (builder == null) throw new IllegalStateException("Unknown message index on " + name);
        return builder.handle(buffer);
    }

    /** Every message registered on a channel so far, described. */
    public static List<String> registered() {
        return List.copyOf(REGISTERED);
    }

    private record ChannelPayload(Type<ChannelPayload> type, byte[] bytes) implements CustomPacketPayload {
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.byIndex.put(index, this);
            channel.byType.put(type, this);
            REGISTERED.add("channel " + channel.name + " version " + channel.version + " message " + index
                + " " + type.getSimpleName() + " " + direction);
        }

        private void encodeRaw(Object message, FriendlyByteBuf buffer) {
            encoder.accept(type.cast(message), buffer);
        }

        private M handle(FriendlyByteBuf buffer) {
            M message = decoder.apply(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context();
            // The context is new for each message and its enqueueWork runs work at once on this
            // thread; Forge's consumerMainThread hands the consumer to the main thread and marks
            // the packet handled itself, neither of which happens here.
            consumer.accept(message, () -> context);
            return message;
        }
    }
}
