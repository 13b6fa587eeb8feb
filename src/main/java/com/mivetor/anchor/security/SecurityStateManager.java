/*
 * Opens a SecureStore for one identifier and builds a PIN store, a password verifier and a cached
 * secret store on top of it. Most accessors return false while a store is null, so they are
 * harmless before open and after close. getPin and getSecret have no such check and need an open
 * manager. wipe injects its dependencies and reopens the stores for the given tag. It then clears
 * that user's settings, stored PIN, secret and password, deletes the old store files, closes,
 * resets the KeyManager and disconnects.
 */
package com.mivetor.anchor.security;

import android.content.Context;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.events.AppLifecycleMonitor;

import java.io.File;

import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.SecureStore;
import unnamed.SettingsStore;

public class SecurityStateManager {
	/**
	 * These package-private fields are set only by SecurityStateManagerMembersInjector, which wipe
	 * triggers through the component inject call.
	 */
	KeyManager keyManager;
	ConnectionManager connectionManager;
	SettingsStore settings;
	BackupManager notifier;

	private final String tag;
	private final Logger logger;
	private SecureStore secureStore;
	private EncryptedStringStore pinStore;
	private PasswordVerifier secretStore;
	private CachedValueStore keyStore;
	private Context context;
	private volatile boolean initialized;

	public SecurityStateManager() {
		this.tag = this.getClass().getSimpleName();
		this.logger = new AndroidLogger();
		this.secureStore = null;
		this.pinStore = null;
		this.secretStore = null;
		this.keyStore = null;
		this.context = null;
		this.initialized = false;
	}

	public synchronized void open(Context context, String identifier) {
		this.context = context;
		secureStore = new SecureStore(context, identifier);
		pinStore = new EncryptedStringStore(context, secureStore);
		secretStore = new PasswordVerifier(secureStore);
		keyStore = new CachedValueStore(context, secureStore);
		initialized = true;
	}

	public synchronized boolean isOpen() {
		return this.initialized;
	}

	/**
	 * close calls release on each store without a null check, so it needs a prior open. wipe
	 * checks isOpen before calling it.
	 */
	public synchronized void close() {
		secureStore = null;

		pinStore.release();
		pinStore = null;

		secretStore.release();
		secretStore = null;

		keyStore.release();
		keyStore = null;

		initialized = false;
	}

	public boolean storePin(String pin) {
		return pinStore != null && pinStore.storeEncrypted(pin);
	}

	/**
	 * Unlike the boolean accessors, this method dereferences pinStore directly, so the manager
	 * must be open.
	 */
	public String getPin() {
		return pinStore.loadDecrypted();
	}

	public boolean storeSecret(String secret, String pin) {
		return keyStore != null && keyStore.saveValue(secret, pin);
	}

	/**
	 * The PIN is the passphrase for the cached value store. getSecret reads from the same store,
	 * so it needs an open manager as well.
	 */
	public boolean loadSecret(String pin) {
		return keyStore != null && keyStore.loadWithPassphrase(pin);
	}

	public String getSecret() {
		return keyStore.getCachedValue();
	}

	public boolean hasPinStore() {
		return pinStore != null && pinStore.hasStored();
	}

	public boolean hasSecureStore() {
		return keyStore != null && keyStore.hasCachedValue();
	}

	public boolean hasSecretFlag() {
		return keyStore != null && keyStore.isStored();
	}

	private boolean discardPin() {
		return pinStore != null && pinStore.discardStored();
	}

	public boolean clearSecret() {
		return keyStore != null && keyStore.clearStored();
	}

	public boolean storePassword(String password) {
		return secretStore != null && secretStore.storePassword(password);
	}

	public boolean matchesPassword(String password) {
		return secretStore != null && secretStore.matchesStoredPassword(password);
	}

	public boolean hasPassword() {
		return secretStore != null && secretStore.hasPassword();
	}

	public boolean clearPassword() {
		return secretStore != null && secretStore.clearPassword();
	}

	/**
	 * Removes the locally stored data of a user and resets the security state.
	 *
	 * @param tag identifies the user whose data is removed
	 */
	public void wipe(String tag) {
		// The constructor does not inject, so keyManager, connectionManager, settings and notifier
		// are filled here. open below reuses the context saved by an earlier open, so open must
		// have been called at least once before wipe.
		ComponentHolder.INSTANCE.getComponent().inject(this);

		if(isOpen()) {
			close();
		}
		// Reopening with this tag points the store checks and clears below at that user's
		// SecureStore.
		open(context, tag);


		// Reset state variables

		if(settings.hasPushRegToken()) {
			// The token is passed to unregisterToken before it is cleared from settings, because
			// after the clear it can no longer be read.
			notifier.unregisterToken(settings.getPushRegToken(), tag);
			AppLifecycleMonitor.gcmRegistering = false;
			settings.clearPushRegToken();
		}

		settings.clearUsername();

		if(settings.hasPinEntered(tag)) {
			settings.clearPinEntered(tag);
		}

		if(settings.hasKeyMaterialSetup(tag)) {
			settings.clearKeyMaterialSetup(tag);
		}

		if(hasPinStore()) {
			discardPin();
		}

		if(hasSecretFlag()) {
			clearSecret();
		}

		if(hasPassword()) {
			clearPassword();
		}

		// Files named with the prefix plus the tag are deleted from the app's files directory. A
		// missing file is skipped.
		deletePinStore(tag);
		deleteSecureStore(tag);
		close();
		// Reset key material
		keyManager.clearKeyMaterial();
		keyManager.reset();

		// Disconnect if still connected
		if(!ConnectionManager.getState().equals(ConnectionManager.ConnectionState.DISCONNECTED)) {
			connectionManager.disconnect();
		}
	}

	@Deprecated
	public void deletePinStore(String tag) {
		File file = new File(context.getFilesDir(), "pinSecureStore" + tag);
		if (file.exists()) {
			file.delete();
		}
	}

	@Deprecated
	public void deleteSecureStore(String tag) {
		File file = new File(context.getFilesDir(), "secureStore" + tag);
		if (file.exists()) {
			file.delete();
		}
	}
}
