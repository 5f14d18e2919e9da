/*
 * Cleanup helpers: close swallows an IOException, and delete removes a tree depth first, children
 * before their directory.
 */
package util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Quiet closing and recursive deleting.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Closes the stream if there is one; a close error is ignored. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that won't close
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything under it.
     *
     * @return true if nothing is left at the path
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // listFiles returns null for a plain file or an unreadable directory, which skips the
        // recursion. A child's failed delete is not reported, but it leaves the parent non-empty,
        // so the parent's delete fails and the result is false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        // Also true when nothing existed at the path to begin with.
        return file.delete() || !file.exists();
    }
}
