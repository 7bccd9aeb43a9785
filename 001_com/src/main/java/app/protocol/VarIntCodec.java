/*
 * Encodes a long in a variable-length big-endian form, where the number of leading one bits in the
 * first byte tells how many extra bytes follow, and decodes it back. Small values take a single
 * byte. The bits of the first byte left after the marker and its terminating zero carry the top of
 * the value.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class VarIntCodec {

    public static long readVarLong(ByteBuffer buffer) {
        // The number of leading one bits in head equals the number of extra bytes, and the first
        // zero bit ends the marker.
        byte head = buffer.get();

        int markLen = 1;
        int mask = 1;
        for (int i = 0; i < 8; i++) {
            int offset = 7 - i;
            if ((head & (1 << offset)) == 0) {
                break;
            }
            markLen++;
            mask = (mask << 1) + 1;
        }

        int shift = 8 - markLen;

        // Clears the marker ones and their terminating zero, keeping the low 8 - markLen bits as
        // the top of the value; e.g. head 0x81 gives markLen 2 and value 1.
        long value = head & ~(byte) (mask << shift);

        for (int i = 1; i < markLen; i++) {
            // Extra bytes follow most significant first; with head 0x81 then 0x2C, value becomes 1
            // << 8 | 0x2C = 300.
            value = (value << 8) | (buffer.get() & 0xFF);
        }

        return value;
    }

    public static void writeVarLong(ByteBuffer buffer, long value) {
        // Zero is written as one 0x00 byte, which the reader decodes as no marker and value 0.
        if (value == 0L) {
            buffer.put((byte) 0L);
            return;
        }

        int index = 0;
        byte mask = 1;
        byte[] values = new byte[8];

        // Splits value into bytes, least significant first. index ends at the top nonzero byte,
        // and mask gains one low one bit for each extra byte.
        while (value != 0L) {
            values[index] = (byte) (value & 0x00FF);
            value >>>= 8;
            if (value != 0L) {
                index++;
                mask = (byte) ((mask << 1) + 1);
            }
        }

        byte tail = values[index];
        int another = (~mask) & 0xFF;

        // If the top byte fits in the bits left after a marker of index ones and a zero, it shares
        // the first byte; e.g. 300 has top byte 1, which fits, giving 0x81 0x2C.
        if ((another >> index + 1) >= (tail & 0xFF)) {
            buffer.put((byte) ((tail | ((mask - 1) << (7 - index)))));
            for (int i = index - 1; i >= 0; i--) {
                buffer.put(values[i]);
            }
        } else {
            // Otherwise the marker of index + 1 ones and a zero fills the whole first byte and
            // every value byte follows; e.g. 200 becomes 0x80 0xC8.
            buffer.put((byte) ((mask << (7 - index))));
            for (int i = index; i >= 0; i--) {
                buffer.put(values[i]);
            }
        }
    }
}
