/*
 * Computes MD5 digests of strings, byte arrays, files and streams, and converts between digest
 * bytes and lowercase hex text. Strings are hashed as their UTF-8 bytes. Failures are logged and
 * become an empty string or null instead of an exception.
 */
package com.torbedor.iReader.tools;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 摘要, 结果为小写十六进制
 */
public class MD5 {

    public static String getMD5(String s) {
        // Null hashes to an empty string rather than to a digest.
        if (s == null) return "";
        try {
            return getMD5(s.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMD5(byte[] data) {
        try {
            return getString(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public static String md5(String s) {
        return getMD5(s);
    }

    /** 文件的 MD5 字节 */
    public static byte[] md5(java.io.File file) {
        InputStream in = null;
        try {
            in = new java.io.FileInputStream(file);
            // The stream digest comes back as hex and is turned back into 16 bytes. An empty hex
            // string from a failed read gives an empty array.
            return getByte(fileMD5(in));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(in);
        }
    }

    /** 流的 MD5, 不关闭流 */
    public static String fileMD5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            // Hashes in 8 KB chunks, so a large file is never held in memory whole.
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            return getString(digest.digest());
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    /** 字节转十六进制 */
    public static String getString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte becomes two hex digits, high nibble first. Masking with 0xf after the
            // shift keeps negative bytes correct, so -1 gives ff.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** 十六进制转字节 */
    public static byte[] getByte(String hex) {
        if (hex == null) return null;
        // Each pair of hex characters becomes one byte, so 0aff gives {10, -1}. An odd final
        // character is dropped.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
