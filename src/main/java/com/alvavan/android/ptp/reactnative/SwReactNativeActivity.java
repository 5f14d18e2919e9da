/*
 * Hosts the React Native screen and enforces an inactivity logout around it. A timer built in
 * onCreate is restarted on each user interaction, told about pauses, resumed on resume, and calls
 * onInactivityTimeout to log out when it fires. Across process death, onSaveInstanceState stores
 * the session, the root view's app properties and a restorable time. onRestoreInstanceState logs
 * out if that time has passed, and otherwise puts the session and properties back through the
 * custom delegate.
 */
package com.alvavan.android.ptp.reactnative;

import app.auth.ApiBaseUrl;
import app.ui.ids.SessionManager;
import app.ui.ids.SessionStore;
import app.util.LoginNavigator;

import kotlin.Unit;

import android.os.Bundle;
import android.util.Log;

import analytics.Analytics;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator;
import com.alvavan.globalstockandrewards.R;

import common.InactivityTimer;

import java.util.Date;

public class SwReactNativeActivity extends ReactActivity {
    private static final String TAG = "SwReactNativeActivity";
    private static final String RN_APP_PROPS_BUNDLE_KEY = "RN_APP_PROPS";
    private static final String RN_ACTIVITY_RESTORABLE_BUNDLE_KEY = "RN_ACTIVITY_RESTORABLE_TIME";
    public static final String EXTRA_INACTIVITY_TIMEOUT_SECONDS = "INACTIVITY_TIMEOUT_SECONDS";

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "SwPtpMobile";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        reactDelegate = new SwActivityDelegate(this, getMainComponentName());
        return reactDelegate;
    }

    private InactivityTimer inactivityTimer;

    /**
     * holds the reference to the react delegate so that the application properties can be restored
     */
    private SwActivityDelegate reactDelegate;

    private Date lastInteractionTime = new Date();

    private void setupInactivityTimer() {

        // The timeout comes from the launching intent in seconds and defaults to 900. For example,
        // 900 × 1000 gives the 900000 ms passed to the timer.
        long inactivityTimeoutSeconds = getIntent().getLongExtra(EXTRA_INACTIVITY_TIMEOUT_SECONDS, 900L);  // 15 minute timeout
        Log.i(TAG, "inactivityTimeoutSeconds=" + inactivityTimeoutSeconds);
        inactivityTimer = new InactivityTimer(inactivityTimeoutSeconds * 1000, () -> onInactivityTimeout());
    }

    /**
     * Returns Unit so it can serve as the timer's Kotlin callback.
     */
    private Unit onInactivityTimeout() {
        Log.i(TAG, "Application has timed out");
        SessionManager.logoutAndRedirect(this, getString(R.string.login_logoutMessage_inactivityTimeout), false);

        return Unit.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass receives no saved state, so nothing is restored from the bundle here.
        // Session and app properties come back in onRestoreInstanceState instead.
        super.onCreate(null);
        setupInactivityTimer();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Relies on onCreate having built the timer. lastInteractionTime holds the activity's
        // creation time until the first interaction replaces it.
        inactivityTimer.recordPause(new Date(), lastInteractionTime);
        // onResume starts the provider again.
        Analytics.INSTANCE.stop(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        if(inactivityTimer != null) {
            inactivityTimer.resume();
        }
        Analytics.INSTANCE.start(this);
        Analytics.INSTANCE.trackActivity(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing key reads as 0, the epoch, which is always in the past, so absent data also
        // leads to logout. For example, a stored time one minute before now fails the check and
        // redirects to login.
        long expiryTimeLong = savedInstanceState.getLong(RN_ACTIVITY_RESTORABLE_BUNDLE_KEY);
        Date expiryTime = new Date(expiryTimeLong);
        if (expiryTime.before(new Date())) {
            LoginNavigator.redirectToLogin(getApplication(), this);
            onInactivityTimeout();
        } else {
            SessionStore.getInstance().readFromBundle(savedInstanceState);
            Bundle appProps = savedInstanceState.getBundle(RN_APP_PROPS_BUNDLE_KEY);
            // reactDelegate must already hold its root view here, because setAppProperties writes
            // straight to it.
            reactDelegate.setAppProperties(appProps);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SessionStore.getInstance().writeToBundle(outState);
        outState.putBundle(RN_APP_PROPS_BUNDLE_KEY, reactDelegate.getAppProperties());
        // The restorable time is read before the timer is stopped, and onRestoreInstanceState
        // later compares it with the current time.
        outState.putLong(RN_ACTIVITY_RESTORABLE_BUNDLE_KEY, inactivityTimer.getRestorableTime());
        inactivityTimer.stop();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        inactivityTimer.stop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Each interaction records a new interaction time, then stops the current countdown and
        // starts a fresh one.
        lastInteractionTime = inactivityTimer.markInteraction();

        inactivityTimer.stop();
        inactivityTimer.restart();
    }

    /**
     * Keeps the ReactRootView it creates so the activity can read and replace the app properties
     * around state saving.
     */
    protected class SwActivityDelegate extends ReactActivityDelegate {

        private ReactRootView rootView;

        private SwActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        /**
         * Both property methods need createRootView to have run first, because rootView is null
         * before that.
         */
        private Bundle getAppProperties() {
            return rootView.getAppProperties();
        }

        private void setAppProperties(Bundle appProps) {
            rootView.setAppProperties(appProps);
        }

        @Override
        protected ReactRootView createRootView() {
            // only the overridable creation of a ReactRootView is needed to store a reference to a rootview
            rootView = super.createRootView();
            return rootView;
        }

        @Override
        protected Bundle getLaunchOptions() {
            // Initial JS props come from SessionStore after the API base URL and the fingerprint
            // hardware availability are set. Availability is stored as the string "true" or
            // "false".
            Bundle initialProperties = new Bundle();
            SessionStore sessionStore = SessionStore.getInstance();
            sessionStore.setApiBaseUrl(ApiBaseUrl.getBaseUrl(getContext()));
            String fingerprintAvailability = String.valueOf(FingerprintAuthenticator.isHardwareAvailable(getContext()));
            sessionStore.setFingerprintAllowed(fingerprintAvailability);
            sessionStore.writeToBundle(initialProperties);
            return initialProperties;
        }


    }
}
