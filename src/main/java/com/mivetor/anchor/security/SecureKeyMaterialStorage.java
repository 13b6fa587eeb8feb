package com.mivetor.anchor.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.security.models.EncryptedPayload;
import com.mivetor.anchor.security.models.KeyMaterial;
import com.mivetor.anchor.security.models.SecretKeyPair;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.SecurityUtils;

/**
 * Stores a KeyMaterial object securely using the Application level Preferences
 *
 */
class SecureKeyMaterialStorage {
    private final Logger logger = new AndroidLogger();
    private final String tag = getClass().getSimpleName();
    /**
     * Null when key derivation threw or after release. Save and load then return false or null
     * instead of throwing.
     */
    private SecretKeyPair keyPair = null;
    /**
     * One preferences file per user name ("secureKeyMaterialFile_" + user), so several accounts
     * can coexist.
     */
    private SharedPreferences preferences = null;

    /**
     * Constructor, creates a key pair for storage
     *
     * @param context  The android application context
     * @param user     The associated user name for this store. This allows more than one key material
     *                 file to be stored.
     * @param password The SecureKeyMaterialStorage object user password used to derive encryption and mac keys
     */
    public SecureKeyMaterialStorage(Context context, String user, String password)
    {
        // Generate the keys used to encrypt/decrypt the preferences values
        try
        {
            // Keys depend on both the password and this device's hash. Reading values back needs
            // the same password and device hash. A GeneralSecurityException leaves keyPair null.
            keyPair = CryptoUtils.deriveKeys(
                    password,
                    SecurityUtils.toUtf8Bytes(SecurityUtils.deviceHash(context)));
        }
        catch (GeneralSecurityException ignored)
        {
            // Handle with null check later
        }

        // Setup the stored preferences
        preferences = context.getSharedPreferences(
                "secureKeyMaterialFile_" + user,
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the provided KeyMaterial object to the Application Preferences
     * using the keypair stored during construction of this object.
     *
     * @param keyMaterial The key material object to store
     * @return True if the key material was stored successfully
     */
    public boolean saveKeyMaterial(KeyMaterial keyMaterial)
    {
        // Without derived keys nothing is written and false is returned. Each field is encrypted
        // separately, and the two ints go through intToBytes. loadKeyMaterial must read them back
        // with bytesToInt.
        if (keyPair != null)
        {
            // Encrypt each setting individually
            try
            {
                // Encrypt ctx
                EncryptedPayload ctx = CryptoUtils.encrypt(
                        SecurityUtils.intToBytes(keyMaterial.getCtx()), keyPair);

                // Encrypt uri
                EncryptedPayload uri = CryptoUtils.encryptString(keyMaterial.getUri(), keyPair);

                // Encrypt KMS url
                EncryptedPayload kmsUrl = CryptoUtils.encryptString(keyMaterial.getKmsUrl(), keyPair);

                // Encrypted KMS uri
                EncryptedPayload kmsUri = CryptoUtils.encryptString(keyMaterial.getKmsUri(), keyPair);

                // Encrypt local keystore
                EncryptedPayload encryptedKeystore = CryptoUtils.encrypt(keyMaterial.getKeystore(), keyPair);

                // Encrypt keystore size
                EncryptedPayload encryptedKeystoreSize = CryptoUtils.encrypt(
                        SecurityUtils.intToBytes(keyMaterial.getKeystoreSize()), keyPair);

                // Save values
                preferences.edit()
                        .putString("ctx", ctx.toString())
                        .putString("uri", uri.toString())
                        .putString("kmsUrl", kmsUrl.toString())
                        .putString("kmsUri", kmsUri.toString())
                        .putString("keystore", encryptedKeystore.toString())
                        .putString("keystoreSize", encryptedKeystoreSize.toString())
                        .apply();

                // apply() commits to the in-memory preferences and writes to disk asynchronously.
                // True does not mean the disk write has finished.
                return true;
            }
            catch (GeneralSecurityException | UnsupportedEncodingException ignored)
            {
                // Operation failed see return value of false
            }
        }
        return false;
    }

    /**
     * Loads the provided KeyMaterial object from the Application Preferences
     * using the keypair stored during construction of this object.
     *
     * @return The loaded KeyMaterial object
     */
    public KeyMaterial loadKeyMaterial()
    {
        // Without keys this returns null, which KeyMaterialStore treats like no stored material.
        if (keyPair != null)
        {
            // Retrieve encrypted strings
            KeyMaterial keyMaterial = null;
            // A failure on any one field discards them all. Partly decoded values are never
            // returned.
            try
            {
                // Retrieve ctx
                EncryptedPayload ctxEncrypted = new EncryptedPayload(
                        preferences.getString("ctx", "0"));
                // Decrypt ctx
                int ctx = SecurityUtils.bytesToInt(
                        CryptoUtils.decrypt(ctxEncrypted, keyPair));

                // Retrieve uri
                EncryptedPayload uriEncrypted = new EncryptedPayload(
                        preferences.getString("uri", ""));
                // decrypt uri
                String decryptedUri = CryptoUtils.decryptToString(uriEncrypted, keyPair);

                // Retrieve kmsUrl
                EncryptedPayload kmsUrlEncrypted = new EncryptedPayload(
                        preferences.getString("kmsUrl", ""));
                // decrypt kmsUrl
                String decryptedKmsUrl = CryptoUtils.decryptToString(kmsUrlEncrypted, keyPair);

                // Retrieve kmsUri
                EncryptedPayload kmsUriEncrypted = new EncryptedPayload(
                        preferences.getString("kmsUri", ""));
                // decrypt kmsUri
                String decryptedKmsUri = CryptoUtils.decryptToString(kmsUriEncrypted, keyPair);

                // Retrieve keystore
                EncryptedPayload keystoreEncrypted = new EncryptedPayload(
                        preferences.getString("keystore", ""));
                // decrypt keystore
                byte[] decryptedKeystore = CryptoUtils.decrypt(keystoreEncrypted, keyPair);

                // Retrieve keystoreSize
                EncryptedPayload keystoreSizeEncrypted = new EncryptedPayload(
                        preferences.getString("keystoreSize", "0"));
                // decrypt keystoreSize
                int decryptedKeystoreSize = SecurityUtils.bytesToInt(
                        CryptoUtils.decrypt(keystoreSizeEncrypted, keyPair));

                // Create a new key material object from the decrypted values
                keyMaterial = new KeyMaterial(
                        ctx, decryptedUri, decryptedKmsUrl,
                        decryptedKmsUri, decryptedKeystore, decryptedKeystoreSize);
            }
            catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e)
            {
                // The failure is reported to Crashlytics and keyMaterial stays null.
                if (e != null) Crashlytics.logException(e);
            }

            // Null here means some field failed to decode or decrypt.
            return keyMaterial;
        }

        return null;
    }

    /**
     * Verifies that a Key Material object is stored in the preferences
     * @return True if a Key Material object is stored
     */
    public boolean hasStoredKeyMaterial()
    {
        // All six keys must be present. This checks presence only, not that the values decrypt.
        return (preferences.contains("ctx") &&
                preferences.contains("uri") &&
                preferences.contains("kmsUrl") &&
                preferences.contains("kmsUri") &&
                preferences.contains("keystore") &&
                preferences.contains("keystoreSize"));
    }

    /**
     * Clears all preferences for this user
     *
     * @return True if the preferences were cleared successfully
     */
    public boolean clearPreferences()
    {
        // commit() is synchronous, so the result reflects the actual write.
        return preferences.edit().clear().commit();
    }

    /**
     * Unusable after a call to this method ie. Null Pointers
     *
     */
    public void release()
    {
        // After release every method that uses preferences throws NullPointerException.
        keyPair = null;
        preferences = null;
    }
}
