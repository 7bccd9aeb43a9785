/*
 * Encrypts and decrypts strings and whole files with AES in CBC mode with PKCS5 padding. Every
 * entry point passes its key through createKey, so any non-empty key string becomes exactly 16
 * characters, and those same bytes serve as both the AES key and the IV. String results travel as
 * Base64 through BASE64. The string methods log failures and return null, while encryptFile lets
 * cipher errors propagate to the caller.
 */
package com.torbedor.iReader.tools;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密: 16 字节密钥, CBC, 向量取密钥本身, 结果为 Base64
 */
public class AesUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** 随机的 16 位密钥 */
    public static String generateKey() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    /** seed 为空时随机生成, 否则由 seed 补足或截成 16 位 */
    public static String createKey(String seed) {
        // A null or empty seed gives a new random key on each call, so the result cannot be
        // reproduced; e.g. seed "abc" becomes "abc0000000000000", and a 20-character seed keeps
        // only its first 16.
        if (seed == null || seed.length() == 0) return generateKey();
        StringBuilder sb = new StringBuilder(seed);
        while (sb.length() < 16) sb.append('0');
        return sb.substring(0, 16);
    }

    public static String deriveKey(String seed) {
        return createKey(seed);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // The key is normalized here, so callers may pass seeds of any non-empty length; the same
        // byte array is also passed as the IV, which CBC needs to be 16 bytes.
        byte[] keyBytes = createKey(key).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        return cipher;
    }

    public static String encrypt(String content, String key) {
        try {
            return BASE64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** 用 key 加密文件 srcPath 到 dstPath */
    public static boolean encryptFile(String key, String srcPath, String dstPath) throws Exception {
        byte[] data = FILE.readToByte(srcPath);
        // When FILE.readToByte gives null, the method returns false and dstPath is not written.
        if (data == null) return false;
        return FILE.writeFile(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data), dstPath);
    }

    public static String decrypt(String base64, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(BASE64.decode(base64)), "UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
