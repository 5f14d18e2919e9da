package app.security.guard;

import java.io.File;

import ini.IniEntry;
import ini.IniFilter;
import ini.IniNode;
import ini.IniParser;

/**
 * Extends GuardedFile only to reuse its path field.
 */
class IniFileReader extends GuardedFile {
    IniFileReader(String pathname) {
        this.path = pathname;
    }

    /**
	 * Reads the value of an Ini file key from a particular section.
	 * 
	 * @param name		 Name of the section
	 * @param key		 Name of the key (ie: SHA1)
	 * @return String    Returns the value of the key, or null if the section does not exist.
	 **/
	String readIniValue(String name, String key) {

		if (this.path.length() == 0) {
			throw new IllegalStateException("IniFile::getIniString(String,String): m_strName must be set");
		}

		// get the ini file section
		File iniFile = new File(this.path);
		// The file is read as ISO-8859-1, so every byte maps to a character.
		IniParser ini = new IniParser(iniFile, "ISO-8859-1");
		KeyNameFilter filter = this.new KeyNameFilter(name);
		ini.setFilter(filter);
		ini.parse();
		
		IniNode keySecs = ini.getSections();
		if(keySecs.size() == 0) {
			// Not found. Accommodate case where the section does not exist in the
			// ini file.
			return null;		
		}
		if (keySecs.size() > 1) {
			throw new IllegalStateException("IniFile::getIniString(String,String): more than one instance of " + name + "found");
		}

		// get the key out of that section
		IniNode keyKeys = keySecs.get(0);
		String value = keyKeys.getValue(key);
		return value;
	}

	/**
	 * Constructed with the section name, not the key name. It keeps only entries whose name equals
	 * that name, ignoring case.
	 */
	private class KeyNameFilter implements IniFilter {

		private String key;

		KeyNameFilter(String key) {
			this.key = key;
		}

		/*
		 * Adds an accepted entry to the section being read.
		 */
		@Override
		public void collect(IniNode iniSection, IniEntry key) {
			iniSection.add(key);
		}

		/*
		 * Returns whether the entry's name equals the searched key, ignoring case.
		 */
		@Override
		public boolean accepts(IniEntry keySection) {

			if (key.equalsIgnoreCase(keySection.name))
				return true;
			return false;
		}

	} // end of inner class

}
