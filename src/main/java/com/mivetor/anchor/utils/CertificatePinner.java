/*
 * Pins TLS peers by public key. Each certificate's encoded public key is hashed with SHA-256,
 * Base64-encoded without line breaks, and compared with a fixed set of pins. A single matching
 * certificate anywhere in the chain is enough. For a connection, the chain is first rebuilt and
 * validated by the platform's default X509 trust manager and then pinned. For a bare certificate
 * array, the certificates are hashed as given, with no chain validation. On failure, the exception
 * message lists every computed pin with its subject DN.
 */
package com.mivetor.anchor.utils;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Class that verifies certificates against a list of pre-defined public key hashes
 */
public class CertificatePinner {

    private static List<String> pinnedHashes = new ArrayList<String>() {{
        add("ZM8Z9e3bcAS2Pzs4AtZpdiQpmsG1hzu7i/Sm2h5H0u0=");
        add("2BW5iMnoQrJQJR+09XTARFYWqfZFpvGBa4eE4uKGtBY=");
        add("nmmDMEJ0QaxMrth2iOeS2cKg1i2SObuCOPway6M3/kc=");
    }};

    /**
     * @param conn The connection to check certificates for
     * @throws SSLException If none of the certificates matches a pinned hash
     */
    public static void verifyConnectionPins(HttpsURLConnection conn) throws SSLException {
        try {
            boolean match = false;
            StringBuilder allHashes = new StringBuilder();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust anchors. The loop
            // then keeps the first X509TrustManager it finds.
            tmf.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(defaultTrustManager);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The chain that is pinned is the one the platform built and trusted, which may differ
            // from the raw certificates the server sent.
            List<X509Certificate> trustedChain = getTrustedServerChain(trustManagerExt, conn);
            for (X509Certificate cert : trustedChain) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                // digest() resets the MessageDigest, so one instance can be reused safely across
                // the loop.
                md.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

                allHashes.append("    sha256/").append(pin).append(" : ").append(cert.getSubjectDN().toString()).append("\n");
                // The loop keeps running after a match so that allHashes describes the whole chain
                // if no match turns up.
                if (pinnedHashes.contains(pin)) {
                    match = true;
                }
            }

            if (!match) {
                throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + allHashes);
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new SSLException(e);
        }
    }

    /**
     * @param certificates The certificates to be checked
     * @throws CertificateException If none of the calculated hashes is contained in {@link CertificatePinner#pinnedHashes}
     */
    public static void verifyCertificatePins(X509Certificate[] certificates) throws CertificateException {
        try {

            boolean match = false;
            StringBuilder allHashes = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // An empty array never sets match, so it always fails pinning.
            for (X509Certificate cert : certificates) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                md.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

                allHashes.append("    sha256/").append(pin).append(" : ").append(cert.getSubjectDN().toString()).append("\n");
                if (pinnedHashes.contains(pin)) {
                    match = true;
                }
            }

            if (!match) {
                throw new CertificateException("Certificate pinning failure\n  Peer certificate chain:\n" + allHashes);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }


    private static List<X509Certificate> getTrustedServerChain(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection conn) throws SSLException {
        List<X509Certificate> trustedChain = null;
        // getServerCertificates only works once the connection has been established.
        Certificate[] serverCerts = conn.getServerCertificates();
        // Copying into an X509Certificate[] fails with ArrayStoreException if the server sent any
        // non-X.509 certificate.
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);
        String host = conn.getURL().getHost();
        try {
            // A trust failure here becomes an SSLException before any pin is checked.
            trustedChain = trustManagerExt.checkServerTrusted(untrustedCerts, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
        return trustedChain;
    }
}
