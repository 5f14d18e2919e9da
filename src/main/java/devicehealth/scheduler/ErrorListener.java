/*
 * Declares a single callback that receives a VipException when an error is reported.
 */
package devicehealth.scheduler;

import app.credential2.VipException;

public interface ErrorListener {
    void onError(VipException e);
}
