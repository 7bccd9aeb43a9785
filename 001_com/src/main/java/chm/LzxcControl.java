/*
 * Parses the 28-byte LZXC control data, from a file position or a byte array, into public fields.
 * It checks the signature and the sizes, then derives resetBlocks from them. readHeader only reads
 * the bytes and hands them to parseHeader. getWindowBits turns windowSize into a bit count.
 */
package chm;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LzxcControl {
    public static final String SIGNATURE = "LZXC";
    public static final int HEADER_SIZE = 24;
    public static final int VERSION_SIZE = 28;

    public int length;
    public String signature;
    public  int version;
    public  int resetInterval;
    public  int windowSize;
    public int cacheSize;
    public int headerLengthCopy;
    public int resetBlocks;

    public LzxcControl() {
        length = 0;
        signature = new String("");
        version = 0;
        resetInterval = 0;
        windowSize = 0;
        cacheSize = 0;
        headerLengthCopy = 0;
        resetBlocks = 0;

        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Reads VERSION_SIZE bytes from the current file position; the byte count returned by read is
     * not checked. An IOException is recorded in ErrorLogger and gives false.
     */
    public boolean readHeader(RandomAccessFile randomAccessFile) {
        byte[] readBytes = new byte[VERSION_SIZE];

        try {
            randomAccessFile.read(readBytes, 0, VERSION_SIZE);
        } catch (IOException e) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCControl", "read", e.getLocalizedMessage());
            return false;
        }

        return parseHeader(readBytes);
    }

    /**
     * The fields are little-endian 32-bit values: length at 0, signature at 4, version at 8, reset
     * interval at 12, window size at 16 and cache size at 20. At least 24 bytes are needed.
     */
    public boolean parseHeader(byte[] readBytes) {
        // read a data in little endian
        length = ByteOrderUtils.readInt32LE(readBytes, 0);

        signature = new String(readBytes, 4, 4);
        if (!signature.equals(SIGNATURE)) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCControl", "read", "signature error:"+signature);
            return false;
        }

        // read a data in little endian
        version = ByteOrderUtils.readInt32LE(readBytes, 8);
        resetInterval = ByteOrderUtils.readInt32LE(readBytes, 12);
        windowSize = ByteOrderUtils.readInt32LE(readBytes, 16);
        cacheSize = ByteOrderUtils.readInt32LE(readBytes, 20);

        if(length >= VERSION_SIZE) {
            // read a data in little endian
            headerLengthCopy = ByteOrderUtils.readInt32LE(readBytes, 0);
        } else {
            headerLengthCopy = 0;
        }

        // version 2 stores sizes in 32 KB units
        if (version == 2) {
            windowSize *= 32768;
            resetInterval *= 32768;
        }

        // Both sizes must be nonzero. A window of 1 is refused because windowSize / 2 would be 0
        // and the modulo below would divide by zero. A reset interval that is not a multiple of
        // half the window is only logged.
        if (resetInterval == 0 || windowSize == 0) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCControl", "read", "resetInterval or windowSize is 0:" + resetInterval + "," + windowSize);
            return false;
        }else if (windowSize == 1) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCControl", "read", "windowSize is 1");
            return false;
        }else if (resetInterval % (windowSize / 2) != 0){
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXCControl", "read","resetInterval%(windowSize/2) is not 0");
        }

        // (# window size to reset) * (block size) = offset reset block (or Reset Interval)
        resetBlocks = (resetInterval / (windowSize / 2)) * cacheSize;
        return true;
    }

    /**
     * Returns the index of the lowest set bit, which is log2 for a power of two: 65536 gives 16.
     * For 0 the mask shifts out after 32 steps and 0 is returned.
     */
    public int getWindowBits() {
        int size = windowSize;
        int bitPosition = 1;
        int mask = 1;
        while(true) {
            if(mask == 0)
                break;
            if((size & mask) != 0)
                break;

            mask = mask << 1;
            bitPosition += 1;
        }

        if(mask == 0)
            return 0;

        return bitPosition-1;
    }
}
