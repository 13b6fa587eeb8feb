package com.mivetor.anchor.security;

import android.util.Base64;

import com.mivetor.anchor.security.models.EncryptedPayload;
import com.mivetor.anchor.security.models.SecretKeyPair;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.SecurityUtils;

/*
 * Cipher Initialization Vector (civ):
 * ---------------------------------
 * A new random IV is generated for each encryption operation made with this cipher. While it is
 * not necessary to keep the IV secret, an IV must never be reused with the same key.
 * This IV is then passed on to the receiving side along with the encrypted content.
 *
 * Ciphertext:
 * ----------
 * The Encrypted data
 *
 * Message Authentication Code:
 * ---------------------------
 * An HMAC-SHA256 over the IV followed by the ciphertext, computed with the MAC key.
 */
public class CryptoUtils {
	private static final Logger logger = new AndroidLogger();
	private static final String className = CryptoUtils.class.getSimpleName();

	private static final int AES_256_KEY_LENGTH_IN_BYTES = 32;
	/**
	 * Counted in bytes of PBKDF2 output: 64 bytes (512 bits) holds the 32-byte AES key followed by
	 * the 32-byte HMAC key. It is not the HMAC-SHA256 tag size.
	 */
	private static final int MAC_LENGTH = 64;

	/**
	 * Changing this count changes every key deriveKeys() produces. Data encrypted under the old
	 * keys then fails the MAC check.
	 */
	private static final int ITERATIONS = 4000;

	/**
	 * Produces two independent random keys, one AES-256 for encryption and one 256-bit HmacSHA256
	 * key for the MAC.
	 */
	public static SecretKeyPair generateKeys() throws NoSuchAlgorithmException {
		SecurityUtils.initialize();

		// Generate encryption key
		final KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
		// 32 * 8 = 256 bits.
		aesKeyGen.init(CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES * 8); // 256bits
		SecretKey encrytionKey = aesKeyGen.generateKey();

		// Generate the Macing key, a 256bit long Hmac key.
		final byte[] macingKeyBytes = SecurityUtils.randomBytes(CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES);
		final SecretKeySpec macingKey = new SecretKeySpec(macingKeyBytes, "HmacSHA256");

		return new SecretKeyPair(encrytionKey, macingKey);
	}

