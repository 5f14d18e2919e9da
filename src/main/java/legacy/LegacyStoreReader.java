/*
 * Holds the records from the last successful migrate: load swaps in the given list without copying
 * it, and readAll hands out a new list over the same maps and byte arrays.
 */
package legacy;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Records of the legacy store last read by LegacyDatabase.migrate, each a map of tag to value.
 */
public class LegacyStoreReader {

	private static ArrayList<HashMap<String, byte[]>> records = new ArrayList<HashMap<String, byte[]>>();

	static synchronized void load(ArrayList<HashMap<String, byte[]>> read) {
		records = read;
	}

	public static synchronized ArrayList<HashMap<String, byte[]>> readAll() {
		return new ArrayList<HashMap<String, byte[]>>(records);
	}
}
