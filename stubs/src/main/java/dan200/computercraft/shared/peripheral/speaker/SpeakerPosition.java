// Stand-in for ComputerCraft's speaker position (host not served by any registry).
package dan200.computercraft.shared.peripheral.speaker;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record SpeakerPosition(Level level, Vec3 position, Entity entity) {
    public Message asMessage() {
        return new Message(position);
    }

    /** The position as sent to clients; a client turns it back with ClientNetworkContextImpl.reifyPosition. */
    public record Message(Vec3 position) {
        public static final StreamCodec<FriendlyByteBuf, Message> STREAM_CODEC = StreamCodec.ofMember(Message::write, Message::read);

        public void write(FriendlyByteBuf buffer) {
            buffer.writeDouble(position.x);
            buffer.writeDouble(position.y);
            buffer.writeDouble(position.z);
        }

        public static Message read(FriendlyByteBuf buffer) {
            return new Message(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }
    }
}
