/*
 * Parses an LZXC reset table: a 40-byte little-endian header whose version must be 2, followed by
 * 64-bit entries stored in resetTable. The entry count comes from the number of bytes read, not
 * from entryCount, so the caller chooses how many entries are taken through headersize.
 */
package chm;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxcResetTable {
    public static final int HEADER_SIZE = 40;

    public int version;
    public int entryCount;
    public int entrySize;
    public int tableOffset;
    public long uncompressedLength;
    public long compressedLength;
    public long resetIntervalBytes;
    public long[] resetTable;

    public LzxcResetTable() {
        version = 0;
        entryCount = 0;
        entrySize = 0;
        tableOffset = 0;
        uncompressedLength = 0;
        compressedLength = 0;
        resetIntervalBytes = 0;
        resetTable = null;
        
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Reads headersize bytes, at least 40, from the current file position; 56 bytes give the
     * header plus 2 entries. An IOException is logged and gives false.
     */
    public boolean readResetTable(RandomAccessFile randomAccessFile, int headersize) {
        if(headersize < HEADER_SIZE) {
            headersize = HEADER_SIZE;
        }

        byte[] readBytes = new byte[headersize];

        try {
            randomAccessFile.read(readBytes, 0, headersize);
        } catch (IOException e) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCResetTable", "read", e.getLocalizedMessage());
            return false;
        }

        return parseResetTable(readBytes);
    }

    /**
     * The header offsets are version at 0, entry count at 4, entry size at 8 and table offset at
     * 12. They are followed by the 64-bit uncompressed length at 16, compressed length at 24 and
     * reset interval at 32.
     */
    public boolean parseResetTable(byte[] readBytes) {
        int index = 0;

        // read a data in little endian
        version = ByteOrderUtils.readInt32LE(readBytes, 0);
        if (version != 2) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCResetTable", "read", "version error:"+version);
            return false;
        }

        // read a data in little endian
        entryCount = ByteOrderUtils.readInt32LE(readBytes, 4);
        entrySize = ByteOrderUtils.readInt32LE(readBytes, 8);
        tableOffset = ByteOrderUtils.readInt32LE(readBytes, 12);
        uncompressedLength = ByteOrderUtils.readInt64LE(readBytes, 16);
        compressedLength = ByteOrderUtils.readInt64LE(readBytes, 24);
        resetIntervalBytes = ByteOrderUtils.readInt64LE(readBytes, 32);

        // get size of Reset Table entry
        int tableEntriesCount = (readBytes.length - HEADER_SIZE) / 8;
        resetTable = new long[tableEntriesCount];
        for (int i = 40; index < tableEntriesCount; i = i + 8) {
            // read a data in little endian
            long aLong = ByteOrderUtils.readInt64LE(readBytes, i);
            resetTable[index++] = aLong;
        }
        return true;
    }
}
