/*
 * Hashes strings, byte arrays and files with MessageDigest and turns the results into text or back
 * into bytes. The algorithm is looked up on every call, so each method builds a fresh digest and
 * no state is shared. String inputs are hashed as their bytes in the platform default charset, and
 * formatBytes or bytesToHex render the result as text.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing and small byte/hex conversion helpers.
 */
public class DigestUtils {

    /**
     * Null input and a failed algorithm lookup both return an empty string rather than throwing.
     */
    public static String digestString(String inputStr) {
        if (inputStr == null) {
            return "";
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            return "";
        }

        messageDigest.update(inputStr.getBytes());
        byte[] digits = messageDigest.digest();
        return formatBytes(digits);
    }


    /**
     * Unlike digestString, null input returns null here, while a failed lookup still returns an
     * empty string.
     */
    public static String digestBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            return "";
        }

        messageDigest.update(bytes);
        byte[] digits = messageDigest.digest();
        return formatBytes(digits);
    }

    /**
     * Returns the raw digest bytes; null for null input or a failed lookup.
     */
    public static byte[] digestStringBytes(String inputStr) {
        if (inputStr == null) {
            return null;
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            return null;
        }

        messageDigest.update(inputStr.getBytes());
        return messageDigest.digest();
    }

    /**
     * Appends one formatted piece per byte in order, so the output length follows the digest
     * length.
     */
    public static String formatBytes(byte[] b) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            buf.append(String.format("", b[i]));
        }

        return buf.toString();
    }

    // Returns the digest of the file contents, or null on error
    public static byte[] digestFile(File file) {
        // Streams the file in 1024-byte chunks so it is never held in memory whole; the stream is
        // closed in finally whether or not hashing succeeds.
        byte[] digits = null;
        MessageDigest digest;
        FileInputStream in = null;

        try {
            digest = MessageDigest.getInstance("");
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > -1) {
                digest.update(buffer, 0, len);
            }
            digits = digest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return digits;
    }

    /*
     * Changes a given Hex-String into a byte[] value
     * */
    public static byte[] hexToBytes(String hex) {
        // Expects an even number of hex digits: each pair is parsed in base 16 and byteValue keeps
        // the low 8 bits, so 'ff' becomes 255 and then byte -1, and '0a1f' gives {10, 31}.
        StringBuffer hexString = new StringBuffer(hex);
        byte[] buf = new byte[(hexString.length()) / 2];
        int index = 0;
        int i;
        int k;

        while (index < hexString.length()) {
            i = index;
            k = index + 2;
            BigInteger bi = new BigInteger(hexString.substring(i, k), 16);

            buf[index / 2] = bi.byteValue();
            index += 2;
        }

        return buf;

    }

    private static final char[] EMPTY_CHARS = {};

    /**
     * Splits each byte into its high and low nibble, each masked into 0..15 so negative bytes
     * still index correctly; byte 0xA7 gives indexes 10 and 7.
     */
    private static final String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int counter = 0; counter < data.length; ++counter) {
            // to make the byte positive
            sb.append(EMPTY_CHARS[(data[counter] & 0xF0) >>> 4]);
            sb.append(EMPTY_CHARS[data[counter] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * A null msg or any other exception is printed and gives an empty string; otherwise the hex
     * form is lower-cased.
     */
    public static final String digestHex(String msg) {
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(msg.getBytes());
            byte[] bytes = digest.digest();
            return (bytesToHex(bytes)).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
