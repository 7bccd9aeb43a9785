/*
 * Parses the fixed 84-byte directory header that starts with a four-character signature and a
 * version, filling the public fields from little-endian 32-bit values. readHeader reads from the
 * file's current position, so the caller must first position the file at this header. A failed
 * signature or version check is logged through ErrorLogger and returns false, leaving the later
 * fields unset.
 */
package chm;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ChmDirHeader {
    public static final String SIGNATURE = "ITSP";
    public static final int VERSION = 1;
    public static final int HEADER_SIZE = 84;
    public String signature;
    public int version;
    public int dataSize;
    public int blockLength;
    public int indexDepth;
    public int rootIndex;
    public int firstPmglBlock;
    public int lastPmglBlock;
    public int reservedBlock;
    public int numBlocks;
    public int languageId;

    public ChmDirHeader() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public boolean readHeader(RandomAccessFile chm) throws IOException {
        byte[] data = new byte[HEADER_SIZE];
        chm.read(data, 0, HEADER_SIZE);

        signature = new String(data, 0, 4);

        if (!signature.equals(SIGNATURE)) {
            ErrorLogger.getInstance().set(1, 
                SIGNATURE, "read", "signature error:" + signature);
            return false;
        }

        // The version is checked only after the signature matches, so a file that fails both
        // reports the signature error.
        version = ByteOrderUtils.readInt32LE(data, 4);
        if (version != VERSION) {
            ErrorLogger.getInstance().set(1, 
                SIGNATURE, "read", "version error:" + version);
            return false;
        }

        // Offsets 12 and 20 are skipped. Each field is four bytes, least significant byte first,
        // so bytes 04 00 00 00 at offset 44 give numBlocks 4.
        dataSize = ByteOrderUtils.readInt32LE(data, 8);
        blockLength = ByteOrderUtils.readInt32LE(data, 16);
        indexDepth = ByteOrderUtils.readInt32LE(data, 24);
        rootIndex = ByteOrderUtils.readInt32LE(data, 28);
        firstPmglBlock = ByteOrderUtils.readInt32LE(data, 32);
        lastPmglBlock = ByteOrderUtils.readInt32LE(data, 36);
        reservedBlock = ByteOrderUtils.readInt32LE(data, 40);
        numBlocks = ByteOrderUtils.readInt32LE(data, 44);
        languageId = ByteOrderUtils.readInt32LE(data, 48);
        return true;
    }
}
