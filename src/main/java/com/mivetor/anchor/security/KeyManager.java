/*
 * Manages one user's key material for a key exchange that runs in native methods, plus one native
 * wrapper handle per session type. initialize loads the stored material through KeyMaterialStore,
 * asks the native configure call for new material when none is usable, checks it against the KMS,
 * verifies the KMS certificate pins and then saves it. setupModules creates the handle for a
 * WrapperType. The message, key and SRTP methods pass that handle and the shared keyMaterial to
 * the natives and turn their integer or empty results into MikeySakkeException. The material is
 * saved again after each step that can change it, and reset overwrites it and drops the store.
 */
package com.mivetor.anchor.security;

import android.util.Base64;

import com.mivetor.anchor.security.exception.MikeySakkeException;
import com.mivetor.anchor.security.models.KeyMaterial;
import com.mivetor.anchor.utils.CertificatePinner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import unnamed.AndroidLogger;
import unnamed.AssetFileCache;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.SettingsStore;

/* The KeyManager is the crypto key management module for Anchor and Anchor
 * services. It exposes a basic interface to perform key management
 * operations. initialize() must be called before any of these functions are
 * used.
 */
public class KeyManager {
	/**
	 * Fields that are set later: keyMaterial is the single object that every native call reads or
	 * updates, and xmlStore saves it. caCertPath is chosen in initialize, and the wrapper fields
	 * are set by setupModules.
	 */
	private final Logger logger;
	private final String tag;
	private String userId;
	private String userEmail;
	private String schemaXml;
	private boolean schemaLoaded;
	private String caCertPath;
	private KeyMaterial keyMaterial;
	private KeyMaterialStore xmlStore;
	private AssetFileCache schemaLoader;

	/**
	 * Opaque handles returned by SetupKeyExchangeModules, one for AUDIO_VIDEO and one for TEXT.
	 * They are null until setupModules runs and again after tearDown.
	 */
	private Object audioVideoWrapper;
	private Object textWrapper;

	/**
	 * No code in this class assigns this field, so initialize and setupModules depend on the
	 * component inject call in the constructor having set it.
	 */
	SettingsStore settings;

	/**
	 * Only a response code of exactly 200 counts as reachable. A 204 or a redirect returns false.
	 * A plain http URL also returns false, because the cast to HttpsURLConnection throws a
	 * ClassCastException, which is caught. A malformed URL returns false before any connection is
	 * made.
	 */
	public static boolean isUrlReachable(String urlString) {
		boolean valid = true;

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e1) {
			return false;
		}

		HttpsURLConnection urlConnection = null;
		try {
			urlConnection = (HttpsURLConnection)url.openConnection();
			int code = urlConnection.getResponseCode();
			if (code != 200) {
				valid = false;
			}
		} catch (IOException | ClassCastException ex) {
			valid = false;
		} finally {
			// The connection is disconnected whether the request succeeded or threw.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return valid;
	}

	public KeyManager() {
		this.tag = this.getClass().getSimpleName();
		this.logger = new AndroidLogger();
		this.userId = "";
		this.userEmail = "";
		this.keyMaterial = null;
		this.xmlStore = null;
		this.schemaXml = "";
		this.schemaLoaded = false;
		this.audioVideoWrapper = null;
		this.textWrapper = null;
		// Injection runs after the defaults above are set, so a field filled by injection is not
		// overwritten by them.
		ComponentHolder.INSTANCE.getComponent().inject(this);
		this.schemaLoader = new AssetFileCache();
	}

	private void loadKeyMaterialFile(String userId, KeyMaterialStore xmlStore) throws FileNotFoundException {
		this.userEmail = userId + "@users.example";
		this.keyMaterial = xmlStore.getKeyMaterial();
		schemaLoader.cacheAsset("SE_KmsInterface_XMLSchema.xsd");
		this.schemaXml = schemaLoader.getCachedPath("SE_KmsInterface_XMLSchema.xsd");
		this.schemaLoaded = true;
	}

