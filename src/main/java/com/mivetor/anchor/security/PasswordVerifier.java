package com.mivetor.anchor.security;

import java.security.GeneralSecurityException;

import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.SecurityUtils;
import unnamed.SecureStore;

/**
 * Password Verifier using SecureStore
 */
class PasswordVerifier {
    // Logging
    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    // Secure Store
    private SecureStore store;

    /**
     * Verifier Constructor
     * @param store A custom secure store
     */
    public PasswordVerifier(SecureStore store) {
        // storePassword and hasPassword dereference store directly. Only matchesStoredPassword
        // checks it for null.
        this.store = store;
    }

    /**
     * Stores the password using the secure store provided and returns
     * the result of the operation. The verifier only stores a hashed
     * version of the password (a hash of the password and a salt).
     * @param password The PIN password
     * @return True if the password was stored successfully
     */
    public boolean storePassword(String password) {
        // Generate a random salt.
        String salt;
        try {
            // A random AES key, Base64-encoded, is a fresh salt on each call. The same password
            // hashes differently every time it is stored.
            salt = SecurityUtils.toBase64(SecurityUtils.generateAesKey())
                    .replace(" ", "")
                    .trim();
        } catch (GeneralSecurityException e) {
            // Salt generation failed
            return false;
        }

        // Hash the password + salt using SHA 512
        String hashedPassword = CryptoUtils.digestWithSalt(
                password, salt, CryptoUtils.DigestAlgorithm.SHA512, CryptoUtils.DigestEncoding.UTF8);

        // Clear any stored pin
        if (hasPassword()) {
            // The existing pin is cleared first, so if savePin then fails no pin remains.
            clearPassword();
        }

        // Whitespace is stripped before storing and again on comparison, so both sides match in
        // the same form.
        if (hashedPassword != null && store.savePin(
                stripWhitespace(hashedPassword), salt)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the hash of the provided password matches the stored hash.
     * @param password The password to check against the stored/hashed password
     * @return True if the password matches the stored password
     */
    public boolean matchesStoredPassword(String password) {
        // Retrieve the stored pin items plus salt
        if (store != null) {
            // Spaces are removed from the salt just as at generation. An empty salt means nothing
            // usable is stored, and the check returns false.
            String salt = store.getSalt().replace(" ", "").trim();
            if (!salt.equals("")) {
                String hashedPassword = CryptoUtils.digestWithSalt(
                        password, salt, CryptoUtils.DigestAlgorithm.SHA512,
                        CryptoUtils.DigestEncoding.UTF8);

                String storedPin = store.getPin();

                // A null hash or null stored pin counts as a mismatch.
                if (hashedPassword != null && storedPin != null &&
                        (stripWhitespace(hashedPassword).equals(
                                stripWhitespace(storedPin)))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns whether there is a stored password.
     * @return True if there is a stored password
     */
    public boolean hasPassword() {
        return store.hasPin();
    }

    /**
     * Clears the stored password (if one is stored).
     * @return The result of clearing the stored password
     */
    public boolean clearPassword() {
        return store.clearPin();
    }

    /**
     * Strips whitespace from the provided string and returns the stripped string
     * @param value The string whose whitespace is to be removed
     * @return The provided string with any whitespace removed
     */
    private String stripWhitespace(String value) {
        // Removes spaces, tabs, CR and LF anywhere in the string, not only at the ends. trim then
        // drops any other leading or trailing control characters.
        value = value.replace(" ", "");
        value = value.replace("\t", "");
        value = value.replace("\r", "");
        value = value.replace("\n", "");
        value = value.trim();
        return value;
    }

    /**
     * Frees used resources and sets custom secure store to null.
     * This object is not reusable.
     */
    public void release() {
        store = null;
    }
}
