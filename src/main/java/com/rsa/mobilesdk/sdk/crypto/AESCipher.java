package com.rsa.mobilesdk.sdk.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCipher {

    private static final int IV_LENGTH_BYTES = 16;
    private static final int AES_KEY_LENGTH = 256;
    private static final String TAG = "AESCipher";
    public static final String DEFAULT_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";

    private static Set<String> mValidTransformation = new HashSet<String>();

    static {
       mValidTransformation.add("AES/CBC/ISO10126Padding");
       mValidTransformation.add("AES/CBC/NoPadding");
       mValidTransformation.add("AES/CBC/PKCS5Padding");
       mValidTransformation.add("AES/CFB/ISO10126Padding");
       mValidTransformation.add("AES/CFB/NoPadding");
       mValidTransformation.add("AES/CFB/PKCS5Padding");
       mValidTransformation.add("AES/CTR/ISO10126Padding");
       mValidTransformation.add("AES/CTR/NoPadding");
       mValidTransformation.add("AES/CTR/PKCS5Padding");
    }

    private AESCipher() {
    }

    private static String byteToBase64String(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decrypt(byte[] ivBytes, byte[] secret, byte[] encryptedText, String transformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher cipher = getCipher(Cipher.DECRYPT_MODE, ivBytes, secret, transformation);
        return cipher.doFinal(encryptedText);
    }

    public static String decryptPayload(String encryptString, String secret, String iv, String transformation) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encryptedByte = stringToByte(encryptString);
        byte[] secretByte = stringToByte(secret);
        byte[] ivEncodedByte = stringToByte(iv);
        SecretKeySpec keys = new SecretKeySpec(secretByte, ALGORITHM);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, keys, new IvParameterSpec(ivEncodedByte));
        byte[] results = cipher.doFinal(encryptedByte);

        return new String(results, "UTF-8");
    }

    public static byte[] encrypt(byte[] ivBytes, SecretKey secret, byte[] plainText, String transformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
        return cipher.doFinal(plainText);
    }

    public static AESCryptoResponse encryptPayload(String payload, String transformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        final SecretKey secret = generateSecretKey();
        final byte[] ivBytes = getIvBytes();
        final byte[] plainText = payload.getBytes();

        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
        byte[] cipherIv = cipher.getIV();
        byte[] encryptedBytes = cipher.doFinal(plainText);

        final String cryptedString, secretString, ivString;

        cryptedString = byteToBase64String(encryptedBytes);
        secretString = byteToBase64String(secret.getEncoded());
        ivString = byteToBase64String(cipherIv);

        return new AESCryptoResponse(secretString, cryptedString, ivString);
    }

    /**
     * Generates a new AES secret key, or returns null if AES is unavailable.
     */
    private static SecretKey generateSecretKey() {
        SecretKey secret = null;
        try {
            final KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
            secret = keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return secret;
    }

    private static Cipher getCipher(int mode, byte[] ivBytes, byte[] secret, String transformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        final SecretKeySpec key = new SecretKeySpec(secret, "AES");

        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, iv);
        return cipher;
    }

    /**
     * Method to generate IV
     */
    private static byte[] getIvBytes() {
        PRNGFixes.apply();
        final SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[IV_LENGTH_BYTES];
        random.nextBytes(bytes);
        return bytes;
    }

    public static boolean isValidTransformation(String transformation) {
        return mValidTransformation.contains(transformation);
    }

    private static byte[] stringToByte(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static class AESCryptoResponse {
        private String aesSecretKey;
        private String formatedString;
        private String ivBytes;

        public AESCryptoResponse() {

        }

        public String getAesSecretKey() {
            return aesSecretKey;
        }

        public String getFormatedString() {
            return formatedString;
        }

        public String getIv() {
            return ivBytes;
        }

        public void setAesSecretKey(String aesSecretKey) {
            this.aesSecretKey = aesSecretKey;
        }

        public void setFormatedString(String formatedString) {
            this.formatedString = formatedString;
        }

        public void setIv(String ivBytes) {
            this.ivBytes = ivBytes;
        }

        public AESCryptoResponse(String aesSecretKey, String formatedString, String ivBytes) {
            this.aesSecretKey = aesSecretKey;
            this.formatedString = formatedString;
            this.ivBytes = ivBytes;
        }
    }
}
