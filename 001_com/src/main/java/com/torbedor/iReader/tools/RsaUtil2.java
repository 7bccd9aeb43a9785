/*
 * Complements RsaUtil with byte-level public-key decryption, a Base64 text variant, a catching
 * wrapper and PKCS#8 private-key signing. It reuses RsaUtil.publicKey for key parsing and
 * RsaUtil.encrypt for encryption. Both decryptByPublicKey overloads throw, while
 * decryptStringByPublicKey and sign log failures and return null.
 */
package com.torbedor.iReader.tools;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA: 用公钥解开对方私钥加密的数据, 公钥加密, 私钥 (PKCS#8, Base64) 签名
 */
public class RsaUtil2 {

    public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypting with the public key recovers data that the key holder encrypted with the
        // matching private key under PKCS#1 padding.
        cipher.init(Cipher.DECRYPT_MODE, RsaUtil.publicKey(publicKey));
        return cipher.doFinal(data);
    }

    /** Base64 密文用公钥解成文本 */
    public static String decryptByPublicKey(String base64, String publicKey) throws Exception {
        return new String(decryptByPublicKey(BASE64.decode(base64), publicKey), "UTF-8");
    }

    public static String decryptStringByPublicKey(String base64, String publicKey) {
        try {
            return decryptByPublicKey(base64, publicKey);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static String encrypt(String content, String publicKey) {
        return RsaUtil.encrypt(content, publicKey);
    }

    /** SHA1withRSA 签名, 结果为 Base64; 密钥不是私钥时为 null */
    public static String sign(String content, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(BASE64.decode(privateKey)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            // Content is signed as UTF-8 bytes, the same encoding RsaUtil.verify uses, so a
            // signature made here checks out there with the matching public key.
            signature.update(content.getBytes("UTF-8"));
            return BASE64.encode(signature.sign());
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
