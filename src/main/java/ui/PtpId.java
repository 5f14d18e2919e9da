/*
 * Gathers the username step's view ids from the generated R.id under short names, so callers such
 * as the sign-in test can find the field and buttons with findViewById.
 */
package ui;

import com.alvavan.globalstockandrewards.R;

/** Names of the view ids that the username step looks up, as declared in fragment_sign_in_username. */
public final class PtpId {
    public static final int CONTAINER = R.id.signInUsernameContainer;
    public static final int CONTENT = R.id.signInUsernameContent;
    public static final int BIOMETRIC_BUTTON = R.id.signInUsernameBiometricButton;
    public static final int BIOMETRIC_PROGRESS = R.id.signInUsernameBiometricProgress;
    /**
     * The continue button; the fingerprint button is BIOMETRIC_BUTTON.
     */
    public static final int BUTTON = R.id.signInUsernameContinueButton;
    public static final int ENTRY_MESSAGE = R.id.signInUsernameEntryMessage;
    public static final int ENTRY_MESSAGE_ROW = R.id.signInUsernameEntryMessageRow;
    public static final int LOGO = R.id.signInUsernameLogo;
    public static final int TITLE = R.id.signInUsernameTitle;
    public static final int EXPIRED_PANEL = R.id.signInUsernameExpiredPanel;
    public static final int EXPIRED_MESSAGE_BOX = R.id.signInUsernameExpiredMessageBox;
    public static final int EXPIRED_TITLE = R.id.signInUsernameExpiredTitle;
    public static final int EXPIRED_MESSAGE = R.id.signInUsernameExpiredMessage;
    public static final int INPUT_LAYOUT = R.id.signInUsernameInputLayout;
    /**
     * The username text field; after a log-out the login screen shows the saved username here, as
     * the fingerprint sign-in test checks.
     */
    public static final int INPUT = R.id.signInUsernameInput;

    private PtpId() {
    }
}
