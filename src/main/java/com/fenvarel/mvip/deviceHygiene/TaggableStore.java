package com.fenvarel.mvip.deviceHygiene;

import com.symantec.starmobile.stapler.ITaggable;

import java.util.HashMap;

/**
 * Each ScanJob creates its own instance as its tag store.
 */
public class TaggableStore implements ITaggable {
    private final HashMap<String, String> tags;

    public TaggableStore() {
        tags = new HashMap<>();
    }

    /** A key tagged again keeps its earlier values: they are joined with ','. */
    @Override
    public void tag(String key, String value) {
        String old = tags.get(key);
        tags.put(key, old == null ? value : old + "," + value);
    }

    @Override
    public String tag(String key) {
        return tags.get(key);
    }
}
