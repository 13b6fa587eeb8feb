package com.mivetor.anchor.security;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.security.exception.KeyUnwrapFailedException;
import com.mivetor.anchor.security.models.EncryptedPayload;
import com.mivetor.anchor.security.models.SecretKeyPair;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import unnamed.AndroidLogger;
import unnamed.KeyStoreManager;
import unnamed.Logger;
import unnamed.SecureStore;

/**
 * Encrypted String Store using SecureStore
 */
class EncryptedStringStore {
    // Logging
    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    // Application info
    private Context context;

    // Secure Store
    private SecureStore store;

    /**
     * EncryptedStringStore Constructor
     * @param context The activity context
     * @param store A custom secure store
     */
    public EncryptedStringStore(Context context, SecureStore store) {
        // Needed later by KeyStoreManager.createKeyPair.
        this.context = context;
        // May be null. hasStored and discardStored then return false, and storeEncrypted ends with
        // false.
        this.store = store;
    }

    /**
     * Stores the provided secret string (using the secure store provided) and returns
     * the result of the operation.
     * @param passphrase The secret string
     * @return True if the secret was stored successfully
     */
    public boolean storeEncrypted(String passphrase) {
        /**
         * The code below:
         * 1. Generate/Verify store to KeyStore.
         * 2. Encrypt a password string with a key pair stored in the keystore.
         * 3. Store the encrypted password.
         */

        // 1.1 Create a Keystore manager
        KeyStoreManager keyStore = new KeyStoreManager();

        // 1.2 Check if a keypair exists and delete it if it does
        if (keyStore.hasKeyPair()) {
            // Each store starts from a fresh keystore pair. Credentials saved under the old pair
            // are cleared further down.
            keyStore.deleteKeyPair();
        }

        // 1.3 Create a new keypair
        if (keyStore.createKeyPair(context)) {
            // 1.4 Load the keys from the keystore
            if (keyStore.loadKeyPair()) {
                // 2.1 Generate new keys to encrypt the passphrase
                SecretKeyPair keyPair = null;
                try {
                    // Fresh random keys on every call. Only their wrapped forms are persisted.
                    keyPair = CryptoUtils.generateKeys();
                } catch (GeneralSecurityException e) {
                    if (e != null) Crashlytics.logException(e);
                }

                // 2.2 Validate generated keys
                if (keyPair != null) {
                    // 2.3 Generate and get wrapped receipt keys for storage with encrypted password
                    String encryptionKeyWrapped = keyStore.wrapKey(keyPair.getEncryptionKey());
                    // Both wrapped keys are needed to decrypt later. A missing one aborts before
                    // any stored credentials are touched.
                    String macKeyWrapped = keyStore.wrapKey(keyPair.getMacKey());

                    // 2.4 Validate wrapped receipt keys
                    if (encryptionKeyWrapped == null || macKeyWrapped == null) {
                        // Every exit after the pair was created calls reset before returning.
                        keyStore.reset();
                        return false;
                    }

                    // 2.5 Encrypt the password with the key generated
                    EncryptedPayload passwordEncrypted = null;
                    try {
                        passwordEncrypted = CryptoUtils.encryptString(passphrase, keyPair);
                    } catch (UnsupportedEncodingException |
                            GeneralSecurityException e) {
                        // On failure passwordEncrypted stays null. Old credentials are still
                        // discarded below and false is returned.
                        if (e != null) Crashlytics.logException(e);
                    }

                    // 3.1 Clear any stored secure info
                    if (hasStored()) {
                        // Old credentials are cleared before the new save, so a failed save leaves
                        // nothing stored.
                        discardStored();
                    }

                    // 3.2 Store the EncryptedPayload platform string representation, the wrapped key,
                    // the wrapped receipt key, and the wrapped receipt mac pin
                    if (passwordEncrypted != null && store != null &&
                            store.saveCredentials(passwordEncrypted.toString(),
                                    encryptionKeyWrapped, macKeyWrapped)) {
                        // 4.0 Destroy the key pair if stored locally
                        keyStore.reset();
                        // Payload string and both wrapped keys are saved in one call, in the order
                        // encryption key, then mac key.
                        return true;
                    } else {
                        // 4.0 Destroy the key pair if stored locally
                        keyStore.reset();
                        return false;
                    }
                } else {
                    // 3.0 Destroy the key pair if stored locally
                    keyStore.reset();

                    return false;
                }
            } else {
                // 2.0 Destroy the key pair if stored locally
                keyStore.reset();

                return false;
            }
        } else {
            // No keystore pair was created, so there is nothing to reset.
            return false;
        }
    }

