/*
 * Line-based ini reader. parse() rebuilds the section list from the file each time it runs,
 * attaching each key line to the most recent header. getSections() returns the result of the last
 * parse, and an empty node before the first. When a filter is set, it decides which sections are
 * kept and where they go.
 */
package ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

/**
 * Reads an ini file: "[Section]" headers, "key=value" lines, ';' and '#' comments.
 */
public class IniParser {
    private final File file;
    private final String charset;
    private IniFilter filter;
    private IniNode sections = new IniNode();

    public IniParser(File file, String charset) {
        this.file = file;
        this.charset = charset;
    }

    /** Without a filter every section is kept. */
    public void setFilter(IniFilter filter) {
        this.filter = filter;
    }

    public void parse() {
        sections = new IniNode();
        // An unknown charset name fails with UnsupportedEncodingException, which is an
        // IOException. Like read errors, it leaves parse() as an UncheckedIOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            IniEntry section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Comments count only at the start of a line. A ';' after a value stays part of
                // the value.
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Brackets and surrounding spaces are stripped, so "[ Main ]" gives the name
                    // "Main". The section is added before its keys are read, and the keys join it
                    // later through the same reference.
                    section = new IniEntry(line.substring(1, line.length() - 1).trim(), null);
                    if (filter == null) {
                        sections.add(section);
                    } else if (filter.accepts(section)) {
                        // A rejected section is still tracked as current, so its keys are read
                        // into it and then discarded along with it.
                        filter.collect(sections, section);
                    }
                    continue;
                }
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' or with an empty key, and keys that appear before
                // the first header are dropped. The value is everything after the first '=', so
                // "a=b=c" gives key "a" and value "b=c".
                if (section != null && eq > 0) {
                    section.add(new IniEntry(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public IniNode getSections() {
        return sections;
    }
}
