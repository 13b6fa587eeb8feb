/*
 * Keeps RSA key pairs in one static map for the life of the JVM and exposes them through a JCA
 * provider registered by install. The generator service makes a 2048-bit pair with the JDK's own
 * RSA code and files it under the alias from the spec it was initialised with, while the key store
 * service reads, lists and deletes entries in the same map. Each pair's certificate chain is a
 * single PublicKeyHolder built on demand, and passwords, protection parameters, load and store are
 * ignored.
 */
package com.mivetor.anchor;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric has no "AndroidKeyStore" JCA provider, where the app keeps the RSA key pair that
 * wraps its stored secrets (KeyStoreManager). This one keeps such pairs in memory for the JVM: the
 * KeyStore "AndroidKeyStore" and the KeyPairGenerator "RSA" of provider "AndroidKeyStore", which
 * makes a pair under the alias its KeyPairGeneratorSpec names.
 */
final class AndroidKeyStoreProvider extends Provider {

    /**
     * Shared by every Store and Generator instance and emptied only through engineDeleteEntry, so
     * a pair made in one test is still seen by later tests in the same JVM.
     */
    private static final Map<String, KeyPair> PAIRS = Collections.synchronizedMap(new HashMap<>());

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in of Android's key store for tests");
        // newInstance builds the Store directly, so the JCA never has to find or construct the
        // class by its name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    static void install() {
        // Checking by name first means repeated calls register the provider only once.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        /**
         * The key size is ignored and the alias stays as it was, null if never set, and a pair is
         * then filed under the null key.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other spec type throws ClassCastException, and the key size in the spec is not
            // used.
            alias = ((android.security.KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // A missing SunRsaSign provider surfaces as IllegalStateException.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                // A second generation under the same alias replaces the first pair.
                PAIRS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : new Certificate[] {new PublicKeyHolder(pair.getPublic())};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The date is the time of this call, not of the pair's creation.
            return new Date();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The public half comes from the first certificate, so a null or empty chain throws.
            PAIRS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PAIRS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(PAIRS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return PAIRS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored alias is a key entry, and none is ever a certificate entry.
            return PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Loading and storing do nothing, so KeyStore.load(null) succeeds and nothing lasts beyond
         * the map.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The certificate of a pair is only the holder of its public key. */
    static final class PublicKeyHolder extends Certificate {
        private final PublicKey key;

        PublicKeyHolder(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            // Returns the key's own encoding, not a certificate's, even though the type says
            // X.509.
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            // The number is the bit length of the whole encoded key read as one unsigned integer,
            // not the RSA modulus size.
            return "key holder " + new BigInteger(1, key.getEncoded()).bitLength();
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
