/*
 * Checks the stream copy and read helpers across many buffer refills, and how closeFinally treats
 * a failing close depending on whether a body exception is given.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

public class StreamUtilsTest {
    @Test
    public void copiesAndReadsAllBytesAcrossBufferRefills() throws IOException {
        final byte[] data = new byte[20000];
        // A repeating byte pattern, so any dropped, repeated or reordered chunk changes the
        // content.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64-byte buffer needs 313 reads for 20000 bytes, and the returned count must be the
        // total copied.
        assertEquals(data.length, StreamUtilsKt.copyTo(new ByteArrayInputStream(data), out, 64));
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, StreamUtilsKt.readAllBytes(new ByteArrayInputStream(data)));
    }

    @Test
    public void closeFailureIsSuppressedIntoTheBodyCauseElseRethrown() {
        final IOException closeFailure = new IOException("close");
        final Closeable failing = () -> { throw closeFailure; };
        final IllegalStateException cause = new IllegalStateException("body");
        // With a body cause, the close failure is attached to it as suppressed and not thrown.
        CloseableUtilsKt.closeFinally(failing, cause);
        assertSame(closeFailure, cause.getSuppressed()[0]);
        try {
            // With a null cause, the close failure itself is rethrown unchanged.
            CloseableUtilsKt.closeFinally(failing, null);
            fail();
        } catch (Exception e) {
            assertSame(closeFailure, e);
        }
    }
}
