/*
 * Scheduled job that runs a live update and then schedules the malware job, whatever the update's
 * outcome. Account and device IDs come from preferences. The update's success or failure callback,
 * or a VipException during setup, schedules the malware job and ends this job without asking for a
 * retry.
 */
package com.fenvarel.mvip.deviceHygiene;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import devicehealth.scheduler.HealthUtils;
import devicehealth.scheduler.LiveUpdateController;
import app.credential2.VipException;
import liveupdate.UpdateListener;

@TargetApi(21)
public class ScanScheduleService extends JobService
{

    /**
     * Missing account or device IDs fall back to "not_available". Returning true keeps the job
     * running until jobFinished is called from the update listener, or at once when the IDs are rejected.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {

        String accountID = HealthUtils.getPrefString(this.getApplicationContext(), "accountID");
        if (accountID == null || accountID.isEmpty()) {
            accountID = "not_available";
        }
        String deviceID = HealthUtils.getPrefString(this.getApplicationContext(), "deviceID");
        if (deviceID == null || deviceID.isEmpty()) {
            deviceID = "not_available";
        }

        try {
            final LiveUpdateController liveUpdate = new LiveUpdateController(
                    this.getApplicationContext(), accountID, deviceID);
            // The job ends in these callbacks rather than at the return below.
            liveUpdate.startLiveUpdate(new UpdateListener() {
                @Override
                public void onUpdateSuccess() {
                    HealthUtils.scheduleMalwareJob(getApplicationContext());
                    // Passing false asks the system not to reschedule this run.
                    jobFinished(params, false);
                }

                @Override
                public void onUpdateFailure() {
                    HealthUtils.scheduleMalwareJob(getApplicationContext());
                    jobFinished(params, false);
                }
            });
        } catch (VipException ex) {
            ex.printStackTrace();
            // Repeats the callbacks' steps, so a failed setup still schedules the malware job.
            HealthUtils.scheduleMalwareJob(getApplicationContext());
            jobFinished(params, false);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job when it is stopped early.
        return true;
    }
}
