/*
 * Runs the sign-in screen. A username fragment is added first, and password and TOTP fragments are
 * pushed onto the back stack. Password, refresh-token and SSO logins go through LoginFacade, and
 * each error is sent to an alert dialog or to the next fragment. The ViewModel's loading flag is
 * set true in onCreate and onResume and false in onPause, and most alert helpers check it first,
 * so their dialogs appear only while the activity is in the foreground. Results that arrive while
 * paused are parked in pendingUiWork and run in onResumeFragments. Intent extras carry flags
 * across lifecycle passes, mainly to suppress the automatic biometric prompt and to mark a return
 * from SSO.
 */
package com.alvavan.android.ptp.login;

import app.util.BrandUrls;
import app.util.BrowserLinks;
import app.util.FontManager;
import app.util.LoginNavigator;
import app.util.LocaleUtils;
import app.util.Logger;

import kotlin.Unit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.alvavan.android.ptp.branding.BrandUrl;
import com.alvavan.android.ptp.branding.PolicyLink;
import com.alvavan.android.ptp.fingerprint.AuthOutcome;
import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator;
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.android.ptp.settings.SettingsActivity;
import com.alvavan.globalstockandrewards.R;

import app.login.LoginErrorWrapper;
import app.login.LoginFacade;
import app.login.LoginViewModel;
import app.login.SsoHelper;
import app.login.UsernameValidator;

import app.auth.LoginMethod;

import prefs.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

import appversion.AppVersionChecker;
import appversion.AppVersionStatus;

import analytics.Analytics;
import analytics.TotpErrorCodes;

import app.ui.ids.SessionStore;

import app.config.BrandColors;
import app.config.BrandUtil;

import app.biometric.BiometricAuth;
import app.biometric.BiometricManager;

public class LoginActivity extends AppCompatActivity {
    // Member Data
    private SignInUsernameFragment usernameFragment;
    /**
     * Created in initFragments but attached only when showPasswordEntry pushes it.
     * resetSignInFragments reads it without a null check, so initFragments must have run.
     */
    private SignInPasswordFragment passwordFragment;
    /**
     * Stays null until showTotpEntry looks the fragment up by tag or creates it.
     */
    private SignInTOTPFragment totpFragment;
    /**
     * Set by onCreateOptionsMenu. Until then setMenuVisible ignores its calls.
     */
    private Menu optionsMenu;
    /**
     * Created on the first help tap and reused after that. onPause dismisses it.
     */
    private LoginHelpBottomSheetDialogFragment helpSheet;

    /**
     * Holds the last signed-in account name. It is also passed to BiometricManager for the
     * stored-credential, expiry and token-decryption checks.
     */
    private PreferenceStore savedAccountStore;
    /**
     * Kept so that onResume and onSaveInstanceState can remove exactly the listener instance that
     * was added.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Holds the entered username, password and TOTP code, and the flag the alert helpers read to
     * tell whether the screen is in the foreground.
     */
    private LoginViewModel loginViewModel;

    // Work to be executed on UI thread after onResume()
    private Runnable pendingUiWork = null;

    /**
     * Asks AppVersionChecker about this build. Only an APP_TOO_OLD status leads to an alert, shown
     * by handleAppVersionResult.
     */
    private void checkAppVersion() {
        new AppVersionChecker().check(getApplicationContext(), this::handleAppVersionResult);
    }

    /**
     * Shows a dialog with custom text under the shared alert tag, and dismissing it re-enables the
     * username Continue button. Nothing is shown between onPause and onResume, because the flag is
     * false then.
     */
    private void showCustomErrorAlert(String title, String message) {
        if (!loginViewModel.isLoading()) {
            return;
        }

        LoginAlertDialogFragment dialog = LoginAlertDialogFragment.create(LoginAlertDialogFragment.AlertType.CUSTOM_ERROR);
        dialog.setCustomTitle(title);
        dialog.setCustomMessage(message);
        dialog.setOnDismissAction(this::hideUsernameLoading);
        dialog.show(getSupportFragmentManager(), "LOGIN_ERROR_ALERT_FRAGMENT");
    }

