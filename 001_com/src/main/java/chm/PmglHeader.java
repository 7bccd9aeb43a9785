/*
 * Reads the four little-endian 32-bit fields of a PMGL header from the current file position. The
 * signature is not read or compared; it is preset in the constructor. The file must therefore
 * already be positioned at the first field, past the four signature bytes.
 */
package chm;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PmglHeader {
    public static final String SIGNATURE = "PMGL";
    public static final int HEADER_SIZE = 20;
    public static final int FIELDS_SIZE = 16;

    public String signature;
    public int headerLength;
    public  int freeSpace;
    public  int previousBlock; // first dir block = -1
    public  int nextBlock; // last dir block = -1

    public  PmglHeader(){
        signature =new String(SIGNATURE);
        headerLength=0;
        freeSpace=0;
        previousBlock=0;
        nextBlock=0;

        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    /**
     * Returns false only on an IOException, which is logged; the byte count returned by read is
     * not checked.
     */
    public boolean readHeader(RandomAccessFile randomAccessFile){
        // read the 16 bytes of header fields
        byte[] bytes = new byte[FIELDS_SIZE];
        try {
            randomAccessFile.read(bytes, 0, FIELDS_SIZE);
            headerLength = ByteOrderUtils.readInt32LE(bytes, 0);
            freeSpace = ByteOrderUtils.readInt32LE(bytes, 4);
            previousBlock = ByteOrderUtils.readInt32LE(bytes, 8);
            nextBlock = ByteOrderUtils.readInt32LE(bytes, 12);
        } catch (IOException e) {
            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "PMGL", "read", e.getLocalizedMessage());
            return  false;
        }

        return true;
    }
}
