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
		SectionNameFilter filter = this.new SectionNameFilter(name);
		ini.setFilter(filter);
		ini.parse();
		
		IniNode sections = ini.getSections();
		if(sections.size() == 0) {
			// Not found. Accommodate case where the section does not exist in the
			// ini file.
			return null;		
		}
		if (sections.size() > 1) {
			throw new IllegalStateException("IniFile::getIniString(String,String): more than one instance of " + name + "found");
		}

		// get the key out of that section
		IniNode section = sections.get(0);
		String value = section.getValue(key);
		return value;
	}

	/**
	 * Keeps only sections whose name equals the given section name, ignoring case.
	 */
	private class SectionNameFilter implements IniFilter {

		private String sectionName;

		SectionNameFilter(String sectionName) {
			this.sectionName = sectionName;
		}

		/*
		 * Adds an accepted section to the sections being read.
		 */
		@Override
		public void collect(IniNode sections, IniEntry section) {
			sections.add(section);
		}

		/*
		 * Returns whether the section's name equals the searched section name, ignoring case.
		 */
		@Override
		public boolean accepts(IniEntry section) {

			if (sectionName.equalsIgnoreCase(section.name))
				return true;
			return false;
		}

	} // end of inner class

}
