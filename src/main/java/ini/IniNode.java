/*
 * Ordered list of entries, used both for a file's sections and a section's keys. It keeps
 * insertion order and allows duplicates.
 */
package ini;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of ini entries: the sections of a file, or the keys of a section.
 */
public class IniNode {
    private final List<IniEntry> entries = new ArrayList<IniEntry>();

    public void add(IniEntry entry) {
        entries.add(entry);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size()-1.
     */
    public IniEntry get(int index) {
        return entries.get(index);
    }

    /** The value of the first entry with that name (ignoring case), or null. */
    public String getValue(String name) {
        // The match ignores case and the first match wins. With "Key=1" followed by "KEY=2",
        // getValue("key") gives "1".
        for (IniEntry entry : entries) {
            if (entry.name.equalsIgnoreCase(name)) {
                return entry.value;
            }
        }
        return null;
    }
}
