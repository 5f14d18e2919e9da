package com.rsa.mobilesdk.sdk.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RSACipher {
    public static final int RSA_DEFAULT_KEY_SIZE = 1024;
    public static final String DEFAULT_TRANSFORMATION = "RSA/NONE/PKCS1Padding";
    private static final String CRYPTO_METHOD = "RSA";
    private static Set<Integer> mValidKeySizes = new HashSet<Integer>();
    private static Set<String> mValidTransformation = new HashSet<String>();
    private static final String TAG = "RSACipher";

    static {
        mValidKeySizes.add(1024);
        mValidKeySizes.add(2048);
        mValidKeySizes.add(3072);
        mValidKeySizes.add(4096);

        mValidTransformation.add("RSA/NONE/PKCS1Padding");
        mValidTransformation.add("RSA/NONE/OAEPPadding");
        mValidTransformation.add("RSA/ECB/PKCS1Padding");
        mValidTransformation.add("RSA/ECB/OAEPPadding");
    }

    private int mKeySize = RSA_DEFAULT_KEY_SIZE;
    private String mTransformation = DEFAULT_TRANSFORMATION;

    public RSACipher(int keySize, String transformation) {
        PRNGFixes.apply();
        this.mKeySize = keySize;
        this.mTransformation = transformation;
    }

    private byte[] append(byte[] prefix, byte[] suffix) {
        byte[] toReturn = new byte[prefix.length + suffix.length];
        for (int i = 0; i < prefix.length; i++) {
            toReturn[i] = prefix[i];
        }
        for (int i = 0; i < suffix.length; i++) {
            toReturn[i + prefix.length] = suffix[i];
        }
        return toReturn;
    }

    private byte[] decodeWithBuffer(Cipher cipher, byte[] toDecode, int blockSize) throws BadPaddingException, IllegalBlockSizeException {
        byte[] responseDecryptBytes = new byte[0];
        byte[] decryptBufferBytes = new byte[toDecode.length > blockSize ? blockSize : toDecode.length];
        for(int decryptByteIndex = 0; decryptByteIndex < toDecode.length; decryptByteIndex++) {
            if (decryptByteIndex > 0 && decryptByteIndex % blockSize == 0) {
                byte[] decryptedResponseChunk = cipher.doFinal(decryptBufferBytes);
                responseDecryptBytes = append(responseDecryptBytes, decryptedResponseChunk);
                int remainingBytes = toDecode.length - decryptByteIndex;
                decryptBufferBytes = new byte[decryptByteIndex + blockSize > toDecode.length ? remainingBytes : blockSize];
            }
            decryptBufferBytes[decryptByteIndex % blockSize] = toDecode[decryptByteIndex];
        }
        byte[] decryptedResponseChunk = cipher.doFinal(decryptBufferBytes);
        responseDecryptBytes = append(responseDecryptBytes, decryptedResponseChunk);
        return responseDecryptBytes;
    }

    private int getBlockSize(int keySize, String transformation, int mode) {
        int blockSize = 0;
        // For encryption, the padding overhead is subtracted from the block size: 11 bytes for
        // PKCS#1 v1.5, 42 for OAEP (SHA-1).
        final int EME = (transformation.equals(mTransformation))? (transformation.contains("OAEP") ? 42 : 11) : 0;
        if(mode == Cipher.ENCRYPT_MODE) {
            blockSize = ((keySize / 8) - EME);
        } else {
            blockSize = (keySize / 8);
        }
        return blockSize;
    }

    public static boolean isValidKeySize(int keySize) {
        return mValidKeySizes.contains(keySize);
    }

    public static boolean isValidTransformation(String transformation) {
        return mValidTransformation.contains(transformation);
    }

    private PrivateKey stringToPrivateKey(String secretKeyString) {
        PrivateKey secretKeyObject = null;
        try {
            if(secretKeyString.contains("-----BEGIN PRIVATE KEY-----") || secretKeyString.contains("-----END PRIVATE KEY-----")) {
                secretKeyString = secretKeyString.replace("-----BEGIN PRIVATE KEY-----", "");
                secretKeyString = secretKeyString.replace("-----END PRIVATE KEY-----", "");
            }
            final byte[] keyBytes = Base64.decode(secretKeyString, Base64.DEFAULT);
            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            final KeyFactory keyFactory = KeyFactory.getInstance(CRYPTO_METHOD);
            secretKeyObject = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return secretKeyObject;
    }

    private PublicKey stringToPublicKey(String secretKeyString) {
        PublicKey secretKeyObject = null;
        try {
            if(secretKeyString.contains("-----BEGIN PUBLIC KEY-----") || secretKeyString.contains("-----END PUBLIC KEY-----")) {
                secretKeyString = secretKeyString.replace("-----BEGIN PUBLIC KEY-----", "");
                secretKeyString = secretKeyString.replace("-----END PUBLIC KEY-----", "");
            }
            final byte[] keyBytes = Base64.decode(secretKeyString, Base64.DEFAULT);
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            final KeyFactory keyFactory = KeyFactory.getInstance(CRYPTO_METHOD);
            secretKeyObject = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return secretKeyObject;
    }

    public String decrypt(String toDecrypt, String secretKeyEnc) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decryptedBytes = decryptToBytes(toDecrypt, secretKeyEnc);
        return new String(decryptedBytes, "UTF-8");
    }

    public String decryptToBase64(String toDecrypt, String secretKeyEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decryptedBytes = decryptToBytes(toDecrypt, secretKeyEnc);
        return Base64.encodeToString(decryptedBytes, Base64.DEFAULT);
    }

    public byte[] decryptToBytes(String toDecrypt, String privateKeyEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey privateKey = stringToPrivateKey(privateKeyEnc);
        Cipher cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] returnBytes = Base64.decode(toDecrypt, Base64.DEFAULT);
        byte[] xorMaterialDecrypted;
        int blockSize = getBlockSize(mKeySize, mTransformation, Cipher.DECRYPT_MODE);
        if(returnBytes.length > blockSize) {
            xorMaterialDecrypted = decodeWithBuffer(cipher, returnBytes, blockSize);
        } else {
            xorMaterialDecrypted = cipher.doFinal(returnBytes);
        }
        return xorMaterialDecrypted;
    }

    public String encryptToBase64(String toEncrypt, String secretKeyEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = stringToPublicKey(secretKeyEnc);
        Cipher cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] bytesToEncrypDecode = Base64.decode(toEncrypt, Base64.DEFAULT);
        byte[] xorMaterialEncrypted;
        int blockSize = getBlockSize(mKeySize, mTransformation, Cipher.ENCRYPT_MODE);
        if(bytesToEncrypDecode.length > blockSize) {
            xorMaterialEncrypted = decodeWithBuffer(cipher, bytesToEncrypDecode, blockSize);
        } else {
            xorMaterialEncrypted = cipher.doFinal(bytesToEncrypDecode);
        }
        return Base64.encodeToString(xorMaterialEncrypted, Base64.DEFAULT);
    }

    public byte[] encryptToBytes(String toEncrypt, String secretKeyEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = stringToPublicKey(secretKeyEnc);
        Cipher cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] bytesToEncrypDecode = toEncrypt.getBytes();
        byte[] xorMaterialEncrypted;
        int blockSize = getBlockSize(mKeySize, mTransformation, Cipher.ENCRYPT_MODE);
        if(bytesToEncrypDecode.length > blockSize) {
            xorMaterialEncrypted = decodeWithBuffer(cipher, bytesToEncrypDecode, blockSize);
        } else {
            xorMaterialEncrypted = cipher.doFinal(bytesToEncrypDecode);
        }
        return xorMaterialEncrypted;
    }

    public KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(CRYPTO_METHOD);
        kpg.initialize(mKeySize);
        return kpg.genKeyPair();
    }

    public String encryptToBase64(byte[] xor, String secretKeyEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = stringToPublicKey(secretKeyEnc);
        Cipher cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] xorMaterialEncrypted;
        int blockSize = getBlockSize(mKeySize, mTransformation, Cipher.ENCRYPT_MODE);
        xorMaterialEncrypted = (xor.length > blockSize)? decodeWithBuffer(cipher, xor, blockSize) : cipher.doFinal(xor);
        return Base64.encodeToString(xorMaterialEncrypted, Base64.DEFAULT);
    }
}
