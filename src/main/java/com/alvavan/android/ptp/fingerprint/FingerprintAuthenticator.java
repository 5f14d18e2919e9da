package com.alvavan.android.ptp.fingerprint;

import app.util.EmulatorDetector;
import app.util.Logger;

import prefs.PreferenceStore;

import app.biometric.BiometricManager;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

/**
 * Runs fingerprint authentication, optionally tied to an AES key in the Android keystore.
 * initialize must succeed before any other instance method does anything. Only one authentication
 * runs at a time; a non-null cancellationSignal and listener mark the attempt in progress.
 */
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback{

    public enum AuthResult {
        PRECONDITIONS_MET,
        SUCCESS_STARTED_AUTHENTICATING,
        ERROR_SERVICE_NOT_INITIALIZED,
        ERROR_SUBSCRIBER_NOT_SPECIFIED,
        ERROR_UNSUPPORTED_MODE,
        ERROR_KEY_INVALIDATED,
        ERROR_ALREADY_AUTHENTICATING,
        ERROR_LACKS_REQUIRED_HARDWARE,
        ERROR_NO_ENROLLED_FINGERPRINTS,

        ERROR_FINGERPRINT_FAILURE_USE_CREDENTIALS,
        ERROR_FINGERPRINTS_CHANGED,
        ERROR_FINGERPRINT_LOCKOUT_ONE_SET_ATTEMPT_FAILED,
        ERROR_FINGERPRINT_LOCKOUT_PERMANENT;
    }

    public interface AuthListener {
        public void onCancelled();
        public void onError(int statusCode, String errorString);
        public void onRetry();
        public void onSuccess(Cipher cipher);
    }

    /**
     * Owns one keystore alias and one Cipher that is re-initialized for each mode. The
     * CryptoObject wraps that same Cipher, so it carries whatever mode the Cipher was last
     * prepared for.
     */
    private class KeyCipher {
        private final static String keyName = "ALVAVAN_SHAREWORKS";

        private Cipher cipher;
        private FingerprintManager.CryptoObject cryptoObject;

        private PreferenceStore store;

        private boolean ready;

        /**
         * Returns false and leaves ready unset on any failure, so the prepare and encrypt/decrypt
         * methods refuse to work.
         */
        public boolean initialize(Context context) {
            if (null == this.getKeyStore()) return false;

            //
            // Get a handle to the Cipher...
            //
            try {
                // The transformation must match the block mode and padding the key was created
                // with, or cipher.init rejects the key.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                Logger.INSTANCE.logException("FingerPrintServiceError, unable to instantiate Cipher", e);
                return false;
            }

            Key key = loadKey();
            if (null == key) {
                //
                // Key does not exist, let's try to create it, and load it.
                //
                key = createKey();
                if (null == key) return false;
            }

            try {
                // The details of a keystore key can only be read through a factory from the same
                // provider.
                SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo;

                keyInfo = (KeyInfo)factory.getKeySpec((SecretKey)key, KeyInfo.class);
                //
                // If the device doesn't have a secure hardware / crypto processor to store the key,
                // then we might as well delete it.  The device isn't advanced enough to securely store
                // the secret key.
                // Emulators are exempt from this check.
                //
                if (!keyInfo.isInsideSecureHardware() && !EmulatorDetector.isEmulator()) {
                    deleteKey();
                    return false;
                }
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
                Logger.INSTANCE.logException("FingerPrintServiceError, unable to get key info", e);
                // Deleting the key here means the next initialize creates a fresh one.
                deleteKey();
                return false;
            }

            store = new PreferenceStore(context);
            ready = true;
            return true;
        }

        private KeyStore getKeyStore() {
            KeyStore ks = null;
            try {
                ks = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e ) {
                Logger.INSTANCE.logException("FingerprintService", e);
                return null;
            }

            try {
                // The Android keystore must be loaded, with a null parameter, before entries can
                // be read or deleted.
                ks.load(null);
            } catch (IOException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
                ks = null;
            } catch (NoSuchAlgorithmException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
                ks = null;
            } catch (CertificateException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
                ks = null;
            }

            return ks;
        }

        private Key loadKey() {
            KeyStore ks = getKeyStore();

            Key key = null;
            try {
                // Keystore keys have no password. This yields null when the alias does not exist
                // yet.
                key = ks.getKey(keyName, null);
            } catch (KeyStoreException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
            } catch (NoSuchAlgorithmException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
            } catch (UnrecoverableKeyException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
            }

            return key;
        }

        private Key createKey() {

            // A negative validity means every single use of the key needs its own fingerprint
            // authorization through a CryptoObject. Keys like this also require a secure lock
            // screen, and enrolling new fingerprints can permanently invalidate them.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyName,
                                                                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                                              .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                                              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                                              .setUserAuthenticationRequired(true)
                                                              .setUserAuthenticationValidityDurationSeconds(-1)
                                                              .build();
            KeyGenerator keyGen = null;

            try {
                keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                return null;
            }

            try {
                keyGen.init(spec);
            } catch (InvalidAlgorithmParameterException e) {
                return null;
            }

            SecretKey key = null;
            try {
                key = keyGen.generateKey();
            } catch (ProviderException e) {
                Logger.INSTANCE.logException("FingerprintService", e);
            }

            Log.d("FINGERPRINT_SERVICE", "Successfully created a secret key");
            return key;
        }

        private void deleteKey() {
            KeyStore ks = getKeyStore();

            try {
                ks.deleteEntry(keyName);
            } catch (KeyStoreException e) {
                Log.d("FINGERPRINT_SERVICE", "Error deleting the secret key");
            }
        }

        /**
         * The cipher must already be authorized by a successful authentication. Returns null if it
         * is null or the key setup never completed.
         */
        private String encryptBytes(byte[] bytes, Cipher cipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
            String encStr = null;

            if (null != cipher && ready) {
                // the encoding gives us bytes in a format that is readable as ASCII, so we are sure we can store this as a string.
                byte[] enc = Base64.encode(cipher.doFinal(bytes), Base64.DEFAULT);
                encStr = new String(enc, "UTF-8");
            }

            return encStr;
        }

        /**
         * Expects the Base64 text produced by encryptBytes; the line breaks that DEFAULT inserts
         * are accepted on decode.
         */
        private String decryptString(String encrypted, Cipher cipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
            String decStr = null;

            if (null != cipher && ready) {
                byte[] dec;
                //
                // We need to get back the bytes rather than a string.  Encrypt only accepts bytes, not a string.
                //
                dec = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

                //
                // When we turn these bytes back to a string we need a byte array in UTF-8 format, without this
                // the decoding doesn't work right.
                //
                decStr = new String(dec, "UTF-8");
            }

            return decStr;
        }

        private FingerprintManager.CryptoObject getCryptoObject() {
            return cryptoObject;
        }

        /**
         * Decryption needs the IV stored by the last prepareEncryptWithNewKey. Without one it
         * fails, and authenticate then treats that as an invalidated key.
         */
        private boolean prepareDecrypt() {
            if (!ready) return false;
            Key key = loadKey();
            if (null == key) return false;

            if (null == cryptoObject) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
            }

            // Without a stored init vector there is nothing to decrypt.
            String ivStr = BiometricManager.getInitVector(store);
            if (null == ivStr || ivStr.isEmpty()) return false;

            // The IV was stored with NO_WRAP. An AES block IV is 16 bytes, which is 24 Base64
            // characters.
            byte[] iv = Base64.decode(ivStr, Base64.NO_WRAP);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            try {
                // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so an
                // invalidated key ends up here and returns false.
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            } catch (InvalidKeyException e) {
                return false;
            } catch (InvalidAlgorithmParameterException e) {
                return false;
            }

            return true;
        }

        /**
         * Unlike prepareEncryptWithNewKey, this neither replaces an invalidated key nor stores the
         * IV. Data encrypted with a cipher prepared here cannot be decrypted later through
         * prepareDecrypt.
         */
        private boolean prepareEncrypt() {
            if (!ready) return false;

            Key key = loadKey();
            if (null == key) return false;

            if (null == cryptoObject) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
            }

            try {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (InvalidKeyException e) {
                return false;
            }

            return true;
        }

        private boolean prepareEncryptWithNewKey() {
            if (!ready) return false;
            Key key = loadKey();
            if (null == key) return false;
            if (null == cryptoObject) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
            }
            try {
                // The subclass catch must come before InvalidKeyException to be reached. After
                // recreating the key, the recursive call also stores the new IV.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyPermanentlyInvalidatedException e) {
                //
                // The key was permanently invalidated, so delete it and recreate it.
                //
                deleteKey();

                // Since, now we have removed this key, let's try again with a brand new one.
                if (null == createKey()) return false;

                //
                // We need to make a recursive call in order to load the new key and associate it
                // with the cipher...
                //
                return prepareEncryptWithNewKey();
            } catch (InvalidKeyException e) {
                return false;
            }

            //
            // Store the IV of this encryption so it can be decrypted later.
            //
            BiometricManager.setInitVector(store, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            return true;
        }

    }

    //region Private Member Variables

    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    private KeyCipher keyCipher;

    private AuthListener listener;

    private boolean initialized;
    private boolean errorOccurred = false;

    //endregion Private Member Variables

    //region public Methods

    /**
     * A convenience function to determine if the device has the required security hardware.
     * @param context The application context
     * @return true if yes, and false otherwise.
     */
    public static boolean isHardwareAvailable(Context context) {

        if (null == context) return false;

        // Null here means the platform offers no fingerprint service.
        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        if (null == fm) return false;	// Required hardware is not available.

        return fm.isHardwareDetected();
    }

    /**
     * A method to determine of the device is secure.
     * @param context The application context.
     * @return True if the device requires PIN, password, or sequence of fingers to unlock.  False otherwise.
     */
    public static boolean isDeviceSecure(Context context) {

        if (null == context) return false;

        KeyguardManager manager = context.getSystemService(KeyguardManager.class);
        if (null == manager) return false;

        return manager.isDeviceSecure();
    }

    /**
     * A convenience method to see if the device has fingerprints enrolled in order to get the authentication services.
     * @param context The application context.
     * @return True if we have fingerprints enrolled, false otherwise.
     */
    public static boolean hasEnrolledFingerprints(Context context) {

        if (null == context) return false;
        if (!FingerprintAuthenticator.isHardwareAvailable(context)) return false;

        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        // A secure lock screen is also required, because user-authenticated keys cannot be created
        // without one.
        return(null == fm ? false : isDeviceSecure(context) && fm.hasEnrolledFingerprints());
    }

    /**
     * Prepares the cipher for the given mode and starts fingerprint authentication with it.
     * Only one authentication may run at a time.
     */
    public AuthResult authenticate(Context context, AuthListener listener, int mode) {

        // When not initialized, nothing is attempted and ERROR_SERVICE_NOT_INITIALIZED is
        // returned.
        if (initialized) {
            AuthResult result = checkPreconditions(context, listener);
            if (result != AuthResult.PRECONDITIONS_MET) return result;

            boolean readyToAuthenticate = true;

            // The mode uses the Cipher constants: ENCRYPT_MODE stores a new IV, DECRYPT_MODE reads
            // it back.
            if (mode == Cipher.ENCRYPT_MODE) {
                readyToAuthenticate = keyCipher.prepareEncryptWithNewKey();
            } else if (mode == Cipher.DECRYPT_MODE) {
                readyToAuthenticate = keyCipher.prepareDecrypt();
            } else {
                return AuthResult.ERROR_UNSUPPORTED_MODE;
            }

            // Any prepare failure, including a missing IV, is handled as an invalidated key.
            // Deleting the key makes earlier ciphertext undecryptable, and the caller must call
            // initialize again, which creates a new key.
            if (!readyToAuthenticate) {
                //
                // The key was invalidated therefore we need to recreate it
                //
                keyCipher.deleteKey();
                initialized = false;
                return AuthResult.ERROR_KEY_INVALIDATED;
            }

            this.listener = listener;
            cancellationSignal = new CancellationSignal();
            // With no flags and a null handler, the callbacks below arrive on the main thread.
            fingerprintManager.authenticate(keyCipher.getCryptoObject(), cancellationSignal, 0, this, null);
        }

        return(initialized ? AuthResult.SUCCESS_STARTED_AUTHENTICATING : AuthResult.ERROR_SERVICE_NOT_INITIALIZED);
    }

    /**
     * Clearing the listener stops late callbacks from a cancelled attempt from reaching it. It
     * also lets checkPreconditions accept the next listener.
     */
    public void cancel() {
        if (null == cancellationSignal) return;
        cancellationSignal.cancel();
        cancellationSignal = null;
        listener = null;
    }

    /**
     * The cipher should be the one handed to onSuccess after a DECRYPT_MODE authentication.
     */
    public String decrypt(String encrypted, Cipher cipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        if (!initialized) return null;
        return keyCipher.decryptString(encrypted, cipher);
    }

    public void removeKey() {
        if (!initialized) return;
        keyCipher.deleteKey();
    }

    /**
     * IllegalBlockSizeException reaches the caller, which recovers from it; every other exception
     * is logged and turned into a null result.
     */
    public String encrypt(String string, Cipher cipher) throws IllegalBlockSizeException {
        String encrypted = null;
        if (!initialized) return null;
        try {
            encrypted = keyCipher.encryptBytes(string.getBytes("UTF-8"), cipher);
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (Exception e) {
            Logger.INSTANCE.logException("FingerprintService", e);
        }

        return encrypted;
    }

    public boolean canEncrypt() {
        if (!initialized) return false;
        return keyCipher.prepareEncrypt();
    }

    /**
     * Calling this again after success does nothing. After a failure the fields are reset so a
     * later call starts over.
     */
    public boolean initialize(Context context) {
        if (!FingerprintAuthenticator.isDeviceSecure(context)) return false;

        if (!initialized) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);

            keyCipher = new KeyCipher();
            if (!keyCipher.initialize(context)) {
                fingerprintManager = null;
                keyCipher = null;
                return false;
            }
            initialized = true;
        }

        return initialized;
    }

    public boolean hasError() {
        return errorOccurred;
    }


    public boolean isInitialized() {
        return initialized;
    }

    public void resetKey() {
        if (!initialized) return;
        keyCipher.deleteKey();
        // The new key goes under the same alias. The Cipher is not prepared here, so authenticate
        // prepares it again before use.
        keyCipher.createKey();
    }

    /**
     * No CryptoObject is passed, so onSuccess receives a null cipher.
     */
    public AuthResult authenticateWithoutCrypto(Context context, AuthListener listener) {
        if (initialized) {
            AuthResult result = checkPreconditions(context, listener);
            if (result != AuthResult.PRECONDITIONS_MET) return result;

            this.listener = listener;
            this.cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
        }

        return(initialized ? AuthResult.SUCCESS_STARTED_AUTHENTICATING : AuthResult.ERROR_SERVICE_NOT_INITIALIZED);
    }

    //endregion public Methods

    //region Fingerprint AuthenticationCallback Overrides

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Nothing shown resets this flag, so hasError stays true for the rest of this object's
        // life.
        errorOccurred = true;
        // The listener is captured before cancel() clears it.
        AuthListener finalListener = listener;
        cancel();

        if (null != finalListener) {

            // Send cancelled as the error code to differentiate going to Credential/PIN vs actual error messages.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {

                finalListener.onCancelled();
            }
            else {
                finalListener.onError(errMsgId, errString.toString());
            }
        }
        Logger.INSTANCE.logMessage("Fingerprint-onAuthenticationError", "ErrorMessageId=" + errMsgId + " ErrorMessage=" + errString);
    }

    /**
     * A non-matching finger does not end the attempt; the sensor keeps listening, so the user is
     * only asked to retry.
     */
    @Override
    public void onAuthenticationFailed() {
        AuthListener finalListener = listener;
        if (null != finalListener){
            finalListener.onRetry();
        }
    }

    //
    // Not authenticated, but one of our errors to tell the user.
    //
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        // These acquisition codes mean the finger was read badly, and the attempt keeps running.
        if(helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL ||
            helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST ||
            helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_SLOW ||
            helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_INSUFFICIENT
            ) {

            AuthListener finalListener = listener;
            if (null != finalListener)
                finalListener.onRetry();
        } else {

            // Any other help code (a dirty imager, a vendor hint) is recoverable too: the attempt
            // keeps running and the user is asked to retry.
            AuthListener finalListener = listener;

            if (null != finalListener)
                finalListener.onRetry();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        AuthListener finalListener = listener;
        cancel();

        // The CryptoObject is null for attempts started by authenticateWithoutCrypto.
        FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
        if (null != finalListener) {

            if (null != cryptoObject) {
                finalListener.onSuccess(cryptoObject.getCipher());
            } else {
                Logger.INSTANCE.logMessage("Fingerprint-onAuthenticationSucceeded", "CryptoObject is null");
                finalListener.onSuccess(null);
            }

        } else {
            Logger.INSTANCE.logMessage("Fingerprint-onAuthenticationSucceeded", "subscriber is null");
        }
    }

    //endregion Fingerprint AuthenticationCallback Overrides

    //region Private Methods


    private AuthResult checkPreconditions(Context context, AuthListener subscriber) {
        // This is also returned while a listener from an unfinished attempt is still registered.
        if (null == subscriber || listener != null) return AuthResult.ERROR_SUBSCRIBER_NOT_SPECIFIED;
        if (null != cancellationSignal) return AuthResult.ERROR_ALREADY_AUTHENTICATING;
        if (!isHardwareAvailable(context)) return AuthResult.ERROR_LACKS_REQUIRED_HARDWARE;
        if (!hasEnrolledFingerprints(context)) return AuthResult.ERROR_NO_ENROLLED_FINGERPRINTS;

        return AuthResult.PRECONDITIONS_MET;
    }

    //endregion Private Methods
}
