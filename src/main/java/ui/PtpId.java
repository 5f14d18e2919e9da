package ui;

import com.alvavan.globalstockandrewards.R;

/** Names of the view ids that the username step looks up, as declared in fragment_sign_in_username. */
public final class PtpId {
    public static final int CONTAINER = R.id.signInUsernameContainer;
    public static final int LL = R.id.signInUsernameContent;
    public static final int IB = R.id.signInUsernameBiometricButton;
    public static final int PBIB = R.id.signInUsernameBiometricProgress;
    public static final int BUTTON = R.id.signInUsernameContinueButton;
    public static final int ACTV = R.id.signInUsernameEntryMessage;
    public static final int LLACTV = R.id.signInUsernameEntryMessageRow;
    public static final int IV = R.id.signInUsernameLogo;
    public static final int TV = R.id.signInUsernameTitle;
    public static final int CL = R.id.signInUsernameExpiredPanel;
    public static final int CL_MESSAGE = R.id.signInUsernameExpiredMessageBox;
    public static final int ACTV_REFRESH_TOKEN_EXPIRED = R.id.signInUsernameExpiredTitle;
    public static final int ACTV_REFRESH_TOKEN_EXPIRED_MESSAGE = R.id.signInUsernameExpiredMessage;
    public static final int TIL = R.id.signInUsernameInputLayout;
    public static final int TIETACDV = R.id.signInUsernameInput;

    private PtpId() {
    }
}
