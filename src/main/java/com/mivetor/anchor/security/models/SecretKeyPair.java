package com.mivetor.anchor.security.models;

import javax.crypto.SecretKey;

/**
 * The two keys of an encrypt-then-MAC scheme: an AES key for the cipher and an HmacSHA256 key for
 * the MAC over IV and ciphertext (see CryptoUtils).
 */
public class SecretKeyPair {
    private final SecretKey encryptionKey;
    private final SecretKey macKey;

    public SecretKeyPair(SecretKey encryptionKey, SecretKey macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public SecretKey getEncryptionKey() {
        return encryptionKey;
    }

    public SecretKey getMacKey() {
        return macKey;
    }
}
