/*
 * Ends the current session: when an access token is stored, it clears the token, sends a LOGOUT
 * token request in the background, stops analytics, opens the login screen with an entry message,
 * finishes the calling activity and then resets SessionStore. With no stored token the method
 * returns at once and changes nothing, so calling it again after a logout is harmless.
 */
package app.ui.ids;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import analytics.Analytics;
import app.auth.AuthApi;
import auth.TokenStore;
import com.alvavan.android.ptp.login.LoginActivity;
import com.alvavan.globalstockandrewards.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.util.HashMap;

import okhttp3.ResponseBody;

public class SessionManager {
    public static void logoutAndRedirect(FragmentActivity activity, String entryMessage, boolean shouldFadeOut) {
        // Check for an active session
        String apiJWT = TokenStore.INSTANCE.getAccessToken();
        // Only null counts as no session; an empty-string token still goes through the whole
        // logout.
        if (apiJWT == null) {
            return;
        }

        // Clear the stored access token
        TokenStore.INSTANCE.clearAccessToken();
        // The token was read before it was cleared so that it can still be sent in the LOGOUT
        // request body.
        HashMap<String, String> data = new HashMap<>();
        data.put("authType", "LOGOUT");
        data.put("accessToken", apiJWT);
        Retrofit retrofit = HttpClientFactory.buildSensorRetrofit(activity.getApplicationContext());
        retrofit.create(AuthApi.class)
                .requestTokensRaw(data)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
        Analytics.INSTANCE.stop(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("ENTRY_MESSAGE", entryMessage);
        intent.putExtra("ENTRY_MESSAGE_SHOULD_FADE_OUT", shouldFadeOut);
        // These extras tell the login screen which message to show, whether that message fades
        // out, and that it must not open the biometric prompt by itself.
        intent.putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true);
        activity.startActivity(intent);
        activity.finish();
        SessionStore.getInstance().clear();
    }

    public static void logoutForInactivity(FragmentActivity activity) {
        // Inactivity logout uses the timeout message from resources and keeps that message on
        // screen instead of fading it.
        logoutAndRedirect(activity, activity.getString(R.string.login_logoutMessage_inactivityTimeout), false);
    }
}
