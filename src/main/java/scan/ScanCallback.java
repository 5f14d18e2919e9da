/*
 * One callback for both outcomes: a MalwareStatus with a null exception on success, or the
 * VipException that stopped the scan.
 */
package scan;

import app.credential2.VipException;
import com.fenvarel.mvip.deviceHygiene.malware.MalwareStatus;

/**
 * Told the outcome of enabling or running a malware scan; the exception is null on success.
 */
public interface ScanCallback {
    void onResult(MalwareStatus malwareStatus, VipException e);
}
