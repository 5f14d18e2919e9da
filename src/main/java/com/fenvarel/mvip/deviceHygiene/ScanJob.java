/*
 * Scan job holding one target object and a tag store that callers fill before queueing.
 */
package com.fenvarel.mvip.deviceHygiene;

import com.symantec.starmobile.stapler.IJob;
import com.symantec.starmobile.stapler.ITaggable;

public class ScanJob implements IJob {
    private Object target;
    protected TaggableStore taggable;
    private static long jobCount;

    public ScanJob(DeviceHygieneScanner scanner) {
        jobCount++;
        this.taggable = new TaggableStore();
    }

    /**
     * Gives target text for error reports; an unset target gives an empty string.
     */
    protected String describeTarget() {
        Object target = getTarget();
        return target == null ? "" : target.toString();
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return this.target;
    }

    /**
     * Returns the same store on each call, so callers' tags stay on the job.
     */
    public ITaggable getTaggable() {
        return this.taggable;
    }
}
