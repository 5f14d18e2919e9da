/*
 * Each entry pairs a title and a message string resource with a recoverable flag, and entries
 * share strings where the screens show the same text. Because a returned code maps by name,
 * renaming an entry breaks that mapping, and an unknown code makes valueOf throw
 * IllegalArgumentException. getMessage chooses the name put into the message by the MSO_ prefix,
 * so an entry gets the biometric label only if its name starts with MSO_.
 */
package com.alvavan.android.ptp.login

import android.content.Context
import androidx.annotation.StringRes
import com.alvavan.globalstockandrewards.R

/**
 * Sign-in errors. The names equal the codes the sign-in API returns, so a code maps with valueOf.
 * Recoverable errors are fixed by the user with support's help and show the contact-support alert.
 */
enum class LoginError(
    @StringRes private val titleRes: Int,
    @StringRes private val messageRes: Int,
    val isRecoverable: Boolean = false,
) {
    /**
     * API_DRIVEN_ERROR below shows the same strings as this entry; only the name differs.
     */
    GENERIC_LOGIN_ERROR(R.string.login_failureGenericError, R.string.error_generic),
    SSL_ERROR(R.string.error_ssl_pinning_title, R.string.error_ssl_pinning_message),
    OFAC_LOGIN_ERROR(R.string.ofac_error_title, R.string.ofac_error_message),
    API_DRIVEN_ERROR(R.string.login_failureGenericError, R.string.error_generic),
    BOT_DETECTED(R.string.unable_to_sign_in, R.string.unable_to_sign_in_contact_us),
    INVALID_CREDENTIALS(R.string.login_failureInvalidCredentials_title, R.string.login_failureInvalidCredentials),
    /**
     * FINGERPRINT_AUTH_CREDENTIALS_INVALID and INVALID_REFRESH_TOKEN show identical text.
     */
    FINGERPRINT_AUTH_CREDENTIALS_INVALID(R.string.fingerprint_signin_auth_credentials_invalid_title, R.string.fingerprint_signin_auth_credentials_invalid_message),
    INVALID_REFRESH_TOKEN(R.string.fingerprint_signin_auth_credentials_invalid_title, R.string.fingerprint_signin_auth_credentials_invalid_message),
    REFRESH_TOKEN_EXPIRED(R.string.refresh_token_expired_title, R.string.refresh_token_expired),
    /**
     * TOTP_REQUIRED and INVALID_TOTP share header and message; only the code name tells them
     * apart.
     */
    TOTP_REQUIRED(R.string.totp_header, R.string.totp_error),
    INVALID_TOTP(R.string.totp_header, R.string.totp_error),
    LOCKED_ACCOUNT(R.string.login_error_locked_account_title, R.string.login_error_locked_account),
    ACCOUNT_CLOSED(R.string.login_failureGenericError, R.string.login_error_account_closed),
    NO_PIN(R.string.login_failureGenericError, R.string.login_error_no_pin),
    /**
     * Same name as AppVersionStatus.APP_TOO_OLD, but that enum is separate and is not converted
     * here.
     */
    APP_TOO_OLD(R.string.app_upgrade_alert_title_update_APP_NAME, R.string.app_upgrade_alert_message_app_not_supported),
    FAILED_TO_RETRIEVE_ACCOUNT_DETAILS(R.string.login_failureGenericError, R.string.login_error_generic_contact_us),
    /**
     * The only three recoverable entries; every other entry takes the false default.
     */
    HAS_REQUIRED_LOGIN_REQUIREMENTS(R.string.login_error_requirements_title, R.string.login_error_requirements, true),
    MISSING_W8_OR_W9(R.string.login_error_requirements_title, R.string.login_error_missing_tax_form, true),
    CONTACT_INFO_TOO_OLD(R.string.login_error_requirements_title, R.string.login_error_contact_info_too_old, true),
    /**
     * From here on every name starts with MSO_, so getMessage fills in the fingerprint label
     * instead of the app name.
     */
    MSO_USER_DOES_NOT_EXIST(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_UNENROLLED(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_VALIDATION_INPUT_PARAMETER_IS_NULL_OR_EMPTY(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    /**
     * Unlike most MSO_ entries, which use the username sign-in message, this one uses the
     * try-again message; the disabled and cancelled entries use the account-locked message.
     */
    MSO_INTERNAL_SERVER_ERROR(R.string.fingerprint_error_title, R.string.mso_biometric_tryagain_or_username),
    MSO_USER_DISABLED(R.string.fingerprint_error_title, R.string.mso_biometric_account_locked),
    MSO_USER_CANCELLED_OR_INACTIVE(R.string.fingerprint_error_title, R.string.mso_biometric_account_locked),
    MSO_USER_USER_TYPE_IS_NOT_SUPPORTED(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_RISK_ANALYSIS_RISKY(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_RISK_ANALYSIS_DENIED(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    /**
     * MSO_RISK_ANALYSIS_OFAC has its own account-unavailable message, unlike the other risk
     * entries.
     */
    MSO_RISK_ANALYSIS_OFAC(R.string.fingerprint_error_title, R.string.mso_biometric_account_unavailable),
    MSO_USER_MUST_CHANGE_PASSWORD(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_NOT_ENROLLED(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_TOKEN_INVALID(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_EXPIRED(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_LOGIN_DISABLED_TOO_MANY_FAILED_LOGIN_ATTEMPTS(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_LOGIN_DISABLED_DUE_TO_USER_PASSWORD_CHANGE(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_LOGIN_LOCKED_OR_DISABLED_FOR_UNKNOWN_REASON(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    MSO_BIOMETRIC_ID_DISABLED_VIA_ADMIN_TOOL(R.string.fingerprint_error_title, R.string.mso_biometric_use_username),
    ;

    /**
     * Returns a resource id, not text; it must be resolved with a Context.
     */
    @StringRes
    fun getTitleRes(): Int = titleRes

    /** The message with the app or biometric name put in for its "%1s". */
    fun getMessage(context: Context): String =
        context.getString(messageRes)
            .replace("%1s", context.getString(if (name.startsWith("MSO_")) R.string.fingerprint_label else R.string.app_name))
}