	/**
	 * The same password and salt always give the same pair. PBKDF2-HmacSHA1 runs 4000 iterations
	 * and yields 64 * 8 = 512 bits, split into 32 bytes for AES and 32 bytes for HMAC.
	 */
	public static SecretKeyPair deriveKeys(String password, byte[] salt64) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecurityUtils.initialize();
		// Derive 512 bits: the encryption key followed by the MAC key
		int scSecureStoreKeyLength = MAC_LENGTH;
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt64, CryptoUtils.ITERATIONS, scSecureStoreKeyLength * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] derived = skf.generateSecret(spec).getEncoded();

		// Use the first 256bits of the derived key as the encryption key
		byte[] encryptionKeyBytes = SecurityUtils.copyRange(derived, 0, CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES);
		SecretKeySpec encryptionKey = new SecretKeySpec(encryptionKeyBytes, "AES");

		// Use the second 256bits of the derived key as the MAC key
		byte[] macKeyBytes = SecurityUtils.copyRange(derived, CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES, AES_256_KEY_LENGTH_IN_BYTES * 2);
		SecretKeySpec macKey = new SecretKeySpec(macKeyBytes, "HmacSHA256");

		return new SecretKeyPair(encryptionKey, macKey);
	}

	/**
	 * Identical to deriveKeys() except that the caller supplies the iteration count. With 4000, it
	 * yields the same keys.
	 */
	public static SecretKeyPair deriveKeysWithIterations(String password, byte[] salt64, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecurityUtils.initialize();
		// Derive 512 bits: the encryption key followed by the MAC key
		int securityStoreKeyLength = CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES * 2;
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt64, iterations, securityStoreKeyLength * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] derived = skf.generateSecret(spec).getEncoded();

		// Use the first 256bits of the derived key as the encryption key
		byte[] encryptionKeyBytes = SecurityUtils.copyRange(derived, 0, CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES);
		SecretKeySpec encryptionKey = new SecretKeySpec(encryptionKeyBytes, "AES");

		// Use the second 256bits of the derived key as the MAC key
		byte[] macKeyBytes = SecurityUtils.copyRange(derived, CryptoUtils.AES_256_KEY_LENGTH_IN_BYTES, AES_256_KEY_LENGTH_IN_BYTES * 2);
		SecretKeySpec macKey = new SecretKeySpec(macKeyBytes, "HmacSHA256");

		return new SecretKeyPair(encryptionKey, macKey);
	}


	public static EncryptedPayload encryptString(String message, SecretKeyPair keys)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Encodes as UTF-8, matching the decoding in decryptToString().
		return CryptoUtils.encrypt(message.getBytes("UTF-8"), keys);
	}

	/**
	 * Encrypt-then-MAC with a fresh IV for every call. The IV is read back from the cipher, so the
	 * MAC and the payload hold the IV actually used. PKCS5 padding rounds the ciphertext up to a
	 * multiple of 16 bytes and always adds at least one byte. For example, 20 bytes become 32 and
	 * 16 bytes become 32.
	 */
	public static EncryptedPayload encrypt(byte[] message, SecretKeyPair keys)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		/* The logic of encryption is as follows:
		 * civ = iv
		 * mac = hmac( iv + ciphertext )
		 */

		byte[] newIv = SecurityUtils.generateIv();

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keys.getEncryptionKey(), new IvParameterSpec(newIv));
		byte[] iv = cipher.getIV();
		byte[] ciphertext = cipher.doFinal(message);
		// The MAC covers IV followed by ciphertext, so changing either one fails verification.
		byte[] mac = SecurityUtils.hmacSha256(EncryptedPayload.concat(iv, ciphertext), keys.getMacKey());

		return new EncryptedPayload(ciphertext, iv, mac);
	}

	public static String decryptToString(EncryptedPayload payload, SecretKeyPair keys) throws UnsupportedEncodingException, GeneralSecurityException {
		return new String(CryptoUtils.decrypt(payload, keys), "UTF-8");
	}

	/**
	 * The MAC is checked before any decryption, so altered input is rejected before it reaches the
	 * padding check. The constant-time compare keeps timing from showing how many bytes matched.
	 */
	public static byte[] decrypt(EncryptedPayload payload, SecretKeyPair keys) throws GeneralSecurityException {
		/* The decryption is as follows:
		 * the mac over iv + ciphertext is checked, then the ciphertext is decrypted with iv = civ
		 */

		byte[] vrfMac = SecurityUtils.hmacSha256(EncryptedPayload.concat(payload.getIv(), payload.getCiphertext()), keys.getMacKey());

		if (!SecurityUtils.constantTimeEquals(vrfMac, payload.getMac())) {
			// The computed and stored MACs do not match
			throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
		}

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getEncryptionKey(), new IvParameterSpec(payload.getIv()));

		return cipher.doFinal(payload.getCiphertext());
	}






	/**
	 * Equivalent to digest(salt + message). Returns null when the algorithm or encoding is
	 * unsupported.
	 */
	public static String digestWithSalt(String message, String salt, CryptoUtils.DigestAlgorithm algorithm, CryptoUtils.DigestEncoding encoding) {
		String saltedMessage = salt + message;
		String hashedMessage = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm.toString());
			md.update(saltedMessage.getBytes("UTF-8"));
			if (encoding == DigestEncoding.UTF8) {
				// The raw digest bytes are decoded as UTF-8 text. Invalid sequences become
				// replacement characters, so the result cannot be turned back into the exact
				// digest.
				hashedMessage = new String(md.digest(), "UTF-8");
			} else {
				hashedMessage = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
			}
		} catch (NoSuchAlgorithmException e) {
			/* Unsupported algorithm on application side */
			hashedMessage = null;
		} catch (UnsupportedEncodingException e) {
			/* Unsupported encoding on application side */
			hashedMessage = null;
		}
		return hashedMessage;
	}

	public static String digest(String message, CryptoUtils.DigestAlgorithm algorithm, CryptoUtils.DigestEncoding encoding) {
		String hashedMessage = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm.toString());
			md.update(message.getBytes("UTF-8"));
			if (encoding == DigestEncoding.UTF8) {
				hashedMessage = new String(md.digest(), "UTF-8");
			} else {
				hashedMessage = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
			}
		} catch (NoSuchAlgorithmException e) {
			/* Unsupported algorithm on application side */
			hashedMessage = null;
		} catch (UnsupportedEncodingException e) {
			/* Unsupported encoding on application side */
			hashedMessage = null;
		}
		return hashedMessage;
	}

	/**
	 * toString() supplies the standard names passed to MessageDigest.getInstance, so they must
	 * stay exactly as written.
	 */
	public enum DigestAlgorithm {
		SHA1 {
			public String toString() { return "SHA-1"; }
		},
		SHA256 {
			public String toString() { return "SHA-256"; }
		},
		SHA512 {
			public String toString() { return "SHA-512"; }
		}
	}

	/**
	 * Only UTF8 is checked explicitly. Every other value takes the Base64 path.
	 */
	public enum DigestEncoding {
		UTF8,
		BASE64
	}
}
