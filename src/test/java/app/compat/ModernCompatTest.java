/*
 * Checks, under Robolectric, that ModernCompat attaches a close failure to a body exception
 * through the platform's suppressed-exception list, and that its handler factory yields a
 * ModernAuthHandler.
 */
package app.compat;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.compat.handler.modern.ModernAuthHandler;
import app.compat.modern.ModernCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModernCompatTest {
    @Test
    public void suppressesThroughThePlatformAndCreatesTheModernHandler() {
        final ModernCompat compat = new ModernCompat();
        final IllegalStateException cause = new IllegalStateException("body");
        final RuntimeException closeFailure = new RuntimeException("close");
        compat.addSuppressed(cause, closeFailure);
        // The close failure must be the first suppressed entry on the body exception itself, not
        // on some wrapper.
        assertSame(closeFailure, cause.getSuppressed()[0]);
        assertTrue(compat.createAuthHandler() instanceof ModernAuthHandler);
    }
}
