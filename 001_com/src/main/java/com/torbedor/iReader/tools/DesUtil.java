/*
 * Turns Base64 ciphertext into text by decoding it, decrypting it with Util.desDecrypt under the
 * given key and reading the bytes as UTF-8. Any failure yields null.
 */
package com.torbedor.iReader.tools;

/**
 * DES 解密 Base64 的密文
 */
public class DesUtil {

    public static String decrypt(String base64, String key) {
        try {
            byte[] data = Util.desDecrypt(BASE64.decode(base64), key);
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
