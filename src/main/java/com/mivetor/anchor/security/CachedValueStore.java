package com.mivetor.anchor.security;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.security.models.EncryptedPayload;
import com.mivetor.anchor.security.models.SecretKeyPair;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.SecurityUtils;
import unnamed.SecureStore;

/**
 * A secure store using a user provided password and the Application Preferences
 */
class CachedValueStore {
    // Logging
    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    // Application level info
    private Context context;

    // Secure Store
    private SecureStore store;

    // Cached value
    private String cachedValue = null;

    /**
     * CachedValueStore constructor
     *
     * @param context Android app context
     * @param store   A custom secure store
     */
    public CachedValueStore(Context context, SecureStore store) {
        this.context = context;
        this.store = store;
    }

    /**
     * Stores the provided secret string (using the secure store provided) and returns
     * the result of the operation. The secret string is also retained in memory.
     *
     * @param secret     The secret string
     * @param passphrase The pass phrase to unlock the secret at a later time
     * @return True if the secret was stored successfully
     */
    public boolean saveValue(String secret, String passphrase) {
        // Keys come from the passphrase plus the device hash. loadWithPassphrase needs the same
        // passphrase on the same device. A derivation or encryption failure throws before anything
        // stored is cleared.
        try {
            // Setup a new key pair using the passphrase and a device hash
            SecretKeyPair keyPair = CryptoUtils.deriveKeys(passphrase,
                    SecurityUtils.toUtf8Bytes(SecurityUtils.deviceHash(context)));
            // Encrypt the secret string
            EncryptedPayload encrypted = CryptoUtils.encryptString(secret, keyPair);
            // Clear any stored secrets
            if (isStored())
                clearStored();

            // Retain the secret string
            cachedValue = secret;
            // cachedValue is set after clearStored, which nulls it. The secret therefore stays
            // cached even when the save below fails.
            if (encrypted != null && store.saveAquariusToken(encrypted.toString())) {
                return true;
            } else
                return false;
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            // Derivation or encryption failed, so the cache and the stored token are unchanged.
            if (e != null) Crashlytics.logException(e);
        }

        return false;
    }

    /**
     * Loads the associated secret using the pass phrase provided. The secret string is retained
     * in memory.
     *
     * @param passphrase The pass phrase used to derive the key material needed to decrypt the
     *                   previously stored secret
     * @return True if the secret was loaded successfully
     */
    public boolean loadWithPassphrase(String passphrase) {
        // A null or empty passphrase returns false without touching the stored token.
        if (passphrase != null && !passphrase.equals("")) {
            try {
                // Setup a new key pair using the passphrase and a device hash
                SecretKeyPair keyPair = CryptoUtils.deriveKeys(passphrase,
                        SecurityUtils.toUtf8Bytes(SecurityUtils.deviceHash(context)));
                // Retrieve encrypted secret string
                EncryptedPayload unwrapped = new EncryptedPayload(store.getAquariusToken());
                // Retain the decrypted secret string
                cachedValue = CryptoUtils.decryptToString(unwrapped, keyPair);
                // Success means only that decryption did not throw. The cache now holds the
                // decrypted string.
                return true;
            } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e) {
                if (e != null) Crashlytics.logException(e);
            }

            // Clear any stored secrets if caught exception due to incorrectly entered passphrase
            if (isStored()) {
                // Any decode or decrypt failure deletes the stored token and nulls the cache, so
                // the secret cannot be retried.
                clearStored();
            }
        }

        return false;
    }

    /**
     * Returns the cached secret string.
     *
     * @return The secret string
     */
    public String getCachedValue() {
        return cachedValue;
    }

    /**
     * Returns whether there is a cached secret string.
     *
     * @return True if there is a cached secret string
     */
    public boolean hasCachedValue() {
        // An empty string counts as no cached value.
        return !(cachedValue == null || cachedValue.equals(""));
    }

    /**
     * Returns whether there is a stored secret string.
     *
     * @return True if there is a stored secret string
     */
    public boolean isStored() {
        return store.hasAquariusToken();
    }

    /**
     * Clears the retained secret string as well as any stored secrets if one is stored.
     *
     * @return True if there was a stored secret that was cleared and the cached value
     * has been nulled, false if no secret was stored or if there was a problem clearing
     * the stored secret. The cached value will still be null after calling this function
     * even if there was no stored secret to clear.
     */
    public boolean clearStored() {
        cachedValue = null;
        // The cache is nulled even if clearToken fails.
        return store.clearAquariusToken();
    }

    /**
     * Frees used resources and sets custom secure store and cached value to null.
     * This object is not reusable.
     */
    public void release() {
        cachedValue = null;
        // After release, methods that use store throw NullPointerException. getCachedValue and
        // hasCachedValue still work and report nothing cached.
        store = null;
    }
}
