/*
 * Because it extends IniNode, a section entry holds its keys as children. Sections have a null
 * value.
 */
package ini;

/**
 * A named ini entry: a section (whose keys are its children) or a key with its value.
 */
public class IniEntry extends IniNode {
    public final String name;
    public final String value;

    public IniEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