	/*
	 * Initializes the crypto keystore for the KeyManager to use.
	 * If there already exists a keystore with the same userId,
	 * it will be loaded and used.
	 */
	public void initialize(String userId, String userName) throws MikeySakkeException {
		int retVal;
		this.userId = userId;

		String kmsUrl = settings.getKmsUrl();

		// Only certificate ids 0 and 1 set a path. Any other id leaves caCertPath as it was, which
		// is null on the first call.
		if (settings.getCertificateId() == 0) {
			caCertPath = "/system/etc/security/cacerts/12d55845.0";
		} else if (settings.getCertificateId() == 1) {
			caCertPath = "/system/etc/security/cacerts/219d9499.0";
		}

		// A new store is built for this user on every call, replacing any store held from an
		// earlier call.
		this.xmlStore = new KeyMaterialStore(userId, userName);

		try {
			this.loadKeyMaterialFile(userId, xmlStore);

		} catch (FileNotFoundException e) {
			throw new MikeySakkeException("Unable to open Mikey-SAKKE xml file: " + e.getMessage());
		}
		// Material larger than 10240 is thrown away and replaced by a new KeyMaterial. That object
		// then goes through the checks below like any other.
		if (this.keyMaterial.getKeystoreSize() > 10240) {
			this.keyMaterial = new KeyMaterial();
		}
		// New material is requested when the stored copy is empty, or was made for a different KMS
		// URL than the one in settings, or for a KMS URI other than "kms.example". For example,
		// changing the KMS URL in settings makes the next initialize call request new material.
		if(this.keyMaterial.isEmpty() || (!kmsUrl.equals(this.keyMaterial.getKmsUrl())) || !("kms.example".equals(this.keyMaterial.getKmsUri()))) {
			// If there is no useable keystore, generate and set up new key material
			retVal = KeyManager.KeyExchangeConfigure(this.userEmail, userName, kmsUrl, "kms.example", this.keyMaterial, this.schemaXml, false, caCertPath);
			// The native results are mapped as 0 for success, 1 for a network error and anything
			// above 1 for an internal error. Any value below 1 lets the method continue.
			if(retVal == 1) {
				throw new MikeySakkeException("KeyExchangeConfigure was unsuccessful: Network error");
			} else if(retVal > 1) {
				throw new MikeySakkeException("KeyExchangeConfigure was unsuccessful: Internal error");
			}

			// The KMS URL and URI are recorded and the material is marked non-empty, so a later
			// initialize call with the same settings skips the new-material branch.
			this.keyMaterial.setKmsUrl(kmsUrl);
			this.keyMaterial.setKmsUri("kms.example");
			this.keyMaterial.setNotEmpty();
			this.logger.wtf("New encryption key", "A new key material has been generated for ["+this.keyMaterial.getUri()+"]");
		}

		// This check runs on every initialize call, whether the material was just made or loaded,
		// and uses the same result codes as the configure call.
		retVal = KeyManager.CheckLocalKeyStore(userEmail, kmsUrl, this.keyMaterial, this.schemaXml, false, caCertPath);
		if(retVal == 1) {
			throw new MikeySakkeException("CheckLocalKeyStore was unsuccessful: Network error");
		} else if(retVal > 1) {
			throw new MikeySakkeException("CheckLocalKeyStore was unsuccessful: Internal error");
		}

		// Verify the pinned KMS certificates.
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(kmsUrl).openConnection();
			connection.setUseCaches(false);
			connection.connect();
			// Only an IOException from connecting or pin checking is turned into a
			// MikeySakkeException. Other exceptions propagate unchanged.
			CertificatePinner.verifyConnectionPins(connection);
		} catch (IOException e) {
			throw new MikeySakkeException("KeyExchangeConfigure was unsuccessful: Certificate pinning error");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The save is reached only after every check above has passed, so a thrown exception means
		// this call saves nothing.
		this.xmlStore.storeKeyMaterial(this.keyMaterial);
	}

