// Stand-in for React Native's com.facebook.react.ReactInstanceManager (react-android). The real one starts the JS
// engine and the bridge (native code that can't load on this JVM); this one builds the React context with the
// packages' native modules and moves it through the host activity's lifecycle, as the real one does.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private ReactContext mCurrentReactContext;
    private Activity mCurrentActivity;
    private boolean mResumed;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mCurrentReactContext != null;
    }

    /**
     * Builds the context synchronously on the caller's thread, whereas React Native does this work
     * on a background thread.
     */
    public void createReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithInstance(modules);
        mCurrentReactContext = reactContext;
        if (mResumed) {
            reactContext.onHostResume(mCurrentActivity);
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        // A pause from another activity is silently ignored; React Native fails an assertion
        // there.
        if (activity == mCurrentActivity && mResumed) {
            mResumed = false;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostPause();
            }
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            mResumed = false;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }

    public void destroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.destroy();
            mCurrentReactContext = null;
        }
    }
}
