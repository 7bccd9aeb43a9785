/*
 * Round-trips one packet body: Out writes a fixed run of typed fields into a ByteBuffer, the
 * buffer is flipped, and In reads the same fields back in the same order. In's readBody is empty
 * because the test calls the typed readers itself. Both classes return the same group, code and
 * name, so only the field encoding decides the result. The test passes only if each reader
 * consumes exactly the bytes its writer produced, leaving nothing in the buffer at the end.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The push connection's packets carry numbers, flags and UTF-8 texts in a fixed order. */
public class InboundPacketTest {

    private static class Out extends OutboundPacket {
        @Override
        public void writeBody() {
            // The values sit at the edges of their types. 1L << 40 needs more than 32 bits. 200
            // and 0xFFFF have the top bit set, so they read back as 200 and 65535 only through the
            // unsigned readers. The empty array checks a field of length zero.
            writeLong(1L << 40);
            writeByte((byte) 200);
            writeShort((short) 0xFFFF);
            writeInt(-2);
            writeString("新消息");
            writeBoolean(false);
            writeByteArray(new byte[0]);
            writeBoolean(true);
        }

        @Override
        public byte getGroup() {
            return 1;
        }

        @Override
        public byte getCode() {
            return 3;
        }

        @Override
        public String getName() {
            return "message";
        }
    }

    private static class In extends InboundPacket {
        In(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void readBody() {
        }

        @Override
        public byte getGroup() {
            return 1;
        }

        @Override
        public byte getCode() {
            return 3;
        }

        @Override
        public String getName() {
            return "message";
        }
    }

    @Test
    public void whatIsWrittenReadsBack() {
        Out out = new Out();
        // The buffer needs room beyond writeBody's fields for the 40000-byte array written after
        // it.
        out.setBuffer(ByteBuffer.allocate(64 + 40002));
        out.writeBody();
        byte[] big = new byte[40000]; // over 32 KB, so its length is over a signed short
        big[39999] = 7;
        out.writeByteArray(big);
        ByteBuffer buffer = out.getBuffer();
        // flip sets the limit to the write position and the position to 0, so the reads cover only
        // written bytes and remaining() counts what is left unread.
        buffer.flip();

        In in = new In(buffer);
        assertEquals(1L << 40, in.readLong());
        assertEquals(200, in.readUnsignedByte());
        assertEquals(0xFFFF, in.readUnsignedShort());
        assertEquals(-2, in.readInt());
        assertEquals("新消息", in.readString());
        assertFalse(in.readBoolean());
        assertArrayEquals(new byte[0], in.readByteArray());
        assertTrue(in.readBoolean());
        assertArrayEquals(big, in.readByteArray());
        assertEquals(0, buffer.remaining());
    }
}
