package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

import com.android.internal.util.Predicate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

/**
 *
 *    缓存工具类  包括 判断位图 清理位图 生成key和字符串md5加密操作
 *
 */
public final class CacheUtils {

    static char hexDigits[] = {};

    public CacheUtils() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     *   isBitmapEmpty空Bitmap 判断位图是否为空
     * @param bmp
     * @return bitmap == null || bitmap.isRecycled(); true-->bitmap为空
     */
    public static boolean isBitmapEmpty(Bitmap bmp) {
        return (bmp == null || bmp.isRecycled());
    }

    /**
     *  构造key  byte cachekey
     * @param url
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    public static final String buildCacheKey(String url, int maxWidth, int maxHeight) {
        return url + maxWidth + maxHeight;
    }
    /***
     *  清理位图
     * @param bmp
     */
    public static void recycleBitmap(Bitmap bmp) {
        if (isBitmapEmpty(bmp)) {
            return;
        }
        bmp.recycle();
    }

    /***
     * Reads count bytes from is.
     *
     * @param is the input stream to read from
     * @param cnt the number of bytes to read
     *
     * @return a byte[] containing the contents of the file
     *
     * @throws IOException if there's a read error,
     *         or the file end is reached before cnt bytes were read
     */

    public static byte[] readFully(InputStream is, int cnt)
            throws IOException {
        byte[] buf = new byte[cnt];
        int pos = 0;

        while (pos < cnt) {
            int bytesRead = is.read(buf, pos, cnt - pos);
            if (bytesRead == -1) {
                break;
            }

            pos += bytesRead;
        }

        if (pos != cnt) {
            throw new IOException("Expected " + cnt + " bytes, read " + pos + " bytes");
        }

        return buf;
    }


    /***
     *    得到原始字符串的md5 key
     * @param str
     * @return
     */
    public static final String md5(final String str) {
        if (str == null) { return "123456789"; }
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(str.getBytes());
            return bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
        }

        return "";
    }

    /**
     *   用byte进行格式化
     * @param b
     * @return
     */
    private static String bytesToHexLegacy(byte[] b) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            stringBuffer.append(String.format("", b[i]));
        }
        return stringBuffer.toString();
    }

    /**
     *   将16字节摘要转换为32位十六进制字符串
     * @param bytes
     * @return
     */
    private static String bytesToHex(byte[] bytes) {

        // index for hex string.
        int index = 0;

        // int array used to get the mapping hex char value.
        char[] strHexArray = new char[32];

        // looping through the 16 bytes array data.
        for (int i = 0; i < 16; i++) {
            // get current byte value.
            byte currentByteValue = bytes[i];

            // set the high bit char value.
            strHexArray[index++] = hexDigits[currentByteValue >>> 4 & 0x00000000f];

            // set the low bit char value.
            strHexArray[index++] = hexDigits[currentByteValue & 0x00000000f];
        }

        // construct the string and return.
        return new String(strHexArray);

    }

    public static boolean isEmptyString(String str) {
        return (str==null || str.equals(""));
    }





    public static final byte[] gunzip(byte[] gzipData) {

        byte[] returnData = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(gzipData);
            GZIPInputStream gis = new GZIPInputStream(bais);
            byte[] tempBuffer = new byte[1024];

            ByteArrayOutputStream fos_un = new ByteArrayOutputStream();

            int count;
            while ((count = gis.read(tempBuffer, 0, tempBuffer.length)) != -1) {
                fos_un.write(tempBuffer, 0, count);
            }

            returnData = fos_un.toByteArray();
            fos_un.flush();
            fos_un.close();
            gis.close();
            bais.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnData;
    }

    public static final String hashCodeString(String str) {

        String cacheName = "generateName";

        try {
            cacheName = String.valueOf(str.hashCode());
        } catch (Exception ex) {

        }

        return cacheName;
    }

}
