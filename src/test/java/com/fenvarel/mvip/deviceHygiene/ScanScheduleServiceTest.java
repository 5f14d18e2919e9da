package com.fenvarel.mvip.deviceHygiene;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import devicehealth.scheduler.HealthUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanScheduleServiceTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RecordingStapler.resetSingletons();
    }

    private ScanScheduleService runJob() {
        ScanScheduleService service = Robolectric.setupService(ScanScheduleService.class);
        assertTrue(service.onStartJob(null));
        return service;
    }

    @Test
    public void scheduledJobRunsTheGatedUpdateThenReschedulesAndFinishes() {
        ScanScheduleService service = runJob();

        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(HealthUtils.isMalwareJobScheduled(context));
    }

    @Test
    public void rejectedStoredAccountIdStillReschedulesAndFinishes() {
        HealthUtils.putPrefString(context, "accountID", "account-id-longer-than-twenty");

        ScanScheduleService service = runJob();

        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(HealthUtils.isMalwareJobScheduled(context));
    }
}
