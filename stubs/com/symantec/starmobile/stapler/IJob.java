// Stand-in for the scanning engine SDK (com.symantec.starmobile.stapler.IJob): a queued scan job.
package com.symantec.starmobile.stapler;

public interface IJob {
    Object getTarget();

    ITaggable getTaggable();
}
