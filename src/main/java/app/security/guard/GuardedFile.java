/*
 * Holds a file path with a lazily computed SHA-1 checksum; ensureLoaded computes it from the file
 * only if not yet computed.
 */
package app.security.guard;

class GuardedFile {
    protected String path;
    protected Sha1Digest checksum = new Sha1Digest();
    
    GuardedFile() {
    }
    
    GuardedFile(String path) {
        this.path = path;
    }
    
    String getFileName() {
        // A backslash wins over a slash: "a/b\c" gives "c", while "a\b/c" gives "b/c".
        int index = path.lastIndexOf('\\');

        if (-1 == index) {
            index = path.lastIndexOf('/');
        }

        if (-1 == index) {
            return path;
        }
        return path.substring(index + 1);
    }
    
    void ensureLoaded() throws GuardFileException, LoadException {
        if (!checksum.isComputed()) {
            checksum.computeFromFile(this.path);
        }
    }
    
    Sha1Digest getChecksum() {
        return checksum;
    }
}
