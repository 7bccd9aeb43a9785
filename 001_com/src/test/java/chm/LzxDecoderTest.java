/*
 * Builds LZX bit streams by hand with Bits and pretree and checks LzxDecoder's output in three
 * cases. The first is a verbatim block with literals and matches, the second a verbatim block
 * whose codes are longer than the decoder's lookup table, and the third an uncompressed block with
 * E8 translation. Each main-tree half and the length tree is sent as 20 pretree lengths, followed
 * by pretree-coded deltas and zero runs. Every decode calls initWindow and resetFrame before
 * decompressFrame, whose last argument equals the output length expected.
 */
package chm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The compressed pages of a CHM book come out of LZX verbatim blocks. */
public class LzxDecoderTest {

    /** LZX bits: 16-bit little-endian words, each filled from its top bit. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * word collects bits from the top down, and count says how many it holds. At 16 bits the
         * word is written out low byte first.
         */
        int word, count;

        Bits put(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                word = word << 1 | (value >> i & 1);
                if (++count == 16) {
                    out.write(word & 0xff);
                    out.write(word >> 8 & 0xff);
                    word = count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (count != 0) put(0, 1);
            return out.toByteArray();
        }
    }

    private static void pretree(Bits b, int... symbolAndLength) {
        // Writes the 20 pretree code lengths, 4 bits each, with zero for any symbol not named.
        // Arguments come as symbol, length pairs.
        int[] lengths = new int[20];
        for (int i = 0; i < symbolAndLength.length; i += 2) lengths[symbolAndLength[i]] = symbolAndLength[i + 1];
        for (int l : lengths) b.put(l, 4);
    }

    @Test
    public void decodesLiteralsAndMatchesOfAVerbatimBlock() {
        Bits b = new Bits().put(0, 1).put(1, 3).put(8, 24); // no E8, verbatim, 8 bytes
        // main tree 0..255: 'a' and 'b' 2 bits long; pretree 18 = "0", 15 = "10", 17 = "11"
        pretree(b, 15, 2, 17, 2, 18, 1);
        // Pretree symbol 18 plus 5 bits writes 20 plus that value in zero lengths, so 31 and 26
        // give 51 + 46 = 97 zeros, and 'a' lands at 97. Symbol 17 plus 4 bits writes 4 plus that
        // value, so the run after 'b' is 3 × 51 + 4 = 157, ending at symbol 255.
        b.put(0, 1).put(31, 5).put(0, 1).put(26, 5);                // 97 zeros
        b.put(2, 2).put(2, 2);                                      // 'a', 'b': 0 - 15 = 2 (mod 17)
        b.put(0, 1).put(31, 5).put(0, 1).put(31, 5).put(0, 1).put(31, 5).put(3, 2).put(0, 4); // 157 zeros
        // main tree 256..511: 257 (length 3, last offset) and 289 (length 3, slot 4); 0 = "00", 15 = "01", 17 = "10", 18 = "11"
        pretree(b, 0, 2, 15, 2, 17, 2, 18, 2);
        // For 256..511, symbol 0 leaves 256 at length 0 and 15 gives 257 length 2. Then 18 with 11
        // skips 31 symbols to 289, and 15 gives it length 2. Four runs of 51 and 17 with 14 (18
        // zeros) fill 290..511.
        b.put(0, 2).put(1, 2).put(3, 2).put(11, 5).put(1, 2);
        for (int i = 0; i < 4; i++) b.put(3, 2).put(31, 5);
        b.put(2, 2).put(14, 4);
        // length tree: 249 zeros; 17 = "0", 18 = "1"
        pretree(b, 17, 1, 18, 1);
        for (int i = 0; i < 4; i++) b.put(1, 1).put(31, 5);
        b.put(1, 1).put(25, 5);
        // a, b, match slot 4 (offset 2 + extra bit 0) length 3, match of the last offset length 3
        b.put(0, 2).put(1, 2).put(3, 2).put(0, 1).put(2, 2);

        LzxDecoder lzx = new LzxDecoder();
        lzx.initWindow(16);
        lzx.resetFrame(0);
        // The four main symbols of length 2 get the canonical codes 'a' 00, 'b' 01, 257 10 and 289
        // 11. Symbol 289 copies 3 bytes from offset 2, turning ab into ababa. 257 reuses offset 2
        // for bab, so the output is 8 bytes.
        assertTrue(lzx.decompressFrame(0, b.bytes(), 8));
        assertEquals("abababab", new String(lzx.getOutput()));
        assertEquals(0, lzx.getCurrentFrame());

        // block types 0 and 4..7 do not exist
        lzx.resetFrame(0);
        assertFalse(lzx.decompressFrame(0, new Bits().put(0, 1).put(0, 3).put(8, 24).bytes(), 8));
    }

