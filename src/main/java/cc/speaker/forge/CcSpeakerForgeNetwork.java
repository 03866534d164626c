/*
 * Runs one Forge SimpleChannel carrying a single client-bound message type with speaker PCM audio.
 * send turns a message into a vanilla packet and routes it by payload: an empty payload goes to
 * every player, otherwise only to players tracking the speaker. encode and decode fix the wire
 * layout: UUID as two longs, then the speaker position, the volume float, and a length-prefixed
 * byte array capped at the PCM packet limit plus 128. Every buffer primitive is reached through
 * reflection via invoke, which turns lookup or call failures into IllegalStateException. register
 * must run before send, so that message id 0 exists on the channel.
 */
package cc.speaker.forge;

import cc.speaker.CcAudioLog;
import cc.speaker.network.SpeakerPcmClientMessage;
import cc.speaker.speaker.SpeakerPcmNetwork;
import cc.speaker.speaker.SpeakerPcmTrackingSender;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CcSpeakerForgeNetwork {
    /**
     * Both sides accept only this exact string, so a peer with a different protocol value is
     * refused at connection time.
     */
    private static final String PROTOCOL = "1";
    /**
     * Built during class initialisation; the channel name comes from location(), so it resolves to
     * "cc_audio_expand:network" by whichever ResourceLocation factory is available.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
        .named(location(CcSpeakerForgeMod.MOD_ID, "network"))
        .networkProtocolVersion(() -> PROTOCOL)
        .clientAcceptedVersions(PROTOCOL::equals)
        .serverAcceptedVersions(PROTOCOL::equals)
        .simpleChannel();

    /**
     * Guard so that repeated register calls do not add discriminator 0 a second time.
     */
    private static boolean registered;

    private CcSpeakerForgeNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminator 0, server to client only; consumerMainThread makes handle run on the
        // client main thread.
        CHANNEL.messageBuilder(SpeakerPcmClientMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(CcSpeakerForgeNetwork::encode)
            .decoder(CcSpeakerForgeNetwork::decode)
            .consumerMainThread(CcSpeakerForgeNetwork::handle)
            .add();
    }

    /**
     * Returns false when the position has no level or reflection fails; true otherwise, even if no
     * player received the packet.
     */
    public static boolean send(SpeakerPosition position, SpeakerPcmClientMessage packet) {
        try {
            Level level = position.level();
            if (level == null) {
                return false;
            }

            // Exceptions thrown inside toVanillaPacket arrive as InvocationTargetException, a
            // ReflectiveOperationException, so they land in the catch below rather than
            // propagating.
            Object vanillaPacket = SimpleChannel.class
                .getMethod("toVanillaPacket", Object.class, NetworkDirection.class)
                .invoke(CHANNEL, packet, NetworkDirection.PLAY_TO_CLIENT);

            if (packet.packet().length == 0) {
                // 空包表示停止播放，发给所有玩家
                SpeakerPcmTrackingSender.sendToAllPlayers(position, vanillaPacket);
                CcAudioLog.info("forge network sendToAllPlayers stop source=" + packet.source());
            } else {
                // 新建播放：只发给实际追踪该喇叭的客户端
                int sentPlayers = SpeakerPcmTrackingSender.sendToAllTracking(position, vanillaPacket);
                CcAudioLog.info("forge network sendToAllTracking source=" + packet.source()
                    + " players=" + sentPlayers
                    + " bytes=" + packet.packet().length
                    + " volume=" + packet.volume()
                    + " pos=" + position.position());
            }

            return true;
        } catch (ReflectiveOperationException exception) {
            CcAudioLog.warn("Cannot send Forge speaker PCM packet: " + exception);
            return false;
        }
    }

    /**
     * Field order must match decode exactly: 16 bytes of UUID, the position, 4 bytes of volume,
     * then a 4-byte length and the payload. With a limit of 4096, for example, up to 4224 payload
     * bytes are accepted.
     */
    private static void encode(SpeakerPcmClientMessage message, FriendlyByteBuf buffer) {
        writeUuid(buffer, message.source());
        writePosition(buffer, message.position());
        writeFloat(buffer, message.volume());
        writeByteArray(buffer, message.packet(), SpeakerPcmNetwork.LIMITS.maxPacketBytes() + 128);
    }

    private static SpeakerPcmClientMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, which keeps these reads in wire
        // order.
        return new SpeakerPcmClientMessage(
            readUuid(buffer),
            readPosition(buffer),
            readFloat(buffer),
            readByteArray(buffer, SpeakerPcmNetwork.LIMITS.maxPacketBytes() + 128)
        );
    }

    private static void handle(SpeakerPcmClientMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client work is deferred through enqueueWork and the packet is marked handled
        // straight away, so Forge does not treat it as unhandled.
        context.enqueueWork(message::handleClient);
        context.setPacketHandled(true);
    }

    /**
     * Position encoding is delegated to the instance method write; any reflective failure aborts
     * encoding with IllegalStateException.
     */
    private static void writePosition(FriendlyByteBuf buffer, SpeakerPosition.Message position) {
        try {
            SpeakerPosition.Message.class.getMethod("write", FriendlyByteBuf.class).invoke(position, buffer);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot encode speaker position", exception);
        }
    }

    private static SpeakerPosition.Message readPosition(FriendlyByteBuf buffer) {
        try {
            // read is called as a static method, hence the null target.
            return (SpeakerPosition.Message) SpeakerPosition.Message.class
                .getMethod("read", FriendlyByteBuf.class)
                .invoke(null, buffer);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot decode speaker position", exception);
        }
    }

    /**
     * Most significant half first; readUuid reads them back in that order, relying on
     * left-to-right argument evaluation.
     */
    private static void writeUuid(FriendlyByteBuf buffer, UUID value) {
        writeLong(buffer, value.getMostSignificantBits());
        writeLong(buffer, value.getLeastSignificantBits());
    }

    private static UUID readUuid(FriendlyByteBuf buffer) {
        return new UUID(readLong(buffer), readLong(buffer));
    }

    private static void writeByteArray(FriendlyByteBuf buffer, byte[] bytes, int maxLength) {
        // The size is checked before anything is written, so an oversized payload leaves the
        // buffer untouched.
        if (bytes.length > maxLength) {
            throw new IllegalArgumentException("Packet exceeds maximum encoded length: " + bytes.length);
        }

        writeInt(buffer, bytes.length);
        invoke(buffer, "writeBytes", new Class<?>[]{byte[].class}, bytes);
    }

    private static byte[] readByteArray(FriendlyByteBuf buffer, int maxLength) {
        int length = readInt(buffer);
        // The length is validated before allocating, so a corrupt or negative prefix cannot force
        // a large or illegal array. A zero length yields an empty array, which send uses to mean
        // stop.
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("Invalid encoded packet length: " + length);
        }

        byte[] bytes = new byte[length];
        invoke(buffer, "readBytes", new Class<?>[]{byte[].class}, bytes);
        return bytes;
    }

    private static void writeLong(FriendlyByteBuf buffer, long value) {
        invoke(buffer, "writeLong", new Class<?>[]{long.class}, value);
    }

    private static long readLong(FriendlyByteBuf buffer) {
        // invoke returns a boxed Long, which this cast unboxes; the same pattern applies to
        // readInt and readFloat.
        return (long) invoke(buffer, "readLong", new Class<?>[0]);
    }

    private static void writeInt(FriendlyByteBuf buffer, int value) {
        invoke(buffer, "writeInt", new Class<?>[]{int.class}, value);
    }

    private static int readInt(FriendlyByteBuf buffer) {
        return (int) invoke(buffer, "readInt", new Class<?>[0]);
    }

    private static void writeFloat(FriendlyByteBuf buffer, float value) {
        invoke(buffer, "writeFloat", new Class<?>[]{float.class}, value);
    }

    private static float readFloat(FriendlyByteBuf buffer) {
        return (float) invoke(buffer, "readFloat", new Class<?>[0]);
    }

    /**
     * Looks up a public method on the runtime class with the exact parameter types; boxed
     * arguments are unboxed by reflection. Exceptions thrown by the target method are kept as the
     * cause chain of the IllegalStateException.
     */
    private static Object invoke(Object target, String method, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return target.getClass().getMethod(method, parameterTypes).invoke(target, arguments);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
            throw new IllegalStateException("Cannot call " + target.getClass().getName() + "." + method, exception);
        }
    }

    /**
     * Tries three creation routes in order: the static fromNamespaceAndPath, the two-argument
     * constructor, then parse on "namespace:path". Only the failure of the last route is reported.
     */
    private static ResourceLocation location(String namespace, String path) {
        try {
            return (ResourceLocation) ResourceLocation.class
                .getMethod("fromNamespaceAndPath", String.class, String.class)
                .invoke(null, namespace, path);
        } catch (ReflectiveOperationException ignored) {
            // Fall back to the two-argument constructor.
        }

        try {
            return (ResourceLocation) ResourceLocation.class
                .getConstructor(String.class, String.class)
                .newInstance(namespace, path);
        } catch (ReflectiveOperationException ignored) {
            // Try the string factory below.
        }

        try {
            return (ResourceLocation) ResourceLocation.class
                .getMethod("parse", String.class)
                .invoke(null, namespace + ":" + path);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create ResourceLocation", exception);
        }
    }
}
