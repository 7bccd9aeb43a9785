package com.torbedor.iReader.JNI.util;

import java.security.KeyFactory;
import java.security.Signature;

/**
 * Stand-in for the native signer, whose private key lives in the engine library that is not
 * here. It signs nothing and answers null, so Security.hash answers null too.
 */
public class JNISecurity {
    public static byte[] hash(Signature signature, KeyFactory keyFactory, byte[] data) {
        return null;
    }
}
