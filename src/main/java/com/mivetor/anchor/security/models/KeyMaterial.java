package com.mivetor.anchor.security.models;

import java.util.Arrays;

/**
 * The MIKEY-SAKKE key material of one user: the native context id, the user's URI, the KMS it was
 * made with and the local keystore bytes. KeyManager hands the object to the native key-exchange
 * library, which reads and fills the fields below by name (ctx, uri, kmsUrl, kmsUri, keystore,
 * keystoreSize), so they keep these names. SecureKeyMaterialStorage stores the same six values.
 */
public class KeyMaterial {
    /**
     * Size of the keystore buffer of new material. KeyManager replaces any material whose
     * keystore is larger than this.
     */
    public static final int KEYSTORE_CAPACITY = 10240;

    private int ctx;
    private String uri;
    private String kmsUrl;
    private String kmsUri;
    private byte[] keystore;
    private int keystoreSize;
    private boolean empty;

    /**
     * New, empty material with a zeroed keystore buffer for the native library to fill.
     */
    public KeyMaterial() {
        this(0, "", "", "", new byte[KEYSTORE_CAPACITY], 0);
        this.empty = true;
    }

    /**
     * Material loaded from storage. It counts as empty only when it holds no keystore bytes.
     */
    public KeyMaterial(int ctx, String uri, String kmsUrl, String kmsUri, byte[] keystore, int keystoreSize) {
        this.ctx = ctx;
        this.uri = uri;
        this.kmsUrl = kmsUrl;
        this.kmsUri = kmsUri;
        this.keystore = keystore;
        this.keystoreSize = keystoreSize;
        this.empty = keystoreSize <= 0;
    }

    public int getCtx() {
        return ctx;
    }

    public String getUri() {
        return uri;
    }

    public String getKmsUrl() {
        return kmsUrl;
    }

    public String getKmsUri() {
        return kmsUri;
    }

    public byte[] getKeystore() {
        return keystore;
    }

    public int getKeystoreSize() {
        return keystoreSize;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setKmsUrl(String kmsUrl) {
        this.kmsUrl = kmsUrl;
    }

    public void setKmsUri(String kmsUri) {
        this.kmsUri = kmsUri;
    }

    /**
     * Marks the material as set up, after the native library has filled it.
     */
    public void setNotEmpty() {
        this.empty = false;
    }

    /**
     * Overwrites the keystore bytes with zeros, so the key no longer lingers in memory once this
     * material is replaced or dropped.
     */
    public void overwriteKeystore() {
        if (keystore != null) {
            Arrays.fill(keystore, (byte) 0);
        }
    }
}
