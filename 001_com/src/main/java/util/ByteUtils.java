/*
 * Assembles unsigned little-endian values byte by byte, with a bounds-checked and an unchecked
 * entry point.
 */
package util;

/**
 * Reads little-endian unsigned numbers out of byte arrays.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** The number of count bytes at offset, or 0 when they run past length. */
    public static int readValue(byte[] data, int length, int offset, int count) {
        // Out-of-range reads give 0, the same result as a stored zero.
        if (data == null || offset < 0 || offset + count > Math.min(length, data.length)) {
            return 0;
        }
        return readInt(data, offset, count);
    }

    public static int readInt(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            // Walks from the last byte down: bytes {0x34, 0x12} give 0x1234; with count 4 and a
            // top byte of 0x80 or more the int comes out negative.
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    public static Integer readInteger(byte[] data, int offset, int count) {
        return readInt(data, offset, count);
    }
}