    @Test
    public void decodesCodesLongerThanTheTable() {
        Bits b = new Bits().put(0, 1).put(1, 3).put(4, 24); // no E8, verbatim, 4 bytes
        // pretree codes of 1 to 7 bits, its table having 6: 18 = "0", 17 = "10", 0 = "110", 16 = "1111111"
        int[] pretree = {18, 1, 17, 2, 0, 3, 1, 4, 2, 5, 3, 6, 15, 7, 16, 7};
        // With lengths 1 to 7 the codes run 18 0, 17 10, 0 110, 1 1110, 2 11110, 3 111110, 15
        // 1111110 and 16 1111111. Symbols 1, 2, 3 and 15 are there only so the code set is
        // complete.
        pretree(b, pretree);
        b.put(0, 1).put(31, 5).put(0, 1).put(26, 5);                // 97 zeros
        b.put(127, 7).put(127, 7);                                  // 'a', 'b': 0 - 16 = 1 (mod 17)
        // Here 17 is 10, so 10 followed by 0000 writes the last 4 zeros.
        b.put(0, 1).put(31, 5).put(0, 1).put(31, 5).put(0, 1).put(31, 5).put(2, 2).put(0, 4); // 157 zeros
        pretree(b, pretree);
        // Five runs of 51 make 255 zeros, and the next symbol 0 (110) keeps symbol 511 at length
        // 0, so no match symbol has a code.
        for (int i = 0; i < 5; i++) b.put(0, 1).put(31, 5);
        b.put(6, 3);                                                // 256 zeros
        pretree(b, 17, 1, 18, 1);
        for (int i = 0; i < 4; i++) b.put(1, 1).put(31, 5);
        b.put(1, 1).put(25, 5);                                     // 249 zeros
        b.put(0, 1).put(1, 1).put(1, 1).put(0, 1);                  // 'a' = "0", 'b' = "1"

        LzxDecoder lzx = new LzxDecoder();
        lzx.initWindow(16);
        lzx.resetFrame(0);
        assertTrue(lzx.decompressFrame(0, b.bytes(), 4));
        assertEquals("abba", new String(lzx.getOutput()));
    }

    @Test
    public void translatesE8CallsOfAnUncompressedBlock() {
        // E8 translation on, file size 1000000; uncompressed block of 16 bytes; R0..R2 = 1
        Bits b = new Bits().put(1, 1).put(1000000, 32).put(3, 3).put(16, 24);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The header's 1 + 32 + 3 + 24 = 60 bits pad to four 16-bit words, 8 bytes. The 12 bytes
        // after them set R0..R2 to 1 as little-endian ints, and the 16 raw bytes follow.
        in.write(b.bytes(), 0, 8);
        in.write(new byte[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0}, 0, 12);
        // the E8 at position 2 carries the absolute target 100, the relative 98
        byte[] raw = {'a', 'b', (byte) 0xe8, 100, 0, 0, 0, 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k'};
        in.write(raw, 0, raw.length);

        LzxDecoder lzx = new LzxDecoder();
        lzx.initWindow(16);
        lzx.resetFrame(0);
        assertTrue(lzx.decompressFrame(0, in.toByteArray(), 16));
        // The output differs from the stored bytes only in the operand after the E8.
        raw[3] = 98;
        assertArrayEquals(raw, lzx.getOutput());
    }
}
