/*
 * IniParser calls accepts for each header, then collect to place each accepted section.
 */
package ini;

/**
 * Chooses which sections a parser keeps and how it keeps them.
 */
public interface IniFilter {
    boolean accepts(IniEntry section);

    void collect(IniNode sections, IniEntry section);
}
