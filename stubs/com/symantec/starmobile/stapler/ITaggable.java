// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler.ITaggable): tags that steer a job.
package com.symantec.starmobile.stapler;

public interface ITaggable {
    /** Adds a value under the key; a key may carry several values. */
    void tag(String key, String value);

    /** The value tagged under the key, or null. */
    String tag(String key);
}
