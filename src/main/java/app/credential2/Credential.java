package app.credential2;

import android.content.Context;

import org.json.JSONObject;

public interface Credential {
    String getCredentialType();
    /**
     * Get Credential Id.
     */
    String getCredentialId();

    /**
     * Generate a one time password based on the shared secret and counter value.
     */
    String generateOtp(Context context) throws VipException;

	/**
	 * TokenCredential2 returns its fields inside an encrypted JSON wrapper.
	 */
	JSONObject export(Context context) throws VipException;
}
