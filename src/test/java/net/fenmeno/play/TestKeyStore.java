/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator services
 * are the nested Store and Gen classes. Both work on the static KEYS map, so a key that Gen makes
 * for an alias can be read back through KeyStore.getInstance("AndroidKeyStore"). Gen files the key
 * under the KeyGenParameterSpec's alias, and Store reads, lists, sets and deletes entries in the
 * same map. install must run before code asks for the provider. Because KEYS is static, keys stay
 * for the whole JVM across tests unless deleted.
 */
package net.fenmeno.play;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The host's part of the "AndroidKeyStore" provider under Robolectric: an in-memory store of
 *  secret keys and an AES key generator that files its key under the spec's alias. */
public final class TestKeyStore extends Provider {
    /**
     * Shared by every Store and Gen instance. ConcurrentHashMap rejects null, so a null alias
     * throws NullPointerException.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private TestKeyStore() {
        // The name must match the one the code under test asks the JCA for, and the one install
        // checks for.
        super("AndroidKeyStore", "1", "test stand-in for the Android Keystore");
        // JCA creates these classes by reflection from the names, so they are public static nested
        // classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    static void install() {
        // A second call changes nothing. Any provider already registered under the name is kept.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new TestKeyStore());
    }

    public static final class Gen extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        /**
         * Only initialising with a spec is supported. Plain or size-only init throws, the size
         * form by delegating here.
         */
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int size, SecureRandom r) { engineInit(r); }
        /**
         * Precondition: init with a KeyGenParameterSpec comes before engineGenerateKey, which
         * reads the alias and size from it. Another spec type fails the cast.
         */
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        @Override protected SecretKey engineGenerateKey() {
            // The key size is in bits, so 256 gives a 32-byte key.
            byte[] k = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            // Generating again for the same alias replaces the earlier key.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only SecretKey is accepted, because the cast rejects other Key types.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Storing and loading do nothing, because the map is the only storage. KeyStore.load is
         * still needed before use, but here it only marks the store loaded.
         */
        @Override public void engineStore(OutputStream out, char[] pw) {}
        @Override public void engineLoad(InputStream in, char[] pw) {}
    }
}
