package com.mivetor.anchor.security.exception;

/**
 * Thrown by KeyStoreManager.unwrapKey when a wrapped key cannot be unwrapped with the keystore
 * key pair, for example after the pair was replaced.
 */
public class KeyUnwrapFailedException extends Exception {
    public KeyUnwrapFailedException(String message) {
        super(message);
    }
}
