/*
 * Performs RSA operations that need only a public key, parsing the Base64 X.509 string again on
 * every call. Each method catches any failure, logs it and returns null or false. As a result, a
 * bad key, bad padding and bad encoding all look the same to callers.
 */
package com.torbedor.iReader.tools;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥运算: 加密, 解出对方用私钥加密的密钥, 验签. 公钥为 Base64 的 X.509 串
 */
public class RsaUtil {

    /**
     * Package-private and shared with RsaUtil2. A malformed string throws, and the caller handles
     * it.
     */
    static PublicKey publicKey(String keyBase64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BASE64.decode(keyBase64)));
    }

    /** 用公钥加密, 结果为 Base64 */
    public static String encrypt(String content, String publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
            // PKCS#1 v1.5 padding limits the UTF-8 plaintext to the key size in bytes minus 11,
            // e.g. 117 bytes for a 1024-bit key. Longer content makes doFinal throw, and the
            // method returns null.
            return BASE64.encode(cipher.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** 用公钥解出密钥文本 */
    public static String decryptKey(byte[] raw, String publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey(publicKey));
            return new String(cipher.doFinal(raw), "UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** 验证 Base64 的 SHA1withRSA 签名 */
    public static boolean verify(String data, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey(publicKey));
            signature.update(data.getBytes("UTF-8"));
            return signature.verify(BASE64.decode(sign));
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }
}
