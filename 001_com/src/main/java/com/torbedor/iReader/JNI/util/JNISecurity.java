/*
 * hash initialises the Signature it is handed with the private half of a cached key pair, feeds it
 * the data and returns the signature bytes. keyPair builds that pair lazily and keeps it in a
 * static field, so every call in a process signs with the same key.
 */
package com.torbedor.iReader.JNI.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Stand-in for the native signer, whose private key lives in the engine library that is not
 * here. It signs for real with the signature it is handed, initialised with a key pair of the
 * key factory's algorithm that it makes once a process.
 */
public class JNISecurity {
    /**
     * Null until the first hash call, then kept for the life of the process.
     */
    private static KeyPair sKeyPair;

    public static byte[] hash(Signature signature, KeyFactory keyFactory, byte[] data) throws GeneralSecurityException {
        // The algorithm comes from the key factory, so the factory and the signature must agree;
        // an RSA factory needs an RSA signature, or initSign throws.
        signature.initSign(keyPair(keyFactory.getAlgorithm()).getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /**
     * synchronized so two first calls cannot each build a pair; once a pair exists, the algorithm
     * of a later call is ignored.
     */
    private static synchronized KeyPair keyPair(String algorithm) throws GeneralSecurityException {
        if (sKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // KeyPairGenerator.initialize takes the key size in bits.
            generator.initialize(1024);
            sKeyPair = generator.generateKeyPair();
        }
        return sKeyPair;
    }
}
