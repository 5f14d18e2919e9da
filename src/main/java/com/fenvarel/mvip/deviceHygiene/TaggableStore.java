package com.fenvarel.mvip.deviceHygiene;

import com.symantec.starmobile.stapler.ITaggable;

import java.util.HashMap;

/**
 * Each ScanJob creates its own instance as its tag store.
 */
public class TaggableStore implements ITaggable {

    public TaggableStore() {
        new HashMap<>();
    }
}
