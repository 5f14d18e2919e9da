// Stand-in for the Android Keystore JCA provider ("AndroidKeyStore"), which Robolectric lacks (see the class comment).
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the Android Keystore JCA provider ("AndroidKeyStore"), which Robolectric lacks:
 * the KeyStore, the AES KeyGenerator taking a KeyGenParameterSpec, the SecretKeyFactory handing
 * out KeyInfo and the AES/CBC/PKCS7Padding cipher for its keys. As on a device, key material
 * never leaves the store (getEncoded is null) and a cipher whose key was deleted or replaced
 * fails in doFinal with IllegalBlockSizeException. Registered by the app's start and the tests.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Aliases of this process's keystore. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android Keystore stand-in");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", KeyGeneratorImpl.class.getName());
        put("SecretKeyFactory.AES", KeyFactoryImpl.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", CipherImpl.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", StoreKey.class.getName());
    }

    /** Installs the provider first in line, as the device does for its keystore keys. */
    public static void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
        }
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    static final class Entry {
        final SecretKeySpec material;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(SecretKeySpec material, KeyGenParameterSpec spec) {
            this.material = material;
            this.spec = spec;
        }
    }

    /** A handle on a stored key; the material stays in the store. */
    public static final class StoreKey implements SecretKey {
        final String alias;
        final Entry entry;

        StoreKey(String alias, Entry entry) {
            this.alias = alias;
            this.entry = entry;
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_AES; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new StoreKey(alias, entry);
        }

        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        // Secret keys carry no certificates.
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        // The device store needs no stream to load; keys are added through the KeyGenerator.
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are created through the AndroidKeyStore KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are created through the AndroidKeyStore KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }
    }

    public static final class KeyGeneratorImpl extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec parameter");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            byte[] material = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(material);
            Entry entry = new Entry(new SecretKeySpec(material, KeyProperties.KEY_ALGORITHM_AES), spec);
            // Keys live only in this in-memory map, so they disappear when the process ends,
            // unlike the device keystore, which keeps generated keys across app restarts.
            ENTRIES.put(spec.getKeystoreAlias(), entry);
            return new StoreKey(spec.getKeystoreAlias(), entry);
        }
    }

    public static final class KeyFactoryImpl extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            if (!(key instanceof StoreKey) || keySpec == null || !keySpec.isAssignableFrom(KeyInfo.class)) {
                throw new InvalidKeySpecException("Only KeyInfo of AndroidKeyStore keys is available");
            }
            StoreKey storeKey = (StoreKey) key;
            KeyGenParameterSpec s = storeKey.entry.spec;
            // The secure-hardware flag, the generated origin, the trusted-environment security
            // level and the unrestricted usage count are fixed here, whereas a device reports what
            // its hardware and the key's spec actually give.
            return new KeyInfo(storeKey.alias, true, KeyProperties.ORIGIN_GENERATED,
                    storeKey.entry.material.getEncoded().length * 8, s.getKeyValidityStart(),
                    s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(), s.getPurposes(),
                    s.getEncryptionPaddings(), s.getSignaturePaddings(), s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                    s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                    s.getUserAuthenticationType(), s.isUserAuthenticationRequired(), s.isUserAuthenticationValidWhileOnBody(),
                    s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                    s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are created through the AndroidKeyStore KeyGenerator");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            if (!(key instanceof StoreKey)) throw new InvalidKeyException("Not an AndroidKeyStore key");
            return key;
        }
    }

    /** AES/CBC/PKCS7Padding on a stored key; the work is done inside the store. */
    public static final class CipherImpl extends CipherSpi {
        private final Cipher engine;
        private StoreKey key;

        public CipherImpl() throws GeneralSecurityException {
            engine = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }

        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return engine.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return engine.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return engine.getParameters(); }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoreKey)) throw new InvalidKeyException("Unsupported key: " + key);
            StoreKey storeKey = (StoreKey) key;
            if (ENTRIES.get(storeKey.alias) != storeKey.entry) throw new InvalidKeyException("Key not found");
            // Apart from the randomised-encryption rule below, nothing in the key's spec is
            // enforced: purposes, block modes, paddings, validity dates and user authentication
            // are ignored. The device keystore instead refuses a key not authorised for the
            // requested mode, one outside its validity period, or one that still awaits user
            // authentication.
            boolean encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
            if (!encrypt && params == null) throw new InvalidKeyException("IV required when decrypting");
            if (encrypt && params != null && storeKey.entry.spec.isRandomizedEncryptionRequired()) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            this.key = storeKey;
            engine.init(opmode, storeKey.entry.material, params, random == null ? new SecureRandom() : random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return engine.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return engine.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            requireKey();
            return engine.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            requireKey();
            return engine.doFinal(input, offset, len, output, outputOffset);
        }

        // The keystore reports a failed operation as IllegalBlockSizeException caused by its
        // KeyStoreException.
        private void requireKey() throws IllegalBlockSizeException {
            if (key == null || ENTRIES.get(key.alias) != key.entry) {
                throw (IllegalBlockSizeException) new IllegalBlockSizeException()
                        .initCause(new KeyStoreException("Key not found"));
            }
        }
    }
}
