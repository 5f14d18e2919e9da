/*
 * Shows a password-entry dialog on request from JavaScript and returns the pressed button and
 * typed password through a JS callback. showAlert copies the JS config into fragment arguments.
 * showNewAlert then dismisses any earlier dialog with the same tag and shows a new one, and
 * CallbackAdapter relays the fragment's result. A lifecycle listener registered in initialize
 * keeps a foreground flag, and dialogs requested while the host is paused are never shown.
 */
package com.alvavan.android.ptp.rnmodule.alertwithpassword;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;

/**
 * An extension of the default AlertDialogs to include a password entry field.
 */
@ReactModule(name = AlertWithPasswordAndroidModule.NAME)
public class AlertWithPasswordAndroidModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  public static final String NAME = "AlertWithPasswordAndroid";

  private final static String KEY_TITLE = "title";
  private final static String KEY_MESSAGE = "message";
  private final static String KEY_BUTTON_POSITIVE = "buttonPositive";
  private final static String KEY_BUTTON_NEGATIVE = "buttonNegative";
  private final static String KEY_PASSWORD_HINT = "passwordHint";

  private final static String ACTION_BUTTON_CLICKED = "buttonClicked";
  private final static String ACTION_DISMISSED = "dismissed";

  private final static String PASSWORD_INPUT_DIALOG_FRAGMENT = "PASSWORD_INPUT_DIALOG_FRAGMENT";

  private boolean _isInForeground;

  /**
   * Exported to JS as module constants, giving it the action names and the platform's positive and
   * negative button ids to compare results against.
   */
  private static final Map<String, Object> CONSTANTS =
          MapBuilder.of(
                  ACTION_BUTTON_CLICKED, ACTION_BUTTON_CLICKED,
                  ACTION_DISMISSED, ACTION_DISMISSED,
                  KEY_BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE,
                  KEY_BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE
          );

  /**
   * A React Native callback may be invoked only once, so hasInvoked drops any later result. A
   * result that arrives with no active JS instance is dropped without setting the flag.
   */
  class CallbackAdapter implements AlertWithPasswordFragment.Listener {
    private final Callback callback;
    private boolean hasInvoked = false;

    CallbackAdapter(Callback callback) {
      this.callback = callback;
    }

    @Override
    public void onResult(int result, String password) {
      if (!hasInvoked && getReactApplicationContext().hasActiveCatalystInstance()) {
        callback.invoke(ACTION_BUTTON_CLICKED, result, password);
        hasInvoked = true;
      }
    }
  }

  public AlertWithPasswordAndroidModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public Map<String, Object> getConstants() {
    return CONSTANTS;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void initialize() {
    this.getReactApplicationContext().addLifecycleEventListener(this);
  }

  @Override
  public void onHostResume() {
    // set flag so we can show popups
    _isInForeground = true;
  }

  @Override
  public void onHostPause() {
    // reset flag when we can't show popups (i.e. in background)
    _isInForeground = false;
  }

  @Override
  public void onHostDestroy() {}

  private void dismissExistingAlert(FragmentManager fragmentManager) {
    // Looking up the fixed tag keeps at most one dialog from this module on screen at a time.
    DialogFragment oldFragment = (AlertWithPasswordFragment)fragmentManager.findFragmentByTag(PASSWORD_INPUT_DIALOG_FRAGMENT);
    if (null != oldFragment){
      oldFragment.dismiss();
    }
  }

  private void showNewAlert(FragmentManager fragmentManager, Bundle arguments, Callback actionCallback) {
    // Clean up any existing alerts in the app
    dismissExistingAlert(fragmentManager);

    // Without a JS callback the fragment receives a null listener.
    CallbackAdapter listener = null;

    if (actionCallback != null) {
        listener = new CallbackAdapter(actionCallback);
    }

    AlertWithPasswordFragment newOne = new AlertWithPasswordFragment();
    newOne.setArguments(arguments);
    newOne.setListener(listener);
    // The old dialog is dismissed even in the background, but the new fragment is then built and
    // discarded, so the JS callback is never called. setCancelable(false) stops Back and outside
    // touches from dismissing a shown dialog.
    if (_isInForeground) {
      newOne.setCancelable(false);
      newOne.show(fragmentManager, PASSWORD_INPUT_DIALOG_FRAGMENT);
    }
  }

  @ReactMethod
  public void showAlert(ReadableMap config, Callback actionCallback) {
    FragmentActivity fragmentActivity = (FragmentActivity) getCurrentActivity();

    // With no current activity the request is ignored and the callback never fires.
    if (fragmentActivity == null) {
      return;
    }

    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

    // Only keys present in the config are copied, and they are renamed to the argument names the
    // fragment receives, for example buttonPositive becomes button_positive.
    Bundle args = new Bundle();
    if (config.hasKey(KEY_TITLE)) {
      args.putString("title", config.getString(KEY_TITLE));
    }
    if (config.hasKey(KEY_MESSAGE)) {
      args.putString("message", config.getString(KEY_MESSAGE));
    }
    if (config.hasKey(KEY_BUTTON_POSITIVE)) {
        args.putString("button_positive", config.getString(KEY_BUTTON_POSITIVE));
    }
    if (config.hasKey(KEY_BUTTON_NEGATIVE)) {
        args.putString("button_negative", config.getString(KEY_BUTTON_NEGATIVE));
    }
    if (config.hasKey(KEY_PASSWORD_HINT)) {
        args.putString("password_hint", config.getString(KEY_PASSWORD_HINT));
    }

    showNewAlert(fragmentManager, args, actionCallback);
  }

}
