/*
 * Republishes the R.id values the screens look up, such as those SignInPasswordFragment uses,
 * under one class, so a view id is reachable through ViewIds only once a field for it is added
 * here.
 */
package app.ui.ids;

import com.alvavan.globalstockandrewards.R;

/** Names of the view ids that the screens look up, as declared in res/values/ids.xml. */
public final class ViewIds {
    /**
     * Field names match the R.id names one to one; renaming a resource id means changing the
     * right-hand side here too.
     */
    public static final int acceptButton = R.id.acceptButton;
    public static final int accountNumberButton = R.id.accountNumberButton;
    public static final int backgroundLayout = R.id.backgroundLayout;
    public static final int codeInput = R.id.codeInput;
    public static final int contentLayout = R.id.contentLayout;
    public static final int continueButton = R.id.continueButton;
    public static final int deniedMessage = R.id.deniedMessage;
    public static final int deniedTitle = R.id.deniedTitle;
    public static final int domainText = R.id.domainText;
    public static final int icon = R.id.icon;
    public static final int logoImageView = R.id.logoImageView;
    public static final int openSettingsButton = R.id.openSettingsButton;
    public static final int passwordButton = R.id.passwordButton;
    public static final int passwordEditText = R.id.passwordEditText;
    public static final int passwordInputLayout = R.id.passwordInputLayout;
    public static final int privacyButton = R.id.privacyButton;
    public static final int privacyPolicyButton = R.id.privacyPolicyButton;
    public static final int progressBar = R.id.progressBar;
    public static final int recoveryCodeButton = R.id.recoveryCodeButton;
    public static final int requestPermissionButton = R.id.requestPermissionButton;
    public static final int reviewTitle = R.id.reviewTitle;
    public static final int signInButton = R.id.signInButton;
    public static final int skipButton = R.id.skipButton;
    public static final int submitButton = R.id.submitButton;
    public static final int termsAndConditionsButton = R.id.termsAndConditionsButton;
    public static final int textViewConfirmMessage = R.id.textViewConfirmMessage;
    public static final int titleText = R.id.titleText;

    /**
     * Only static constants; no instances are made.
     */
    private ViewIds() {
    }
}