    /**
     * Returns the secret string (using the secure store provided to the object constructor).
     * The return string will be empty if the store fails to decrypt. The caller should
     * handle the empty value.
     * @return The secret string
     */
    public String loadDecrypted() {
        // Setup a Keystore manager
        KeyStoreManager keyStore = new KeyStoreManager();

        // Values to unwrap
        SecretKey encryption_key = null;
        // Both keys start null. If either stays null, decryption is skipped and the result is an
        // empty string.
        SecretKey mac_key = null;

        // Check for an account creation
        if (store != null && keyStore.hasKeyPair()) {
            // Load the keystore
            if (keyStore.loadKeyPair()) {
                // Unwrap the passphrase encryption keys
                try {
                    // An unwrap failure also discards the stored credentials, so the secret must
                    // be stored again.
                    encryption_key = keyStore.unwrapKey(store.getCK());
                    // getCK and getIK must match the saveCredentials order: encryption key first,
                    // then mac key.
                    mac_key = keyStore.unwrapKey(store.getIK());
                } catch (KeyUnwrapFailedException e) {
                    // Reset for creating a new password.
                    discardStored();
                }

                // Verify unwrapped keys
                if (encryption_key != null && mac_key != null) {
                    // Generate the keypair from the unwrapped keys
                    SecretKeyPair keyPair = new SecretKeyPair(
                            encryption_key,
                            mac_key);

                    // Retrieve encrypted password
                    EncryptedPayload passwordEncrypted;
                    try {
                        // Any failure reading or parsing the payload resets the keystore and
                        // returns empty.
                        passwordEncrypted = new EncryptedPayload(store.getPassword());
                    } catch (Exception e) {
                        if (e != null) Crashlytics.logException(e);
                        keyStore.reset();
                        return "";
                    }

                    // decrypt the password
                    try {
                        // Only successful decryption returns without reset. Every other path past
                        // loadKeyPair resets it.
                        return CryptoUtils.decryptToString(passwordEncrypted, keyPair);
                    } catch (UnsupportedEncodingException |
                            GeneralSecurityException e) {
                        // A decryption failure falls through to reset and an empty result.
                        if (e != null) Crashlytics.logException(e);
                    }
                }
            }

            // Destroy the key pair if stored locally
            keyStore.reset();
        } else {
            // Reset for creating a new password.
            discardStored();
        }

        // The empty string is the only failure signal. Callers cannot tell a missing secret from a
        // failed decrypt.
        return "";
    }

    /**
     * Returns whether there is a stored secret string.
     * @return True if there is a stored secret string
     */
    public boolean hasStored() {
        return store != null && store.hasCredentials();
    }

    /**
     * Discards the stored secret string (if one is stored).
     * @return True if there was a stored secret and it was discarded, false if no
     * secret is stored or if there was a problem discarding the stored secret.
     */
    public boolean discardStored() {
        // A null store reports false rather than throwing.
        return store != null && store.clearCredentials();
    }

    /**
     * Frees used resources and sets custom secure store to null.
     * This object is not reusable.
     */
    public void release() {
        // After release, hasStored and discardStored return false and storeEncrypted returns
        // false.
        store = null;
    }
}
