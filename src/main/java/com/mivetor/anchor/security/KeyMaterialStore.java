package com.mivetor.anchor.security;

import android.content.Context;

import com.mivetor.anchor.security.models.KeyMaterial;

import unnamed.ComponentHolder;
import unnamed.AndroidLogger;
import unnamed.Logger;

/**
 * Stores a KeyMaterial object securely.
 *
 */
public class KeyMaterialStore {
    /**
     * Package-private so ContextMembersInjector can assign it. The constructor needs it set before
     * it builds the storage.
     */
    Context context;

    // Key Material
    private KeyMaterial keyMaterial = null;
    private SecureKeyMaterialStorage storage = null;

    // Logging
    private final Logger logger = new AndroidLogger();
    private final String tag = getClass().getSimpleName();

    /**
     * Constructor
     * @param user The user name for this account (used to name the storage file)
     * @param password The user password for this account (used to encrypt/decrypt the KeyMaterial settings)
     */
    public KeyMaterialStore(String user, String password)
    {
        // Inject the context
        ComponentHolder.INSTANCE.getComponent().inject(this);

        // Setup secure storage
        storage = new SecureKeyMaterialStorage(context, user, password);
    }

    /**
     * Retrieves stored key material or generates new key material
     * @return The key material object
     */
    public KeyMaterial getKeyMaterial()
    {
        // Generate new key material
        if (keyMaterial == null)
        {
            // Stored material is used only when all six preference keys exist. A partial set falls
            // through to fresh material.
            if (storage.hasStoredKeyMaterial())
            {
                KeyMaterial temp = storage.loadKeyMaterial();
                // A null load (no derived keys, or a field failed to decrypt) also falls through
                // and generates new material.
                if (temp != null)
                {
                    // Get the stored key material
                    keyMaterial = temp;
                    return keyMaterial;
                }
            }

            // We do not have stored key material, so create some new ones
            keyMaterial = new KeyMaterial();
            // New material is only cached here; it reaches storage only through storeKeyMaterial.
            return keyMaterial;
        }
        else
        {
            // Return the existing KeyMaterial
            return keyMaterial;
        }
    }

    /**
     * Stores the provided key material. If this key material
     * replaces a previous key material, the previous keystore file is wiped.
     *
     * @param keyMaterial The key material to store.
     * @return True if the key material was stored successfully
     */
    public boolean storeKeyMaterial(KeyMaterial keyMaterial)
    {
        // If we had previous key material, wipe its keystore file
        if (this.keyMaterial != null && this.keyMaterial != keyMaterial)
        {
            // Runs only when a different object replaces the cached one. Storing the same instance
            // again keeps its keystore.
            this.keyMaterial.overwriteKeystore();
        }

        // Reference comparison, so re-saving the cached instance logs nothing.
        if (this.keyMaterial != keyMaterial)
        {
            // Log this critical event at a level of WTF
            logger.wtf("New encryption key",
                    "A new key material has been generated for [" + keyMaterial.getUri() + "]");
        }

        this.keyMaterial = keyMaterial;
        // The cache is replaced before saving, so it holds the new material even if the save
        // returns false.
        return storage.saveKeyMaterial(keyMaterial);
    }

    /**
     * Attempts to clear any stored key material
     *
     * @return True if any stored preferences were cleared
     */
    public boolean clearStorage()
    {
        return storage.clearPreferences();
    }

    /**
     * Overwrites the key material keystore file and nulls the key material and storage object.
     * Once destroy is called the KeyMaterialStore is no longer useable.
     *
     */
    public void destroy()
    {
        // The keystore is overwritten before the references are dropped. Afterwards every method
        // that uses storage throws NullPointerException.
        if (keyMaterial != null)
        {
            keyMaterial.overwriteKeystore();
        }
        keyMaterial = null;
        storage.release();
        storage = null;
    }
}
