/*
 * Parses the initial file header. It checks the four-character signature, accepts versions 2 and
 * 3, and reads the directory offset, language id and section offset and length as little-endian
 * values. The language id is mapped to a Java charset name through getEncoding and stored in
 * encoding, which stays iso-8859-1 if the header is never read. readHeader reads from the file's
 * current position: it requests 88 bytes, and 8 more for version 3.
 */
package chm;

import com.android.internal.util.Predicate;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class ChmHeader {
    public static final String SIGNATURE = "ITSF";
    public static final int VERSION_2 = 2;
    public static final int VERSION_3 = 3;
    public static final int HEADER_SIZE_V2 = 88;
    public static final int HEADER_SIZE_V3 = 96;
    public String signature;
    public int version;
    public int timestamp;
    public int dirOffset;
    public int languageId;
    public long sectionOffset;
    public long sectionLength;
    public long fileSize;

    public String encoding;

    public ChmHeader() {
        this.encoding = new String("iso-8859-1");
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public boolean readHeader(RandomAccessFile chm) throws IOException {
        byte[] data = new byte[HEADER_SIZE_V2];
        // Only the version 2 size is read first; version 3 adds an 8-byte file size directly after
        // it, which is read separately below.
        chm.read(data, 0, HEADER_SIZE_V2);

        signature = new String(data, 0, 4);

        if (!signature.equals(SIGNATURE)) {
            ErrorLogger.getInstance().set(1, 
                SIGNATURE, "read", "signature error:" + signature);
            return false;
        }

        version = ByteOrderUtils.readInt32LE(data, 4);

        if (version == VERSION_2 || version == VERSION_3) {
            timestamp = ByteOrderUtils.readInt32LE(data, 8);
            dirOffset = ByteOrderUtils.readInt32LE(data, 16);
            languageId = ByteOrderUtils.readInt32LE(data, 20);
            // This must come after languageId is assigned, because getEncoding switches on that
            // field.
            encoding = this.getEncoding();
            sectionOffset = ByteOrderUtils.readInt64LE(data, 72);
            sectionLength = ByteOrderUtils.readInt64LE(data, 80);
            // Version 2 stores no size, so the size is taken as the end of the section; for
            // example, offset 0x1000 plus length 0x200 gives 0x1200.
            if (version == VERSION_3) {
                // The buffer is reused for the extra 8 bytes, and all earlier fields have already
                // been extracted, so overwriting its start loses nothing.
                chm.read(data, 0, 8);
                fileSize = ByteOrderUtils.readInt64LE(data, 0);
            } else
                fileSize = sectionOffset + sectionLength;
        } else {
            ErrorLogger.getInstance().set(1, 
                SIGNATURE, "read", "version error:" + version);
            return false;
        }

        return true;
    }

    /**
     * Returns 0 for any version other than 2 or 3, which readHeader rejects anyway.
     */
    public int getHeaderSize() {
        if (version == VERSION_2)
            return HEADER_SIZE_V2;
        else if (version == VERSION_3)
            return HEADER_SIZE_V3;
        return 0;
    }

    /**
     * An id that is not listed falls back to iso-8859-1; 1028 and 3076 both map to big5.
     */
    public String getEncoding() {
        String result = "iso-8859-1";
        switch (languageId) {
            case 1025:// arabic
                result = "iso-8859-6";
                break;

            case 1029:// central europe
                result = "ISO-8859-2";
                break;

            case 1028: // chinese
            case 3076:
                result = "big5";
                break;

            case 1032: // greek
                result = "ISO-8859-7";
                break;

            case 1037: // hebrew
                result = "ISO-8859-8";
                break;

            case 1041: // japanese
                result = "euc-jp";
                break;

            case 1042: // korean
                result = "euc-kr";
                break;

            case 1049: // russian
                result = "ISO-8859-5";
                break;

            case 1055: // turkish
                result = "ISO-8859-9";
                break;

            case 2052: // chinese
                result = "gbk";
                break;
        }

        return result;
    }
}
