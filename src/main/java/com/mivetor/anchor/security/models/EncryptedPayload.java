package com.mivetor.anchor.security.models;

import android.util.Base64;

/**
 * The output of CryptoUtils.encrypt: ciphertext, the IV used and the MAC over IV + ciphertext.
 * toString() gives the stored text form "iv:mac:ciphertext" (each part Base64 without line
 * breaks), and the String constructor parses that form back.
 */
public class EncryptedPayload {
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    private final byte[] ciphertext;
    private final byte[] iv;
    private final byte[] mac;

    public EncryptedPayload(byte[] ciphertext, byte[] iv, byte[] mac) {
        this.ciphertext = ciphertext.clone();
        this.iv = iv.clone();
        this.mac = mac.clone();
    }

    /**
     * Parses the text made by toString().
     *
     * @throws IllegalArgumentException if the text is null, has not exactly three parts or a part
     *                                  is not Base64
     */
    public EncryptedPayload(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No encrypted payload");
        }
        String[] parts = text.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
        }
        // Base64.decode throws IllegalArgumentException on bad input.
        this.iv = Base64.decode(parts[0], BASE64_FLAGS);
        this.mac = Base64.decode(parts[1], BASE64_FLAGS);
        this.ciphertext = Base64.decode(parts[2], BASE64_FLAGS);
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getMac() {
        return mac;
    }

    /**
     * Returns a followed by b in a new array.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    @Override
    public String toString() {
        return Base64.encodeToString(iv, BASE64_FLAGS) + ":"
                + Base64.encodeToString(mac, BASE64_FLAGS) + ":"
                + Base64.encodeToString(ciphertext, BASE64_FLAGS);
    }
}
