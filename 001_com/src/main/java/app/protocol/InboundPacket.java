/*
 * Base for packets read from the network. The header bytes are consumed elsewhere, and subclasses
 * read their body fields from the shared ByteBuffer with these typed helpers. Every read advances
 * the buffer position, so fields must be read in the order they were written, using the buffer's
 * byte order (big-endian unless changed).
 */
package app.protocol;

import java.nio.ByteBuffer;

import app.message.NetConstants;

public abstract class InboundPacket implements Packet {

    private ByteBuffer buffer;

    public InboundPacket(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public byte readByte() {
        return buffer.get();
    }

    public boolean readBoolean() {
        // Any positive byte counts as true; zero and negative values, e.g. 0x80, read as false.
        return buffer.get() > 0;
    }

    public short readUnsignedByte() {
        return (short) (buffer.get() & 0xff);
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readUnsignedShort() {
        return buffer.getShort() & 0xffff;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readUnsignedInt() {
        return buffer.getInt() & 0xffffffffL;
    }

    public long readLong() {
        return buffer.getLong();
    }

    public long readVarLong() {
        return VarIntCodec.readVarLong(buffer);
    }

    public byte[] readByteArray() {
        // The length is an unsigned two-byte prefix, so arrays hold at most 65535 bytes;
        // buffer.get throws if fewer bytes remain.
        byte[] bytes = new byte[readUnsignedShort()];
        buffer.get(bytes);
        return bytes;
    }

    public String readString() {
        byte[] bytes = new byte[readUnsignedShort()];
        buffer.get(bytes);
        return new String(bytes, NetConstants.CHARSET);
    }

    public abstract void readBody();

    public boolean isComplete() {
        // Always true here; a subclass can override it.
        return true;
    }
}
