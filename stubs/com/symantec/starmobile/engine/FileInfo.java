// Stand-in for the scanning engine SDK (com.symantec.starmobile.engine.FileInfo): a file target of a scan job.
package com.symantec.starmobile.engine;

public interface FileInfo {
    void set(int key, Object value);
}
