// Stand-in for the scanning engine SDK (com.symantec.starmobile.engine.AbstractPropertyBag): properties by numeric key.
package com.symantec.starmobile.engine;

import java.util.TreeMap;

public abstract class AbstractPropertyBag {
    private final TreeMap<Integer, Object> properties = new TreeMap<Integer, Object>();

    public void set(int key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
