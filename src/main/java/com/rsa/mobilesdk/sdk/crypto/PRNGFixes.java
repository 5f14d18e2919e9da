/*
 * Repairs SecureRandom on API 16 to 18 in two steps. First it seeds the native OpenSSL generator
 * with 1024 bytes from /dev/urandom. Then it places a provider whose SHA1PRNG reads /dev/urandom
 * directly at the top of the provider list. After one successful run, later calls to apply()
 * return at once. SecureRandom instances created before apply() keep their old provider.
 */
package com.rsa.mobilesdk.sdk.crypto;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak SecureRandom seeding of Android 4.1 to 4.3 (API 16 to 18): seeds the
 * OpenSSL PRNG and installs a /dev/urandom backed SHA1PRNG as the top provider. Other releases
 * need nothing, so apply() leaves them unchanged.
 */
public final class PRNGFixes {

    private static final int VERSION_CODE_JELLY_BEAN = 16;
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;
    /**
     * Guarded by the class lock of apply(). It is set only after both steps succeed, so if seeding
     * fails, a later call tries again.
     */
    private static boolean sApplied;

    private PRNGFixes() {
    }

    public static synchronized void apply() {
        if (sApplied || Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN
                || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        try {
            // Uses reflection because NativeCrypto is a hidden platform class. A missing class or
            // method ends in the SecurityException below.
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            byte[] seed = new byte[1024];
            try (DataInputStream in = new DataInputStream(new FileInputStream(LinuxPRNGSecureRandom.URANDOM))) {
                in.readFully(seed);
            }
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
            // RAND_load_file is asked to mix in 1024 more bytes, read from /dev/urandom itself.
            nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, LinuxPRNGSecureRandom.URANDOM.getPath(), 1024L);
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // The top SHA1PRNG provider is checked by name so that repeated installs do not stack.
        // Position 1 is the highest priority, so getInstance("SHA1PRNG") and new SecureRandom()
        // pick this provider.
        if (providers == null || providers.length < 1 || !"LinuxPRNG".equals(providers[0].getName())) {
            Security.insertProviderAt(new LinuxPRNGProvider(), 1);
        }
        sApplied = true;
    }

    private static class LinuxPRNGProvider extends Provider {
        LinuxPRNGProvider() {
            super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
            // The JCA creates the class from this name through reflection. That is why
            // LinuxPRNGSecureRandom is public and static with a no-argument constructor.
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationType", "Software");
        }
    }

    /**
     * Reads from and mixes seeds into /dev/urandom.
     */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        static final File URANDOM = new File("/dev/urandom");
        /**
         * One static lock shared by all instances serialises every read and write of /dev/urandom.
         */
        private static final Object LOCK = new Object();

        @Override
        protected void engineSetSeed(byte[] bytes) {
            synchronized (LOCK) {
                // Writing to /dev/urandom mixes the bytes into the kernel pool. It does not
                // replace what the device returns.
                try (OutputStream out = new FileOutputStream(URANDOM)) {
                    out.write(bytes);
                } catch (IOException e) {
                    // mixing in a seed is best effort, as on the platform
                }
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            synchronized (LOCK) {
                // A new stream is opened on every call, and readFully either fills the whole array
                // or throws.
                try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
                    in.readFully(bytes);
                } catch (IOException e) {
                    throw new SecurityException("Failed to read from " + URANDOM, e);
                }
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            // A size of 0 gives an empty array, and a negative size throws
            // NegativeArraySizeException.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