	public void setupModules(WrapperType wrapperType) throws MikeySakkeException {
		// After reset, schemaLoaded is false, so the key material file and schema path are loaded
		// again before the handle is created.
		if(!this.schemaLoaded) {
			try {
				this.loadKeyMaterialFile(userId, this.xmlStore);
			} catch (FileNotFoundException e) {
				throw new MikeySakkeException("Unable to open Mikey-SAKKE xml file: " + e.getMessage());
			}
		}

		String kmsUrl = settings.getKmsUrl();
		// Initialize the Crypto Wrapper for this session
		this.setWrapper(wrapperType, KeyManager.SetupKeyExchangeModules(this.userEmail, kmsUrl, "kms.example", this.keyMaterial, this.schemaXml));

		this.xmlStore.storeKeyMaterial(this.keyMaterial);
	}

	public void tearDown(WrapperType wrapperType) {
		// The handle is passed to the native teardown before the field is cleared, so the native
		// side still receives it.
		KeyManager.TearDownKeyExchangeModules(this.getWrapper(wrapperType));
		this.setWrapper(wrapperType, null);
	}

	/*
	 * Creates a new Mikey Message to establish a new shared secret between ourselves
	 * and the user provided.
	 */
	public String createMikeyMessage(WrapperType wrapperType, String receiverName) throws MikeySakkeException {
		byte[] message;

		// An empty array signals failure. GetError then gives the reason: 1 for network, 2 for
		// internal, anything else unrecognised. Each case is logged and then thrown.
		message = KeyManager.CreateMikeyMessage(this.getWrapper(wrapperType), receiverName, this.keyMaterial, false, caCertPath);
		if (message.length == 0) {
			int keyErrorId = KeyManager.GetError();
			if (keyErrorId == 1) {
				this.logger.wtf("Failed to establish secure connection", "An authentication error has occured. The Mikey-Message needed to secure this communication with user: ["+receiverName+"] was not created properly due to network connectivity issues.");
				throw new MikeySakkeException("Unable to create Mikey Message: Network Error");
			} else if (keyErrorId == 2) {
				this.logger.wtf("Failed to establish secure connection", "An authentication error has occured. The Mikey-Message needed to secure this communication with user: ["+receiverName+"] was not created properly due to an internal error. Please contact your system administrator.");
				throw new MikeySakkeException("Unable to create Mikey Message: Internal Error");
			} else {
				this.logger.wtf("Failed to establish secure connection", "An authentication error has occured. The Mikey-Message needed to secure this communication with user: ["+receiverName+"] was not created properly");
				throw new MikeySakkeException("Unable to create Mikey Message: Unrecognised Error");
			}
		}

		// NO_WRAP keeps the encoded message on a single line with no line breaks.
		return android.util.Base64.encodeToString(message, android.util.Base64.NO_WRAP);
	}

