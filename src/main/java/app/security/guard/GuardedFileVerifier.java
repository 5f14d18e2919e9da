/*
 * Checks a guarded file's SHA-1 against the guard file at this object's path, read as INI, where
 * section File-<name> holds SHA1 and SHA1_EXPIRED keys. verify returns on an active match and
 * otherwise throws an expired or mismatch exception.
 */
package app.security.guard;

class GuardedFileVerifier extends GuardedFile {
    private String label = null;
    
    GuardedFileVerifier(String pathname) {
        super(pathname);
    }
    
    void verify(GuardedFile file) 
            throws ExpiredChecksumException, GuardFileException, ChecksumMismatchException, LoadException {
        Sha1Digest ini = new Sha1Digest(); // working variable
        Sha1Digest fileChecksum  = file.getChecksum();
        
        String fileName = file.getFileName();
        
        // Runs after fileChecksum was fetched; it is the same object, so computing it here fills
        // that reference.
        file.ensureLoaded(); //ensures fileChecksum valid
        
        IniFileReader iniReader = new IniFileReader(this.path);        
        if (false == readChecksum(iniReader, fileName, "SHA1", ini)) {
            throw new ChecksumMismatchException(this.path + ":  File was not listed in this guard file");
        }
        
        if (fileChecksum.matches(ini)) {
            return;
        }
        
        // Saved now because the next readChecksum overwrites ini; if SHA1_EXPIRED is absent, ini
        // is left untouched and the message shows the active value twice.
        String iniErrStringPreviousHash = ini.toString();
        if (true == readChecksum(iniReader, fileName,  "SHA1_EXPIRED", ini) &&
            true == fileChecksum.matches(ini)) {
            throw new ExpiredChecksumException(this.path + ":  File's Sha1 value " + 
                fileChecksum.toString() +  " matches an expired listing.");
        }
        
        throw new ChecksumMismatchException(this.path + ":  File's Sha1 value " + 
                fileChecksum.toString() + " did not match both the active and expired Sha1 checksums of " + 
                iniErrStringPreviousHash + " and " + ini.toString());
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = new String(value);
    }
    
    /**
     * Returns false for a missing key or an unparsable value, so both cases look alike to verify;
     * each call rereads and reparses the INI file.
     */
    protected boolean readChecksum(IniFileReader iniReader, String name, String key, Sha1Digest fileChecksum) {
        String checksum = iniReader.readIniValue("File-" + name, key);
        if (null != checksum) {
            try {
                fileChecksum.parse(checksum);
                return true;
            } catch (Sha1FormatException e) {
                return false;
            }
        }
        return false;
    }
}
