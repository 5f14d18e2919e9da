/*
 * Holds 20 digest bytes, or null until compute, computeFromFile or parse sets them. The byte-array
 * constructor copies its input, so later changes to the caller's array don't alter the digest.
 * matches compares the bytes and toString gives lowercase hex.
 */
package app.security.guard;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A SHA-1 value: computed from data or a file, or parsed from 40 hex digits.
 */
class Sha1Digest {
    private byte[] value;

    Sha1Digest() {
    }

    Sha1Digest(byte[] value) {
        this.value = value.clone();
    }

    boolean isComputed() {
        return value != null;
    }

    /**
     * A new MessageDigest on each call, so instances share no digest state.
     */
    private static MessageDigest sha1() throws LoadException {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new LoadException("Sha1Digest", "SHA-1", CryptoUtil.describe(e));
        }
    }

    void compute(byte[] data) throws LoadException {
        value = sha1().digest(data);
    }

    void computeFromFile(String path) throws GuardFileException, LoadException {
        MessageDigest md = sha1();
        try (InputStream in = new FileInputStream(path)) {
            // Reads in 8 KiB blocks, so a large file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new GuardFileException(path + ": " + e.getMessage(), e);
        }
        value = md.digest();
    }

    void parse(String hex) throws Sha1FormatException {
        String s = hex.trim();
        // The trimmed text must be exactly 40 hex digits in either case; 39 or 41 digits are
        // refused.
        if (!s.matches("[0-9a-fA-F]{40}")) {
            throw new Sha1FormatException("Sha1Digest::parse(String)", "not a SHA-1 value: " + hex);
        }
        byte[] parsed = new byte[20];
        for (int i = 0; i < 20; i++) {
            // Each pair of digits is one byte: "0a" gives 10, and "ff" gives 255, stored as -1.
            parsed[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        value = parsed;
    }

    boolean matches(Sha1Digest other) {
        // Two digests with no value do not match each other.
        return value != null && other.value != null && Arrays.equals(value, other.value);
    }

    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
