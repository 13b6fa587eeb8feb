package com.mivetor.anchor.security;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.mivetor.anchor.views.MemorizingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import unnamed.AndroidLogger;
import unnamed.Logger;

/**
 * Trust decisions for server certificates (used for the XMPP connection through
 * TrustManagerProvider). A certificate chain is trusted when the system trusts it, or when the user
 * accepted its server certificate earlier. Otherwise MemorizingActivity asks the user, and the
 * checking thread waits for the answer that deliverDecision brings back:
 * 3 = always (the certificate is kept in the app's own keystore file), 2 = once (kept in memory
 * until the process ends), 1 = reject.
 */
public final class CertificateDecisions {
    /** Decision codes, as MemorizingActivity reports them. */
    static final int DECISION_REJECT = 1;
    static final int DECISION_ONCE = 2;
    static final int DECISION_ALWAYS = 3;

    private static final String KEYSTORE_FILE = "certificateDecisions.keystore";
    private static final char[] KEYSTORE_PASSWORD = "".toCharArray();

    private static final String tag = CertificateDecisions.class.getSimpleName();
    private static final Logger logger = new AndroidLogger();

    /** Pending questions by decision id; guarded by itself. */
    private static final SparseArray<Decision> pending = new SparseArray<>();
    private static int lastDecisionId = 0;

    /** Server certificates accepted once, by SHA-256 fingerprint; guarded by itself. */
    private static final Set<String> acceptedOnce = new HashSet<>();

    private CertificateDecisions() {
    }

    /**
     * Trust managers for a TLS context: a single X509TrustManager that applies the decisions
     * above.
     */
    public static TrustManager[] getTrustManagers(Context context) {
        try {
            return new TrustManager[]{new DecidingTrustManager(context)};
        } catch (GeneralSecurityException e) {
            logger.error(tag, "No trust manager available: " + e.getMessage());
            return new TrustManager[0];
        }
    }

    /**
     * Hands the user's answer to the thread waiting on the question with this id. An unknown id
     * (a question that was already answered) is ignored.
     */
    public static void deliverDecision(int decisionId, int choice) {
        Decision decision;
        synchronized (pending) {
            decision = pending.get(decisionId);
            pending.remove(decisionId);
        }

        if (decision != null) {
            synchronized (decision) {
                decision.choice = choice;
                decision.notifyAll();
            }
        }
    }

    /** One open question to the user. */
    private static final class Decision {
        int choice = 0;
    }

    private static X509TrustManager x509From(TrustManagerFactory factory) throws GeneralSecurityException {
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager");
    }

    private static String fingerprint(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) hex.append(':');
                hex.append(String.format("%02X", digest[i]));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * The text MemorizingActivity shows: subject, issuer, validity and fingerprint of each
     * certificate of the chain.
     */
    private static String describe(X509Certificate[] chain) throws CertificateException {
        StringBuilder text = new StringBuilder();
        for (X509Certificate certificate : chain) {
            text.append(certificate.getSubjectDN().getName()).append('\n')
                    .append(certificate.getIssuerDN().getName()).append('\n')
                    .append(certificate.getNotBefore()).append(" - ").append(certificate.getNotAfter()).append('\n')
                    .append("SHA-256 ").append(fingerprint(certificate)).append("\n\n");
        }
        return text.toString().trim();
    }

    private static final class DecidingTrustManager implements X509TrustManager {
        private final Context context;
        private final File keyStoreFile;
        private final X509TrustManager systemTrust;
        private final KeyStore appKeyStore;
        private X509TrustManager appTrust;

        DecidingTrustManager(Context context) throws GeneralSecurityException {
            this.context = context;
            this.keyStoreFile = context != null ? new File(context.getFilesDir(), KEYSTORE_FILE) : null;

            TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            systemFactory.init((KeyStore) null);
            this.systemTrust = x509From(systemFactory);

            this.appKeyStore = loadAppKeyStore();
            this.appTrust = appTrustFor(appKeyStore);
        }

        private KeyStore loadAppKeyStore() throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null;
            try {
                if (keyStoreFile != null && keyStoreFile.exists()) {
                    in = new FileInputStream(keyStoreFile);
                    keyStore.load(in, KEYSTORE_PASSWORD);
                } else {
                    keyStore.load(null, KEYSTORE_PASSWORD);
                }
            } catch (IOException e) {
                // An unreadable file counts as no accepted certificates.
                logger.warning(tag, "Cannot read the accepted certificates: " + e.getMessage());
                try {
                    keyStore.load(null, KEYSTORE_PASSWORD);
                } catch (IOException ignored) {
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return keyStore;
        }

        private static X509TrustManager appTrustFor(KeyStore keyStore) throws GeneralSecurityException {
            if (keyStore.size() == 0) {
                return null;
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            return x509From(factory);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                systemTrust.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException systemRefusal) {
                if (isAccepted(chain, authType)) {
                    return;
                }
                ask(chain, systemRefusal);
            }
        }

        private synchronized boolean isAccepted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                return false;
            }
            synchronized (acceptedOnce) {
                if (acceptedOnce.contains(fingerprint(chain[0]))) {
                    return true;
                }
            }
            if (appTrust != null) {
                try {
                    appTrust.checkServerTrusted(chain, authType);
                    return true;
                } catch (CertificateException notAccepted) {
                    // Falls through to the check of the server certificate itself.
                }
            }
            try {
                // A self-signed server certificate the user accepted is trusted as it is.
                return appKeyStore.getCertificateAlias(chain[0]) != null;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        /**
         * Asks the user through MemorizingActivity and blocks until the answer arrives. Never
         * called on the main thread, where waiting would stop the dialog from showing.
         */
        private void ask(X509Certificate[] chain, CertificateException systemRefusal) throws CertificateException {
            if (context == null || chain == null || chain.length == 0
                    || Looper.myLooper() == Looper.getMainLooper()) {
                throw systemRefusal;
            }

            Decision decision = new Decision();
            int decisionId;
            synchronized (pending) {
                decisionId = ++lastDecisionId;
                pending.put(decisionId, decision);
            }

            Intent intent = new Intent(context, MemorizingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("DECISION.decisionId", decisionId);
            intent.putExtra("DECISION.cert", describe(chain));

            int choice;
            synchronized (decision) {
                context.startActivity(intent);
                while (decision.choice == 0) {
                    try {
                        decision.wait();
                    } catch (InterruptedException e) {
                        synchronized (pending) {
                            pending.remove(decisionId);
                        }
                        Thread.currentThread().interrupt();
                        throw systemRefusal;
                    }
                }
                choice = decision.choice;
            }

            switch (choice) {
                case DECISION_ALWAYS:
                    remember(chain[0]);
                    break;
                case DECISION_ONCE:
                    synchronized (acceptedOnce) {
                        acceptedOnce.add(fingerprint(chain[0]));
                    }
                    break;
                case DECISION_REJECT:
                default:
                    throw systemRefusal;
            }
        }

        /** Keeps the server certificate in the app keystore file for later connections. */
        private synchronized void remember(X509Certificate certificate) throws CertificateException {
            OutputStream out = null;
            try {
                appKeyStore.setCertificateEntry(fingerprint(certificate), certificate);
                appTrust = appTrustFor(appKeyStore);
                out = new FileOutputStream(keyStoreFile);
                appKeyStore.store(out, KEYSTORE_PASSWORD);
            } catch (GeneralSecurityException | IOException e) {
                // The certificate stays trusted for this process even if the file can't be written.
                logger.warning(tag, "Cannot store the accepted certificate: " + e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return systemTrust.getAcceptedIssuers();
        }
    }
}
