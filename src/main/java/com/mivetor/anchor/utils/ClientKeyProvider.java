/*
 * Produces the client key by decrypting a payload built from two char sources with keys derived
 * from two other char sources. Any failure is logged, reported to Crashlytics, and replaced by a
 * single-space array, so callers always get a non-null result.
 */
package com.mivetor.anchor.utils;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.security.CryptoUtils;
import com.mivetor.anchor.security.models.EncryptedPayload;

import unnamed.AndroidLogger;
import unnamed.AudioCaptureRunnable;
import unnamed.ContactManager;
import unnamed.Logger;
import unnamed.SecurityUtils;

/**
 * Provides the client key.
 */
public class ClientKeyProvider {

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    public char[] getClientKey() {

        char[] clientKey;
        try {
            // The two parts are concatenated in this order, so swapping them produces a different
            // payload.
            final String encryptedIdentifier =
                    String.valueOf(ConnectionManager.assembleKeyChars()) +
                            String.valueOf(MessagingFacade.assembleChars());
            clientKey = CryptoUtils.decryptToString(
                    new EncryptedPayload(encryptedIdentifier),
                    CryptoUtils.deriveKeysWithIterations(
                            String.valueOf(AudioCaptureRunnable.buildKeyChars()),
                            SecurityUtils.toUtf8Bytes(String.valueOf(ContactManager.buildCharKey())),
                            257
                    )
            ).toCharArray();
        } catch (Exception e) {

            logger.debug(tag, "Failed to get client key");
            if (e != null) {
                Crashlytics.logException(e);
            }

            // This fallback cannot be told apart from a real result by length alone. Callers only
            // see a one-character array.
            clientKey = " ".toCharArray();
        }
        return clientKey;
    }
}
