// Stand-in for Minecraft's packet buffer (host not served by any registry): big-endian, growing as it is written.
package net.minecraft.network;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this(new byte[64], 0);
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        this(bytes.clone(), bytes.length);
    }

    private FriendlyByteBuf(byte[] data, int writerIndex) {
        this.data = data;
        this.writerIndex = writerIndex;
    }

    /** The bytes written and not yet read. */
    public byte[] readableBytes() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    public void writeBytes(byte[] bytes) {
        if (writerIndex + bytes.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes.length));
        }
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    public void readBytes(byte[] into) {
        // Running short throws BufferUnderflowException, where Netty's ByteBuf throws
        // IndexOutOfBoundsException.
        if (readerIndex + into.length > writerIndex) throw new BufferUnderflowException();
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
    }

    private ByteBuffer read(int length) {
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return ByteBuffer.wrap(bytes);
    }

    public void writeInt(int value) {
        writeBytes(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    public int readInt() {
        return read(Integer.BYTES).getInt();
    }

    public void writeLong(long value) {
        writeBytes(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    public long readLong() {
        return read(Long.BYTES).getLong();
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public void writeUUID(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /**
     * The length goes out as a four-byte int, where Minecraft writes a VarInt; a 10-byte array
     * thus takes 14 bytes here, not 11.
     */
    public void writeByteArray(byte[] bytes) {
        writeInt(bytes.length);
        writeBytes(bytes);
    }

    public byte[] readByteArray(int maxLength) {
        int length = readInt();
        if (length < 0 || length > maxLength) {
            // Minecraft throws DecoderException here.
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }
}