    /**
     * Pops every entry synchronously. The count is read once before the loop, so three entries
     * mean exactly three pops, ending at the username fragment. onRestoreInstanceState calls it
     * after recreation.
     */
    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        for (int i = 0; i < backStackEntryCount; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Same steps as showCustomErrorAlert, with the OFAC_COUNTRY_INVALID alert type instead of
     * CUSTOM_ERROR.
     */
    private void showOfacCountryInvalidAlert(String title, String message) {
        if (!loginViewModel.isLoading()) {
            return;
        }

        LoginAlertDialogFragment dialog = LoginAlertDialogFragment.create(LoginAlertDialogFragment.AlertType.OFAC_COUNTRY_INVALID);
        dialog.setCustomTitle(title);
        dialog.setCustomMessage(message);
        dialog.setOnDismissAction(this::hideUsernameLoading);
        dialog.show(getSupportFragmentManager(), "LOGIN_ERROR_ALERT_FRAGMENT");
    }

    /**
     * Root of the login layout. The footer buttons, product logo and sign-in links are looked up
     * inside it.
     */
    private View getLoginContentView() {
        return findViewById(R.id.login_content_view);
    }

    /**
     * Hides the biometric button and wipes stored biometric data, then shows the given alert. The
     * alert still depends on the foreground flag, but the wipe happens either way.
     */
    private void resetBiometricsAndShowAlert(LoginAlertDialogFragment.AlertType alertType) {
        hideBiometricButton();
        BiometricManager.clearStoredData(this);
        showAlert(alertType);
    }

    /**
     * The username fragment owns the SSO launch, and clicked is passed through unchanged. Before
     * initFragments has set the fragment, this does nothing.
     */
    private void startSsoActivity(Boolean clicked) {
        if (usernameFragment != null) {
            usernameFragment.startSsoActivity("https://www.equity-portal.example", clicked);
        }
    }

    /**
     * Toggles the Up arrow and re-tints it with the brand control color on every call. A null or
     * empty title leaves the current title in place, so passing "" changes only the arrow.
     */
    private void updateActionBar(Boolean canGoUp, String title) {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(canGoUp);
        actionBar.setDisplayShowHomeEnabled(canGoUp);

        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.android_back);
        backIcon.setTint(ContextCompat.getColor(this, getActionBarControlColor()));
        actionBar.setHomeAsUpIndicator(backIcon);

        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        }
    }

    /**
     * On SUCCESS the biometric result carries the decrypted refresh token, which is submitted as a
     * refresh login. A null or empty token does nothing further.
     */
    private void handleBiometricSuccess(String refreshToken) {
        if (refreshToken != null && !refreshToken.isEmpty()) {
            LoginFacade.submitRefreshLogin(this,
                    refreshToken,
                    LocaleUtils.getSupportedLocale(),
                    this::handleRefreshLoginResult);
        }
    }

    /**
     * Returns Unit so it can serve as a Kotlin dismiss callback. It only re-enables Continue, and
     * only while the username fragment is visible.
     */
    private Unit hideUsernameLoading() {
        if (usernameFragment.isVisible()) {
            usernameFragment.setContinueEnabled(true);
        }

        return Unit.INSTANCE;
    }

    /**
     * Partner brands use their own control color resource, and all others use the base brand
     * color. Both the overflow icon and the Up arrow use this color.
     */
    private int getActionBarControlColor() {
        return BrandUtil.isPartnerBrand() ? R.color.login_action_bar_control_color : R.color.base_brand_color;
    }

    /**
     * Runs on every resume. If the device no longer has enrolled fingerprints, stored biometric
     * data is wiped, so maybeShowBiometricPrompt will not offer a biometric login.
     */
    private void checkFingerprintEnrollment() {
        if (!FingerprintAuthenticator.hasEnrolledFingerprints(this)) {
            BiometricManager.clearStoredData(this);
        }
    }

    /**
     * Back-stack listener. It first restores the default look (links, menu, and the product logo
     * for non-SSO brands), then adjusts for the top entry, whose name is the tag that showFragment
     * passed to addToBackStack. With the TOTP fragment on top, the logo is hidden, the title
     * becomes the TOTP header, the links are hidden and the menu is hidden. With an empty stack,
     * title stays null, so the Up arrow is removed.
     */
    private void updateToolbarForBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        View signInLinksView = getLoginContentView().findViewById(R.id.sign_in_links_container);
        View productLogoView = getLoginContentView().findViewById(R.id.login_msProductLogo);
        String title = null;

        signInLinksView.setVisibility(View.VISIBLE);
        setMenuVisible(true);

        if (!BrandUtil.isSsoBrand()) {
            productLogoView.setVisibility(View.VISIBLE);
        }

        // Any pushed fragment hides the product logo, including the password screen.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            productLogoView.setVisibility(View.GONE);
            if (fragmentTag.equalsIgnoreCase("PASSWORD_ENTRY_FRAGMENT_SIGN_IN")) {
                title = getString(R.string.login_enterPassword);
            } else if (fragmentTag.equalsIgnoreCase("TOTP_ENTRY_FRAGMENT_SIGN_IN")) {
                title = getString(R.string.totp_header);
                // INVISIBLE keeps the links' space in the layout. Partner brands switch to GONE,
                // which gives up that space.
                signInLinksView.setVisibility(View.INVISIBLE);
                if (BrandUtil.isPartnerBrand()) {
                    signInLinksView.setVisibility(View.GONE);
                }
                setMenuVisible(false);
            }
        }

        updateActionBar(title != null, title);
    }

    /**
     * Reads the errorTitle and errorMessage entries of a failure map from the biometric step. A
     * missing key gives a null title or message to the alert.
     */
    private void showErrorFromMap(HashMap errorMap) {
        HashMap<String, String> parsedError = errorMap;
        showCustomErrorAlert(parsedError.get("errorTitle"), parsedError.get("errorMessage"));
    }

    /**
     * Callback from BiometricManager.decryptRefreshToken. The map holds an AuthOutcome under
     * biometricOperationStatus and a payload under biometricOperationResult. On SUCCESS the
     * payload is the token string; on FAILED it is an AuthResult, an error map or something else.
     * A null status leaves the spinner shown at the top.
     */
    private Unit handleBiometricResult(HashMap<String, Object> gotFingerprintResult) {
        showUsernameLoading();
        AuthOutcome operationStatus = (AuthOutcome) gotFingerprintResult.get("biometricOperationStatus");
        if (operationStatus != null) {
            switch(operationStatus) {
                case SUCCESS:
                    handleBiometricSuccess((String)gotFingerprintResult.get("biometricOperationResult"));
                    break;
                case FAILED:
                    Object result = gotFingerprintResult.get("biometricOperationResult");

                    // Fingerprint errors get their own alerts, maps carry server-provided text,
                    // and anything else gets the generic fingerprint alert.
                    if(result instanceof FingerprintAuthenticator.AuthResult) {
                        handleFingerprintError((FingerprintAuthenticator.AuthResult)result);
                    } else if (result instanceof Map) {
                        showErrorFromMap((HashMap)result);
                    } else {
                        showAlert(LoginAlertDialogFragment.AlertType.FINGERPRINT_GENERIC_ERROR);
                    }

                    // SUCCESS keeps the spinner while the refresh login runs. The failure paths
                    // return all fragments to idle.
                    resetSignInFragments();
                    break;
                default:
                    // Any other outcome just returns the fragments to idle without an alert.
                    resetSignInFragments();
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Completion for SSO logins, reached through handleIntermediateResult. The spinner is cleared
     * first. A recoverable error opens the contact-support dialog, other errors go through
     * handleLoginFailure, and null means success.
     */
    private void handleLoginResult(LoginErrorWrapper loginErrorWrapper) {
        if (usernameFragment != null && usernameFragment.isVisible()) {
            usernameFragment.setContinueEnabled(true);
            usernameFragment.hideLoading();
        }

        if (loginErrorWrapper != null) {
            LoginError loginError = loginErrorWrapper.getLoginError();

            if (loginError.isRecoverable()) {
                // Recoverable errors take their title from the LoginError resource and their
                // message from LoginError itself, not from the wrapper's text.
                String title = getString(loginError.getTitleRes());
                showContactSupportAlert(title, loginError.getMessage(this));
            } else {
                handleLoginFailure(loginErrorWrapper);
            }
        } else {
            // This path stores the username untrimmed and tracks the login as SSO.
            String accountNumberOrUsername = loginViewModel.getUsername();
            savedAccountStore.putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", accountNumberOrUsername);
            Analytics.INSTANCE.trackEvent(getApplicationContext(), "Login", "Success", LoginMethod.SSO.getTrackingName(), null);

            // Success goes through the same biometric step as password logins before the React
            // Native screen opens.
            navigateAfterSignIn(getApplicationContext());
        }
    }

    /**
     * Completion of the biometric refresh-token login. Success opens the React Native screen
     * directly, without the biometric step in navigateAfterSignIn. A failure is routed through
     * handleLoginFailure, and then the fragments are reset.
     */
    private Unit handleRefreshLoginResult(LoginErrorWrapper loginError) {
        if (loginError == null) {
            startReactNativeActivity(this);
        } else {
            handleLoginFailure(loginError);
            resetSignInFragments();
        }

        return Unit.INSTANCE;
    }

    /**
     * Maps a fingerprint error to an alert. The first four cases wipe stored biometric data and
     * show the fingerprints-changed alert. For ERROR_FINGERPRINT_LOCKOUT_ONE_SET_ATTEMPT_FAILED,
     * only SSO brands wipe and alert; other brands show nothing for it.
     */
    private void handleFingerprintError(FingerprintAuthenticator.AuthResult authResult) {
        switch(authResult) {
            case ERROR_FINGERPRINTS_CHANGED:
            case ERROR_KEY_INVALIDATED:
            case ERROR_SERVICE_NOT_INITIALIZED:
            case ERROR_NO_ENROLLED_FINGERPRINTS:
                resetBiometricsAndShowAlert(LoginAlertDialogFragment.AlertType.FINGERPRINTS_CHANGED);
                break;
            case ERROR_FINGERPRINT_FAILURE_USE_CREDENTIALS:
                showAlert(LoginAlertDialogFragment.AlertType.FINGERPRINT_FAILURE_USE_CREDENTIALS);
                break;
            case ERROR_FINGERPRINT_LOCKOUT_ONE_SET_ATTEMPT_FAILED:
                if (BrandUtil.isSsoBrand()) {
                    resetBiometricsAndShowAlert(LoginAlertDialogFragment.AlertType.BIOMETRIC_AUTHENTICATION_DISABLED);
                }
                break;
            case ERROR_FINGERPRINT_LOCKOUT_PERMANENT:
                resetBiometricsAndShowAlert(LoginAlertDialogFragment.AlertType.BIOMETRIC_AUTHENTICATION_DISABLED);
                break;
            default:
                showAlert(LoginAlertDialogFragment.AlertType.FINGERPRINT_GENERIC_ERROR);
        }
    }

    /**
     * Central error router. The server-supplied title and message are used unless they are empty
     * or whitespace; otherwise the LoginError enum supplies them. For example, a wrapper with
     * title "  " and message "Try later" shows the enum's title resource with "Try later". Many
     * branches end in alerts, which are skipped while the activity is paused.
     */
    private void handleLoginFailure(LoginErrorWrapper loginError) {
        String loginErrorTitle = com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(loginError.getTitle())
                ? getString(loginError.getLoginError().getTitleRes())
                : loginError.getTitle();

        String loginErrorMessage = com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(loginError.getMessage())
                ? loginError.getLoginError().getMessage(this)
                : loginError.getMessage();

        // Each case either wipes biometric data, shows a typed alert, moves on to TOTP entry, or
        // shows the custom-text error.
        switch(loginError.getLoginError()) {
            case INVALID_REFRESH_TOKEN:
            case REFRESH_TOKEN_EXPIRED:
            case FINGERPRINT_AUTH_CREDENTIALS_INVALID:
                resetBiometricsAndShowAlert(LoginAlertDialogFragment.AlertType.BIOMETRIC_DATA_INVALID);
                break;
            case ACCOUNT_CLOSED:
            case NO_PIN:
                hideBiometricButton();
                BiometricManager.clearStoredData(this);
                showGenericError(loginErrorTitle, loginErrorMessage);
                break;
            case APP_TOO_OLD:
                showAlert(LoginAlertDialogFragment.AlertType.APP_UPGRADE);
                break;
            case FAILED_TO_RETRIEVE_ACCOUNT_DETAILS:
                showAlert(LoginAlertDialogFragment.AlertType.FAILED_TO_RETRIEVE_ACCOUNT_DETAILS);
                break;
            // TOTP_REQUIRED is a step rather than a failure. The server's RSA transaction id goes
            // to the TOTP fragment, and handleLoginAttemptResult records no failure analytics for
            // it.
            case TOTP_REQUIRED:
                showTotpEntry(loginError.getRsaTransactionId());
                break;
            case INVALID_TOTP:
                totpFragment.showError(true);
                break;
            case LOCKED_ACCOUNT:
                // The TOTP screen gets showError(false) only while it is showing. Biometric data
                // is then wiped, as for closed accounts.
                if (totpFragment != null && totpFragment.isVisible()) {
                    totpFragment.showError(false);
                }
                hideBiometricButton();
                BiometricManager.clearStoredData(this);
                showAlert(LoginAlertDialogFragment.AlertType.LOCKED_ACCOUNT);
                break;
            // The two arguments are resetBiometrics and isLocked. For SSO brands, isLocked is
            // forwarded to the SSO restart once the alert is dismissed.
            case MSO_USER_DOES_NOT_EXIST:
            case MSO_BIOMETRIC_ID_UNENROLLED:
            case MSO_VALIDATION_INPUT_PARAMETER_IS_NULL_OR_EMPTY:
                showMsoBiometricError(true, false);
                break;
            case MSO_INTERNAL_SERVER_ERROR:
                showAlert(LoginAlertDialogFragment.AlertType.MSO_BIOMETRIC_ERROR_TRY_AGAIN_OR_USERNAME);
                break;
            case MSO_USER_DISABLED:
            case MSO_USER_CANCELLED_OR_INACTIVE:
                showAlert(LoginAlertDialogFragment.AlertType.MSO_BIOMETRIC_ACCOUNT_LOCKED);
                break;
            case MSO_USER_USER_TYPE_IS_NOT_SUPPORTED:
            case MSO_RISK_ANALYSIS_RISKY:
            case MSO_RISK_ANALYSIS_DENIED:
                showMsoBiometricError(false, false);
                break;
            case MSO_USER_MUST_CHANGE_PASSWORD:
            case MSO_BIOMETRIC_ID_NOT_ENROLLED:
            case MSO_BIOMETRIC_ID_TOKEN_INVALID:
            case MSO_BIOMETRIC_ID_EXPIRED:
            case MSO_BIOMETRIC_ID_LOGIN_DISABLED_TOO_MANY_FAILED_LOGIN_ATTEMPTS:
            case MSO_BIOMETRIC_ID_LOGIN_DISABLED_DUE_TO_USER_PASSWORD_CHANGE:
            case MSO_BIOMETRIC_ID_LOGIN_LOCKED_OR_DISABLED_FOR_UNKNOWN_REASON:
            case MSO_BIOMETRIC_ID_DISABLED_VIA_ADMIN_TOOL:
                showMsoBiometricError(true, true);
                break;
            case MSO_RISK_ANALYSIS_OFAC:
                showAlert(LoginAlertDialogFragment.AlertType.MSO_BIOMETRIC_ACCOUNT_UNAVAILABLE);
                break;
            case OFAC_LOGIN_ERROR:
                // OFAC and bot-detection errors use the title and message resolved above, not the
                // enum's text.
                showOfacLoginError(loginErrorTitle, loginErrorMessage);
                break;

            case BOT_DETECTED:
                handleBotDetected(loginErrorTitle, loginErrorMessage);
                break;
            default:
                showGenericError(loginErrorTitle, loginErrorMessage);
        }
    }

    /**
     * Hides the soft keyboard from the focused view. With no focused view there is nothing to
     * hide.
     */
    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private boolean isNetworkAvailable() {
        // Check if network is available
        NetworkInfo activeNetwork;
        try {
            // Any exception from the connectivity service counts as offline, so submitLogin shows
            // the network error and makes no call.
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return false;
        }
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Callback from the identity-provider lookup in checkSsoResume. UNSECURE_CONNECTION shows its
     * alert without checking the foreground flag. Any other result returns the fragments to idle
     * and may show the biometric prompt. The prevent-prompt extra is removed in both cases, so it
     * suppresses only one prompt.
     */
    private Unit handleUnsecureOrRetry(String idpId, LoginAlertDialogFragment.AlertType alertType) {
        if (alertType == LoginAlertDialogFragment.AlertType.UNSECURE_CONNECTION) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            LoginAlertDialogFragment dialog = LoginAlertDialogFragment.create(alertType);
            dialog.show(fragmentManager, "LOGIN_ERROR_ALERT_FRAGMENT");
        } else {
            resetSignInFragments();
            maybeShowBiometricPrompt();
        }

        getIntent().removeExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT");
        return Unit.INSTANCE;
    }

    private Unit handleAppVersionResult(String appOs, String cdnPath, AppVersionStatus appVersionStatus) {
        // Only APP_TOO_OLD shows the upgrade alert; a null status or any other value does nothing.
        if (appVersionStatus != null && appVersionStatus == AppVersionStatus.APP_TOO_OLD) {
            showAlert(LoginAlertDialogFragment.AlertType.APP_UPGRADE);
        }

        return Unit.INSTANCE;
    }

    /**
     * Wraps navigateAfterSignIn so it can be captured in pendingUiWork together with the context
     * from the login callback.
     */
    private void proceedAfterLogin(Context context) {
        navigateAfterSignIn(context);
    }

    // Main Login Controller Logic
    private Unit handleLoginAttemptResult(LoginMethod loginMethod, Context context, String accountNumberOrUsername,  LoginErrorWrapper loginErrorWrapper) {
        // Completion for password, email and TOTP logins sent by submitLogin. On error, analytics
        // are recorded first: TOTP failures get specific codes (only for a wrong code and for
        // lockout), TOTP_REQUIRED gets nothing, and everything else uses the method's tracking
        // name. On success, the account name (trimmed in performLogin) is saved and navigation
        // starts at once, or is deferred if the activity is paused.
        if (loginErrorWrapper != null) {
            if (loginMethod == LoginMethod.TOTP) {
                // Clearing the TOTP code makes the next performLogin fall back from TOTP to
                // credentials or email.
                loginViewModel.setTotp(null);
                switch(loginErrorWrapper.getLoginError()) {
                    case INVALID_TOTP:
                        Analytics.INSTANCE.trackEvent(context, "Login", "Failure", TotpErrorCodes.incorrectCodeError, null);
                        break;
                    case LOCKED_ACCOUNT:
                        Analytics.INSTANCE.trackEvent(context, "Login", "Failure", TotpErrorCodes.tooManyAttemptsError, null);
                        break;
                    default:
                        break;
                }
            } else if (loginErrorWrapper.getLoginError() != LoginError.TOTP_REQUIRED) {
                Analytics.INSTANCE.trackEvent(context, "Login", "Failure", loginMethod.getTrackingName(), null);
            }

            handleLoginFailure(loginErrorWrapper);
        } else {
            // Saving here lets the next launch prefill the same account and lets BiometricManager
            // match stored credentials.
            savedAccountStore.putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", accountNumberOrUsername);
            Analytics.INSTANCE.trackEvent(context, "Login", "Success", loginMethod.getTrackingName(), null);

            // A result arriving after onPause waits for onResumeFragments. A later deferred result
            // replaces any earlier pending work.
            if (loginViewModel.isLoading()) {
                proceedAfterLogin(context);
            } else {
                pendingUiWork = () -> proceedAfterLogin(context);
            }
        }

        return Unit.INSTANCE;
    }

    private void handleSsoActivityResult(int resultCode, String refreshToken, LoginAlertDialogFragment.AlertType alertType) {
        // Reached only through pendingUiWork, so the SSO result is handled after the fragments
        // resume and the foreground flag is true again.
        handleSsoOutcome(resultCode, refreshToken, alertType);
    }

    private Unit restartSso(Boolean clicked) {
        // Kotlin-callable wrapper used as the dismiss action of MSO biometric alerts for SSO
        // brands.
        startSsoActivity(clicked);
        return Unit.INSTANCE;
    }

    private Unit handleIntermediateResult(LoginErrorWrapper loginErrorWrapper) {
        // Adapts handleLoginResult to the Unit-returning callback form passed to
        // LoginFacade.submitSsoLogin.
        handleLoginResult(loginErrorWrapper);
        return Unit.INSTANCE;
    }

    private Unit navigateAfterBiometricSetup(Context context) {
        // Both biometric follow-ups from navigateAfterSignIn end by opening the React Native
        // screen.
        startReactNativeActivity(context);
        return Unit.INSTANCE;
    }

    private Unit navigateAfterFingerprintSetup(Context context, AuthOutcome fingerprintResult) {
        startReactNativeActivity(context);
        return Unit.INSTANCE;
    }

    /*
    UIControlEvents
     */
    // UIButton needHelpSigningIn
    private void onNeedHelpClick(View view) {
        showLoginHelpSheet();
    }

    // UIButton generalConditionsButton
    private void onTermsClick(View view) {
        // The terms button goes to openHelpPage. For SSO brands that is the help policy link; for
        // others, the general-conditions brand URL.
        openHelpPage();
    }

    // UIButton privacyPolicyButton
    private void onPrivacyClick(View view) {
        openPrivacyPolicy();
    }

    private void startReactNativeActivity(Context context) {
        // Records the brand name for the next screen and starts it with a 900-second (15-minute)
        // inactivity timeout. finish then removes this activity, so Back does not return to login.
        SessionStore.getInstance().setBrandName(BrandUtil.getCurrentBrandName());

        Intent intent = new Intent(context, SwReactNativeActivity.class);
        intent.putExtra("INACTIVITY_TIMEOUT_SECONDS", 900L);
        startActivity(intent);
        finish();
    }

    private void submitLogin(String username, String password, String totp, LoginMethod loginMethod, String rsaTransactionId) {
        // Connectivity is checked first. When offline, a network error is shown and the fragments
        // are reset without calling the facade.
        if (!isNetworkAvailable()) {
            String title = getString(R.string.login_failureNetworkError);
            String message = getString(R.string.login_failureInternetOffline);

            showGenericError(title, message);
            return;
        }

        // The same application context goes to the facade and to the callback, which uses it for
        // analytics and navigation.
        Context applicationContext = getApplicationContext();

        LoginFacade.submitPasswordLogin(applicationContext,
                username,
                password,
                totp,
                LocaleUtils.getSupportedLocale(),
                loginMethod,
                rsaTransactionId,
                (error) -> handleLoginAttemptResult(loginMethod, applicationContext, username, error));
    }

    private void restoreSavedAccount() {
        // Migrate saved account number/username
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String savedAccount = defaultPrefs.getString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "");

        // An empty value means there is nothing to migrate. Otherwise the key is removed from the
        // default preferences before being written to PreferenceStore, so the move happens only
        // once.
        if (!savedAccount.isEmpty()) {
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.remove("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME");
            editor.apply();
            savedAccountStore.putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", savedAccount);
        }
    }

    /**
     * The fragments return to idle even when the alert is skipped because the activity is paused.
     */
    private void showGenericError(String title, String description) {
        showCustomErrorAlert(title, description);
        resetSignInFragments();
    }

    /**
     * Replaces the literal token %1s in both strings with the app name. For example, "%1s is not
     * available" becomes the app name followed by " is not available". Other forms such as %s or
     * %1$s are left as they are.
     */
    private void showOfacLoginError(String title, String description) {
        String appName = getString(R.string.app_name);
        title = title.replace("%1s", appName);
        description = description.replace("%1s", appName);
        showOfacCountryInvalidAlert(title, description);
        resetSignInFragments();
    }

    /**
     * Always uses the MSO_BIOMETRIC_ERROR_USE_USERNAME alert. resetBiometrics also wipes stored
     * data and hides the button. Because of the early return, nothing is wiped while the activity
     * is paused.
     */
    private void showMsoBiometricError (Boolean resetBiometrics, Boolean isLocked) {
        if (!loginViewModel.isLoading()) {
            return;
        }

        LoginAlertDialogFragment alertFragment = LoginAlertDialogFragment.create(LoginAlertDialogFragment.AlertType.MSO_BIOMETRIC_ERROR_USE_USERNAME);

        if (resetBiometrics) {
            hideBiometricButton();
            BiometricManager.clearStoredData(this);
        }

        if (BrandUtil.isSsoBrand()) {
            // For SSO brands, dismissing the alert restarts SSO with isLocked passed as the
            // clicked flag.
            alertFragment.setOnDismissAction(() -> restartSso(isLocked));
        }

        alertFragment.show(getSupportFragmentManager(), "LOGIN_ERROR_ALERT_FRAGMENT");
    }

    private void handleSsoOutcome(int resultCode, String refreshToken, LoginAlertDialogFragment.AlertType alertType) {
        // RESULT_AUTHORIZED is Activity.RESULT_FIRST_USER (1), not RESULT_OK (-1). Authorized with a null
        // token does nothing, and a cancel without an alert type shows nothing.
        if (resultCode == SSOActivity.RESULT_AUTHORIZED && refreshToken != null) {
            // The spinner is shown only if the username fragment is resumed, but the SSO login is
            // submitted either way.
            if (usernameFragment.isResumed()) {
                usernameFragment.showLoading();
            }

            LoginFacade.submitSsoLogin(this, refreshToken, LocaleUtils.getSupportedLocale(), this::handleIntermediateResult);
        } else if (resultCode == RESULT_CANCELED && alertType != null) {
            showAlert(alertType);
        }
    }

    private void navigateAfterSignIn(Context context) {
        // After a successful sign-in, if the extra set for request code 14 is present,
        // BiometricAuth.authenticate enrolls biometrics and the extra is removed, so this happens
        // only once. Otherwise verifyFingerprint runs. Both callbacks open the React Native
        // screen.
        showUsernameLoading();
        if (getIntent().getBooleanExtra("AUTO_SETUP_BIOMETRICS_AFTER_SSO", false)) {
            BiometricAuth.authenticate(
                    this,
                    true,
                    false,
                    (result) -> navigateAfterFingerprintSetup(context, result));
            getIntent().removeExtra("AUTO_SETUP_BIOMETRICS_AFTER_SSO");
        } else {
            BiometricAuth.verifyFingerprint(this, () -> {
                navigateAfterBiometricSetup(context);
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Replaces the container's content and records the change under the same tag, which
     * updateToolbarForBackStack reads back as the entry name. A pop plays the reverse slide
     * animations.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        fragmentTransaction.replace(R.id.sign_in_fragments_container, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Group 0 is the default group of menu items declared without a group, so this toggles those
     * items together.
     */
    private void setMenuVisible(boolean visible) {
        if(optionsMenu !=null) {
            optionsMenu.setGroupVisible(0, visible);
        }
    }

    /**
     * Reuses fragments that the FragmentManager restored by tag after recreation and creates only
     * what is missing. Only the username fragment is added now, with no enter animation. The
     * password fragment stays detached until showPasswordEntry.
     */
    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        usernameFragment = (SignInUsernameFragment)fragmentManager.findFragmentByTag("USERNAME_ENTRY_FRAGMENT_SIGN_IN");
        if (usernameFragment == null) {
            usernameFragment = new SignInUsernameFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(0, R.animator.slide_out_to_left, R.animator.slide_in_from_left, 0);
            fragmentTransaction.add(R.id.sign_in_fragments_container, usernameFragment, "USERNAME_ENTRY_FRAGMENT_SIGN_IN");
            fragmentTransaction.commit();
        }

        this.passwordFragment = (SignInPasswordFragment)fragmentManager.findFragmentByTag("PASSWORD_ENTRY_FRAGMENT_SIGN_IN");
        if (passwordFragment == null) {
            passwordFragment = new SignInPasswordFragment();
        }
    }

    /**
     * Gives the three footer buttons the default brand color and the primary typeface, and wires
     * them to their click handlers. Partner brands relabel the privacy button with combined terms
     * and data-privacy text.
     */
    private void setupFooterButtons(View holderView) {
        int brandColorInt = BrandColors.getDefaultColor();

        Button needHelpSigningIn = holderView.findViewById(R.id.login_needHelpSigningIn);
        Button generalConditionsButton = holderView.findViewById(R.id.login_generalConditions);
        Button privacyPolicyButton = holderView.findViewById(R.id.login_privacyPolicy);

        boolean isPartnerBrand = BrandUtil.isPartnerBrand();

        if (isPartnerBrand) {
            privacyPolicyButton.setText(R.string.global_stock_terms_and_conditions_data_privacy_notice);
        }

        needHelpSigningIn.setTextColor(brandColorInt);
        generalConditionsButton.setTextColor(brandColorInt);
        privacyPolicyButton.setTextColor(brandColorInt);

        FontManager fontManager = FontManager.INSTANCE;
        Typeface boldFont = fontManager.getPrimaryTypeface();
        needHelpSigningIn.setTypeface(boldFont);
        generalConditionsButton.setTypeface(boldFont);
        privacyPolicyButton.setTypeface(boldFont);

        needHelpSigningIn.setOnClickListener(this::onNeedHelpClick);
        generalConditionsButton.setOnClickListener(this::onTermsClick);
        privacyPolicyButton.setOnClickListener(this::onPrivacyClick);
    }

    /**
     * Same steps as showCustomErrorAlert, with the BOT_DETECTED alert type.
     */
    private void showBotDetectedAlert(String title, String message) {
        if (!loginViewModel.isLoading()) {
            return;
        }

        LoginAlertDialogFragment dialog = LoginAlertDialogFragment.create(LoginAlertDialogFragment.AlertType.BOT_DETECTED);
        dialog.setCustomTitle(title);
        dialog.setCustomMessage(message);
        dialog.setOnDismissAction(this::hideUsernameLoading);
        dialog.show(getSupportFragmentManager(), "LOGIN_ERROR_ALERT_FRAGMENT");
    }

    /**
     * Shows the bot alert and then resets the fragments, even if the alert was skipped.
     */
    private void handleBotDetected(String errorTitle, String errorMessage) {
        showBotDetectedAlert(errorTitle, errorMessage);
        resetSignInFragments();
    }

    /**
     * Request codes 13 and 14 mark SSO launches. onActivityResult also treats 14 as a request to
     * set up biometrics after SSO.
     */
    private Boolean isSsoRequestCode(int requestCode) {
        return requestCode == 13 || requestCode == 14;
    }

    private void showContactSupportAlert(String errorTitle, String errorMessage) {
        if (!loginViewModel.isLoading()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // An existing dialog under this tag stays on screen with its original title and message.
        LoginAlertDialogFragment dialog = (LoginAlertDialogFragment) fragmentManager.findFragmentByTag("CONTACT_SUPPORT_FRAGMENT");

        if (dialog == null) {
            dialog = LoginAlertDialogFragment.create(LoginAlertDialogFragment.AlertType.CONTACT_SUPPORT);
            dialog.setCustomTitle(errorTitle);
            dialog.setCustomMessage(errorMessage);
        }

        // show is skipped when the dialog is already attached, so repeated recoverable errors
        // never stack two copies.
        if (!dialog.isAdded()) {
            dialog.show(getSupportFragmentManager(), "CONTACT_SUPPORT_FRAGMENT");
        }
    }

    /**
     * When the activity is not returning from SSO, this shows the spinner and starts the
     * identity-provider lookup, whose result goes to handleUnsecureOrRetry. On a return from SSO
     * it is skipped, because pendingUiWork already holds that result.
     */
    private void checkSsoResume() {
        if (getIntent().getBooleanExtra("RESUMING_FROM_SSO_WORKFLOW", false)) {
            return;
        }

        showUsernameLoading();
        SsoHelper.lookupIdentityProvider(getApplicationContext(), "brokerage.example", this::handleUnsecureOrRetry);
    }

    // Misc helpers
    private void showAlert(LoginAlertDialogFragment.AlertType alertType) {
        // Avoid stacking alerts while the screen is not in the foreground
        if (!loginViewModel.isLoading()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        LoginAlertDialogFragment dialog = LoginAlertDialogFragment.create(alertType);
        dialog.show(fragmentManager, "LOGIN_ERROR_ALERT_FRAGMENT");
    }

    /**
     * Has an effect only while the username fragment is visible. With the password or TOTP
     * fragment on top, nothing changes.
     */
    public void showUsernameLoading() {
        if (usernameFragment.isVisible()) {
            usernameFragment.showLoading();
        }
    }

    // Fragment Handlers
    public void showPasswordEntry() {
        // Pushes the single password fragment instance from initFragments.
        showFragment(this.passwordFragment, "PASSWORD_ENTRY_FRAGMENT_SIGN_IN");
    }

    public void performLogin(String rsaTransactionId) {
        String username = loginViewModel.getUsername().trim();
        String password = loginViewModel.getPassword();
        String totp = loginViewModel.getTotp();

        showUsernameLoading();
        hideKeyboard();

        LoginMethod loginMethod = LoginMethod.CREDENTIALS;
        // A pending TOTP code takes precedence over the email check; anything else is
        // CREDENTIALS.
        if (totp != null) {
            loginMethod = LoginMethod.TOTP;
        } else if (UsernameValidator.INSTANCE.isValidEmail(username)) {
            loginMethod = LoginMethod.EMAIL;
        }

        submitLogin(username, password, totp, loginMethod, rsaTransactionId);
    }

    /**
     * Called at the end of every onResumeFragments to refresh the message style of a visible
     * username fragment.
     */
    public void refreshUsernameFragment() {
        if (usernameFragment.isVisible()) {
            usernameFragment.updateMessageStyle();
        }
    }

    public void openHelpPage() {
        // The extra is set first so that coming back from the browser does not pop the biometric
        // prompt automatically. The next prompt check clears it.
        getIntent().putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true);
        Uri importantHelpPagesUrl = BrandUtil.isSsoBrand() ? Uri.parse(PolicyLink.help.getUrl()) : BrandUrls.getBrandUrl(this, BrandUrl.generalConditions);
        BrowserLinks.openUrl(this, importantHelpPagesUrl);
    }

    /**
     * Returns whichever fragments are visible to idle. The TOTP fragment may be null; the username
     * and password fragments must already exist.
     */
    public void resetSignInFragments() {
        if (usernameFragment.isVisible()) {
            usernameFragment.hideLoading();
            usernameFragment.refreshLoginState();
        }
        if (passwordFragment.isVisible()) {
            passwordFragment.showLoading(false);
        }
        if (totpFragment != null && totpFragment.isVisible()) {
            totpFragment.setLoading(false);
        }
    }

    /**
     * Hides the button only while the username fragment is visible.
     */
    public void hideBiometricButton() {
        if (usernameFragment.isVisible()) {
            usernameFragment.hideBiometricButton();
        }
    }

    /**
     * The same sheet instance is reused across shows, and onPause dismisses it.
     */
    public void showLoginHelpSheet() {
        if (helpSheet == null) {
            helpSheet = new LoginHelpBottomSheetDialogFragment();
        }

        helpSheet.show(getSupportFragmentManager(), helpSheet.getTag());
    }

    /**
     * Shows the spinner and decrypts the stored refresh token with the saved account store.
     * handleBiometricResult receives the outcome and moves on to the refresh login on success.
     */
    public void checkBiometricLogin() {
        showUsernameLoading();

        BiometricManager.decryptRefreshToken(this,
                savedAccountStore,
                this::handleBiometricResult);
    }

    public void showTotpEntry(String rsaTransactionId) {
        // Reuses a TOTP fragment the FragmentManager still holds. Only a newly created fragment
        // receives the given transaction id.
        totpFragment = (SignInTOTPFragment)getSupportFragmentManager().findFragmentByTag("TOTP_ENTRY_FRAGMENT_SIGN_IN");
        if (totpFragment == null) {
            totpFragment = SignInTOTPFragment.Companion.newInstance(rsaTransactionId);
        }

        showFragment(totpFragment, "TOTP_ENTRY_FRAGMENT_SIGN_IN");
    }

    // Activity overrides
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // All SSO activity code is run within its own activity so we handle the result here
        if (isSsoRequestCode(requestCode) && data != null && data.getExtras() != null) {
            // Mark that we are returning from an SSO Workflow.
            if (requestCode == 14) {
                getIntent().putExtra("AUTO_SETUP_BIOMETRICS_AFTER_SSO", true);
            }
            getIntent().putExtra("RESUMING_FROM_SSO_WORKFLOW", true);

            // The token and alert type are read now but acted on later. onResumeFragments runs
            // pendingUiWork once the foreground flag is true again, so any alert can be shown.
            final String refreshToken = data.getExtras().getString("EXTRA_ID_TOKEN");
            final LoginAlertDialogFragment.AlertType alertType = (LoginAlertDialogFragment.AlertType)data.getExtras().getSerializable("EXTRA_ERROR_MESSAGE");
            pendingUiWork = () -> handleSsoActivityResult(resultCode, refreshToken, alertType);
        } else if (!BrandUtil.isSsoBrand()) { // Reset login view
            resetSignInFragments();
        }
    }

    @Override
    public void onBackPressed() {
        // Prevent user from backing out of OTP screen when fragment is loading
        if (totpFragment != null && totpFragment.isLoading()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();

        // With one entry left, this pop returns to the username screen, so the Up arrow is turned
        // off before popping.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            updateActionBar(false, "");
        }

        // An empty back stack sends the task to the background instead of finishing, so the login
        // screen stays alive.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        } else {
            this.moveTaskToBack(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        // Set before any callback, so that alerts raised during creation, such as the upgrade
        // alert from the version check, can be shown.
        loginViewModel.setLoading(true);

        savedAccountStore = new PreferenceStore(this);
        // Runs after the store is created, because the migration writes into it.
        restoreSavedAccount();

        getLoginContentView().setBackgroundColor(BrandColors.getDarkBrandColor());

        Toolbar toolbar = findViewById(R.id.login_toolbar);
        Drawable overflowIcon = toolbar.getOverflowIcon();
        // The overflow icon takes the same control color as the Up arrow.
        overflowIcon.setTint(ContextCompat.getColor(this, getActionBarControlColor()));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // Fragments must exist before onResume, the back-stack listener and the helpers use them.
        initFragments();
        setupFooterButtons(getLoginContentView());

        final Application applicationContext = getApplication();
        LoginNavigator.attach(applicationContext, this);

        // This brand's login has no bottom logo, so hide
        if (BrandUtil.isSsoBrand()) {
            // This runs after setupFooterButtons. updateToolbarForBackStack also keeps the logo
            // hidden for SSO brands.
            getLoginContentView().findViewById(R.id.login_msProductLogo).setVisibility(View.GONE);
        }

        // The check runs after the loading flag is set, so an APP_TOO_OLD result can still show
        // its alert.
        checkAppVersion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        this.optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedMenuItemId = item.getItemId();

        switch (selectedMenuItemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.login_menuSettings:
                getIntent().putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
        }

        // No other menu options for now
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (helpSheet != null) {
            helpSheet.dismiss();
        }
        // Leaving while the password or TOTP screen is up suppresses the automatic biometric
        // prompt on return.
        if (!usernameFragment.isVisible()) {
            getIntent().putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true);
        }
        // Clears the foreground flag, so alert helpers stay silent and successful logins defer
        // navigation to pendingUiWork.
        loginViewModel.setLoading(false);
        // The SSO-return marker lasts for one resume only, so a later resume runs the
        // identity-provider lookup again.
        getIntent().removeExtra("RESUMING_FROM_SSO_WORKFLOW");

        // onResume starts the provider again.
        Analytics.INSTANCE.stop(this);
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation the restored back stack is discarded, so the user starts again at the
        // username screen.
        clearBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();

        SsoHelper.refreshBaseUrl(this);

        // Reopens the gate that onPause closed, before any deferred work runs in
        // onResumeFragments.
        loginViewModel.setLoading(true);

        checkFingerprintEnrollment();

        // The discovery config is fetched only when SsoHelper has none cached.
        if(SsoHelper.INSTANCE.getServiceConfig() == null) {
            SsoHelper.INSTANCE.fetchDiscoveryConfig(this);
        }

        // A pause without saved state leaves the last listener attached; it is replaced, not doubled.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backStackListener = () -> updateToolbarForBackStack();
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        Analytics analytics = Analytics.INSTANCE;
        analytics.start(this);
        analytics.trackActivity(this);

        // Screen analytics label this section Login and the user as anonymous.
        HashMap<String, Object> contextData = new HashMap<>();
        contextData.put("cd.appSection", "Login");
        contextData.put("cd.platform", "Android");
        contextData.put("cd.loginStatus", "anonymous");

        analytics.trackScreen(this, "LoginScreen", contextData);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        // Non-SSO brands check the biometric prompt on each resume and then drop the prevent flag,
        // so it suppresses only one resume.
        if (!BrandUtil.isSsoBrand()) {
            // Check for fingerprint login
            maybeShowBiometricPrompt();
            getIntent().removeExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT");
        }

        // Execute any UI work that may have occurred before onResume()
        try {
            // pendingUiWork is cleared only after a run that does not throw. If it throws, the
            // work is kept and runs again on the next resume.
            if (pendingUiWork != null) {
                pendingUiWork.run();
                pendingUiWork = null;
            }
        } catch (Exception ex) {
            Logger.INSTANCE.logMessage("Thread Exception", "Error executing uiWorkRunnable after LoginActivity.postResume()");
        }

        // SSO brands look up the identity provider unless they are returning from SSO.
        if (BrandUtil.isSsoBrand()) {
            checkSsoResume();
        }

        refreshUsernameFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The listener is detached before state is saved, and onResume attaches a new one.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onSaveInstanceState(outState);
    }

    /**
     * SSO brands open an in-app legal screen; others open the brand privacy URL. Both set the
     * prevent-prompt extra first.
     */
    public void openPrivacyPolicy() {
        getIntent().putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true);

        if (BrandUtil.isSsoBrand()) {
            startActivity(new Intent(this, MSLegalActivity.class));
        } else {
            BrowserLinks.openUrl(this, BrandUrls.getBrandUrl(this, BrandUrl.privacyAndSecurity));
        }
    }

    /**
     * The prevent extra takes priority over everything else. Otherwise all four conditions must
     * hold: enrolled fingerprints, stored credentials, an unexpired refresh token, and no prompt
     * already visible, which stops a second prompt from stacking.
     */
    public void maybeShowBiometricPrompt() {
        if (getIntent().getBooleanExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", false)) {
            return;
        }

        if (FingerprintAuthenticator.hasEnrolledFingerprints(this)
                && BiometricManager.hasCredentials(savedAccountStore)
                && !BiometricManager.isRefreshTokenExpired(savedAccountStore)
                && !BiometricManager.isPromptVisible(this)) {
            checkBiometricLogin();
        }
    }
}