	/*
	 * Creates new Mikey Messages to establish a new shared secret between ourselves
	 * and each of the users in a provided list.
	 */
	public HashMap<String, String> createMikeyMessageForUsers(WrapperType wrapperType, String[] receiverNames) throws MikeySakkeException {
		HashMap<String, byte[]> inputMikeyMessages;

		inputMikeyMessages = KeyManager.CreateMikeyMessageForUserList(this.getWrapper(wrapperType), receiverNames, this.keyMaterial, false, caCertPath);
		// A null map and an empty map are handled apart. Only the empty case asks GetError for a
		// reason.
		if(inputMikeyMessages == null) {
			this.logger.wtf("Failed to validate user's identity ", "An authentication error has occured. The Mikey-Message used to secure this communication was not created properly");
			throw new MikeySakkeException("Unable to create Mikey Messages: Returned inputMikeyMessages was null");
		}

		else if (inputMikeyMessages.size() == 0) {
			int keyErrorId = KeyManager.GetError();
			if (keyErrorId == 1) {
				this.logger.wtf("Failed to establish secure connection", "An authentication error has occured. The Mikey-Message needed to secure this communication was not created properly due to network connectivity issues.");
				throw new MikeySakkeException("Unable to create Mikey Messages: Network Error");
			} else if (keyErrorId == 2) {
				this.logger.wtf("Failed to establish secure connection", "An authentication error has occured. The Mikey-Message needed to secure this communication was not created properly due to an internal error. Please contact your system administrator.");
				throw new MikeySakkeException("Unable to create Mikey Messages: Internal Error");
			} else {
				this.logger.wtf("Failed to establish secure connection", "An authentication error has occured. The Mikey-Message used to secure this communication was not created properly");
				throw new MikeySakkeException("Unable to create Mikey Messages: Unrecognised Error");
			}
		}

		// Each receiver name keeps its own entry, and only the message bytes are Base64-encoded
		// with NO_WRAP.
		HashMap<String, String> base64HashMap = new HashMap<>();
		for (Map.Entry<String, byte[]> encodedMikeyMessage : inputMikeyMessages.entrySet()) {
			base64HashMap.put(encodedMikeyMessage.getKey(), android.util.Base64.encodeToString(encodedMikeyMessage.getValue(), android.util.Base64.NO_WRAP));
		}

		return base64HashMap;
	}

	/*
	 * Validates the provided Mikey Message to establish a new shared secret between
	 * ourselves and the user provided.
	 */
	public void validateMikeyMessage(WrapperType wrapperType, String encodedMikeyMsg, String userId, boolean allowSpoofedUserIds) throws MikeySakkeException {
		byte[] mikeyMsg;
		try {
			// Any decode failure is logged and rethrown as a MikeySakkeException, so no partly
			// decoded bytes reach the native call.
			mikeyMsg = android.util.Base64.decode(encodedMikeyMsg, android.util.Base64.NO_WRAP);
		} catch(Exception e) {
			this.logger.debug(tag, e.getMessage());
			this.logger.wtf("Failed to validate user's identity ", "An authentication error has occured. The Mikey-Message used to secure this communication with user:["+userId+"] was not validated because it was malformed.");
			throw new MikeySakkeException("Unable to validate Mikey Message: Base64 error");
		}

		// allowSpoofedUserIds is inverted before it is passed on. Result 1 means network error, 2
		// internal error and 3 an invalid message. Any other value is treated as success and leads
		// to the save below.
		int retVal = KeyManager.ValidateMikeyMessage(this.getWrapper(wrapperType), mikeyMsg, mikeyMsg.length, userId, this.keyMaterial, false, !allowSpoofedUserIds, caCertPath);
		if (retVal == 1) {
			this.logger.wtf("Failed to validate user's identity ", "An authentication error has occured. The Mikey-Message used to secure this communication with user:["+userId+"] was not validated due to network connectivity issues.");
			throw new MikeySakkeException("Unable to validate Mikey Message: Network Error");
		}
		else if (retVal == 2) {
			this.logger.wtf("Failed to validate user's identity ", "An authentication error has occured. The Mikey-Message used to secure this communication with user:["+userId+"] was not validated due to an internal error. Please contact your system administrator.");
			throw new MikeySakkeException("Unable to validate Mikey Message: Internal Error");
		}

		else if (retVal == 3) {
			this.logger.wtf("Failed to validate user's identity ", "An authentication error has occured. The Mikey-Message used to secure this communication with user:["+userId+"] was not validated.");
			throw new MikeySakkeException("Unable to validate Mikey Message: Message validity");
		}
		// The native call can update keyMaterial, so the material is saved after each successful
		// validation.
		this.xmlStore.storeKeyMaterial(this.keyMaterial);
	}

	/**
	 * setKey and getKey pass the same key-type argument, (char)2, to the natives.
	 */
	public void setKey(WrapperType wrapperType, Object key) {
		KeyManager.SetKey(this.getWrapper(wrapperType), key, (char)2);
		this.logger.info(tag, "Key set");
	}

