/*
 * Runs a key exchange through a native handle that the constructor creates and every method
 * reuses. Public keys move between peers as Base64 bytes with NO_WRAP: each side encodes its own
 * key and decodes the peer's key before passing it to the native code. The SSV values and the
 * symmetric key stay as raw bytes, and getSymmetricKey takes the peer's SSV as given.
 */
package com.mivetor.anchor.security;

import android.util.Base64;

public class PostQuantumKeyManager {
    private Object handle;

    public PostQuantumKeyManager() {
        this.handle = PostQuantumKeyManager.SetupPostQuantumKeyExchangeModule();
    }

    public byte[] getInitiatorPublicKey() {
        byte[] publicKey = PostQuantumKeyManager.GetInitiatorPublicKey(handle);
        return android.util.Base64.encode(publicKey, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes the initiator's Base64 key and returns this side's public key encoded the same way.
     */
    public byte[] getResponderPublicKey(byte[] encodedInitiatorKey) {
        byte[] initiatorKey = android.util.Base64.decode(encodedInitiatorKey, android.util.Base64.NO_WRAP);
        byte[] publicKey = PostQuantumKeyManager.GetResponderPublicKey(handle, initiatorKey);
        return android.util.Base64.encode(publicKey, android.util.Base64.NO_WRAP);
    }

    public byte[] getResponderSSV() {
        return PostQuantumKeyManager.GetResponderSSV(handle);
    }

    /**
     * Expects the responder's key in the Base64 form that getResponderPublicKey returns, and
     * decodes it before the native call.
     */
    public byte[] getInitiatorSSV(byte[] encodedResponderKey) {
        byte[] responderKey = android.util.Base64.decode(encodedResponderKey, android.util.Base64.NO_WRAP);
        return PostQuantumKeyManager.GetInitiatorSSV(handle, responderKey);
    }

    public byte[] getSymmetricKey(byte[] peerSSV) {
        return PostQuantumKeyManager.GetSymmetricKey(handle, peerSSV);
    }

    private static native Object SetupPostQuantumKeyExchangeModule();
    private static native byte[] GetInitiatorPublicKey(Object handle);
    private static native byte[] GetResponderPublicKey(Object handle, byte[] initiatorPublicKey);
    private static native byte[] GetResponderSSV(Object handle);
    private static native byte[] GetInitiatorSSV(Object handle, byte[] responderPublicKey);
    private static native byte[] GetSymmetricKey(Object handle, byte[] peerSSV);
}
