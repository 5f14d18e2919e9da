// Stand-in for the scanning engine SDK (com.symantec.starmobile.accesspoint.AccessPointInfo): a Wi-Fi access point target.
package com.symantec.starmobile.accesspoint;

public interface AccessPointInfo {
    void set(int key, Object value);
}
