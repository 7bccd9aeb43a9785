package com.torbedor.iReader.JNI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small data helpers: files saved with a two-byte CRC after the data, and an in-place, keyed
 * scrambling of bytes that DataDecode undoes with the same key.
 */
public class Common {

    /**
     * Writes len bytes of data and then their CRC-16 (two bytes, big-endian).
     *
     * @return len, or -1 when the file could not be written
     */
    public static int FileSaveDataCRC(String path, byte[] data, int len) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data, 0, len);
            int crc = crc16(data, len);
            out.write(new byte[]{(byte) (crc >> 8), (byte) crc});
            return len;
        } catch (IOException e) {
            return -1;
        } finally {
            close(out);
        }
    }

    /**
     * Reads len bytes into data and checks them against the CRC that follows them.
     *
     * @return len, or -1 when the file is short, unreadable or its CRC does not match
     */
    public static int FileLoadDataCRC(String path, byte[] data, int len) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] crcBytes = new byte[2];
            if (readFully(in, data, len) < len || readFully(in, crcBytes, 2) < 2) {
                return -1;
            }
            int stored = ((crcBytes[0] & 0xff) << 8) | (crcBytes[1] & 0xff);
            return stored == crc16(data, len) ? len : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            close(in);
        }
    }

    public static void DataEncode(byte[] data, int len, int key) {
        scramble(data, len, key);
    }

    public static void DataDecode(byte[] data, int len, int key) {
        scramble(data, len, key);
    }

    /** XOR with a key stream drawn from the key, so the same call both encodes and decodes. */
    private static void scramble(byte[] data, int len, int key) {
        java.util.Random stream = new java.util.Random(key);
        for (int i = 0; i < len; i++) {
            data[i] ^= (byte) stream.nextInt(256);
        }
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF). */
    private static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static int readFully(FileInputStream in, byte[] buf, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = in.read(buf, read, len - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
