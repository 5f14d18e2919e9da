/*
 * Static helpers that turn strings and streams into the forms the SDK sends: Base64 text,
 * lowercase hex SHA-256, UTF-8 byte streams, and the Base64 SHA-256 digests of the app's signing
 * certificates. The helpers share no state, and the private constructor stops the class from being
 * instantiated. The digest and certificate helpers do not throw on failure. They log the cause
 * through RsaLogger.withCause and then return null or an empty list.
 */
package com.rsa.mobilesdk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the SafetyNet check and the validation backend client.
 */
public final class Utils {

    private static final String TAG = "Utils";

    private Utils() {
    }

    /**
     * UTF-8 bytes as Base64 without line breaks; null stays null.
     */
    public static String convertToBase64(String value) {
        if (value == null) {
            return null;
        }
        // NO_WRAP keeps the result on one line, with no line feed every 76 characters, so it can
        // be placed in a single-line field as it is.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * SHA-256 of the UTF-8 bytes as lowercase hex; null stays null.
     */
    public static String hashSha256(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking widens the byte to 0..255, so each byte gives exactly two digits. For
                // example, 0x0A gives "0a" and 0xF3 gives "f3", and the 32-byte digest becomes 64
                // characters.
                builder.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            RsaLogger.withCause(TAG, e);
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Reads the ANDROID_ID setting through the context's content resolver. The annotation only
        // silences the lint warning about reading a hardware id.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Base64 SHA-256 digests of the app's signing certificates, the form SafetyNet reports in
     * apkCertificateDigestSha256.
     */
    @SuppressWarnings("deprecation")
    public static List<String> getApkCertificateDigests(Context context) {
        List<String> digests = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From API 28 the signers come from SigningInfo, which replaces the deprecated
            // signatures field. Below API 28, GET_SIGNATURES is the only source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures != null) {
                // One MessageDigest serves every certificate. digest() resets it after each call,
                // so nothing carries over from one certificate into the next.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (Signature signature : signatures) {
                    digests.add(Base64.encodeToString(md.digest(signature.toByteArray()), Base64.NO_WRAP));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            RsaLogger.withCause(TAG, e);
        }
        // The list is empty, not null, when the package can't be found, SHA-256 is unavailable or
        // there are no signers, so callers can always iterate it.
        return digests;
    }

    public static InputStream convertStringToInputStream(String value) {
        // The caller owns the returned stream. A null value throws NullPointerException from
        // getBytes.
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertInputStreamToString(InputStream in) throws IOException {
        // Copies the stream to its end in 4096-byte chunks and decodes all the bytes at once as
        // UTF-8, so a multibyte character split across two chunks still decodes whole. The stream
        // is left open for the caller to close.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * True for plain http URLs; everything else is opened as https.
     */
    public static boolean isHttpUrl(String url) {
        return url != null && url.toLowerCase(Locale.US).startsWith("http://");
    }
}