	public byte[] getKey(WrapperType wrapperType) {
		return KeyManager.GetKey(this.getWrapper(wrapperType), (char)2);
	}

	/**
	 * The AUDIO_VIDEO handle is always used, whatever session types are set up.
	 */
	public byte[] getSrtpKeys() {
		return KeyManager.GetSrtpKeys(this.getWrapper(WrapperType.AUDIO_VIDEO));
	}

	/**
	 * The handle is looked up by type and returned as it stands, so it is null until setupModules
	 * has run for that type.
	 */
	private Object getWrapper(WrapperType wrapperType) {
		Object returnWrapper;
		if (wrapperType.equals(WrapperType.AUDIO_VIDEO)) {
			returnWrapper = audioVideoWrapper;
		} else if (wrapperType.equals(WrapperType.TEXT)) {
			returnWrapper = textWrapper;
		} else {
			this.logger.error(tag, "WARNING: Unknown wrapper type; returning null");
			returnWrapper = null;
		}
		return returnWrapper;
	}

	private void setWrapper(WrapperType wrapperType, Object wrapper) {
		if (wrapperType.equals(WrapperType.AUDIO_VIDEO)) {
			this.audioVideoWrapper = wrapper;
		} else if (wrapperType.equals(WrapperType.TEXT)) {
			this.textWrapper = wrapper;
		} else {
			this.logger.error(tag, "WARNING: Unknown wrapper type; MSWrapper not set");
		}
	}

	/**
	 * Clears the stored key material. False whenever xmlStore is null, which is the case before
	 * initialize() and after reset().
	 */
	public boolean clearKeyMaterial() {
		return this.xmlStore != null && this.xmlStore.clearStorage();
	}

	/**
	 * The keystore is overwritten before the reference is dropped, and the store is destroyed
	 * before it is cleared. Clearing schemaLoaded makes the next setupModules reload the file.
	 */
	public void reset() {
		if(this.keyMaterial != null) {
			this.keyMaterial.overwriteKeystore();
			this.keyMaterial = null;
		}
		if(this.xmlStore != null) {
			this.xmlStore.destroy();
			this.xmlStore = null;
		}
		this.schemaLoaded = false;
	}

	/**
	 * These methods are declared native, so their code is outside Java. The callers above read 0
	 * as success and 1 as a network failure, with higher values as other failures. The byte-array
	 * methods signal failure with an empty result.
	 */
	private static native int KeyExchangeConfigure(String userId, String userName, String url, String kmsUri, Object keyMaterial, String schemaXmlPath, boolean subscribe, String caPath);
	private static native int CheckLocalKeyStore(String userEmail, String url, Object keyMaterial, String schemaXmlPath, boolean subscribe, String caPath);
	public static native byte[] CreateMikeyMessage(Object mikeySakkeWrapper, String receiverUserId, Object keyMaterial, boolean fastCall, String caPath);
	public static native HashMap<String, byte[]> CreateMikeyMessageForUserList(Object mikeySakkeWrapper, Object[] receiverUserIds, Object keyMaterial, boolean fastCall, String caPath);
	public static native int ValidateMikeyMessage(Object mikeySakkeWrapper, byte[] mikeyMessage, int mikeyMsgLength, String senderUserId, Object keyMaterial, boolean receiveOnly, boolean fastCall, String caPath);
	public static native Object SetupKeyExchangeModules(String userId, String url, String kmsUri, Object keyMaterial, String schemaXmlPath);
	public static native void TearDownKeyExchangeModules(Object mikeySakkeWrapper);
	public static native void SetKey(Object mikeySakkeWrapper, Object key, char keyType);
	public static native byte[] GetKey(Object mikeySakkeWrapper, char keyType);
	private static native byte[] GetSrtpKeys(Object mikeySakkeWrapper);
	public static native int GetError();

	public enum WrapperType {
		AUDIO_VIDEO,
		TEXT
	}
}
