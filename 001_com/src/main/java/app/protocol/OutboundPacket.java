/*
 * Base for outgoing packets. A caller supplies a ByteBuffer with setBuffer and then calls
 * writeBody, which fills it through these typed writers. The buffer must be set first and have
 * enough room, otherwise the writes throw.
 */
package app.protocol;

import java.nio.ByteBuffer;

import app.message.NetConstants;

public abstract class OutboundPacket implements PacketDescriptor {

    private ByteBuffer buffer;

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void writeString(String value) {
        // A string is sent as its UTF-8 bytes with the same two-byte length prefix that
        // InboundPacket.readString expects.
        writeByteArray(value.getBytes(NetConstants.CHARSET));
    }

    public void writeByteArray(byte[] value) {
        // The length is cast to short, so lengths above 65535 wrap, e.g. 65536 is sent as 0.
        buffer.putShort((short) value.length);
        if (value.length > 0) {
            buffer.put(value);
        }
    }

    public void writeByte(byte value) {
        buffer.put(value);
    }

    public void writeBoolean(boolean value) {
        buffer.put(value ? (byte) 1 : (byte) 0);
    }

    public void writeShort(short value) {
        buffer.putShort(value);
    }

    public void writeInt(int value) {
        buffer.putInt(value);
    }

    public void writeLong(long value) {
        buffer.putLong(value);
    }

    public void writeVarLong(long value) {
        VarIntCodec.writeVarLong(buffer, value);
    }

    public abstract void writeBody();
}
