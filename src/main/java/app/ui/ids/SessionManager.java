package app.ui.ids;

import android.content.Intent;

import androidx.fragment.app.i_2;

import analytics.Analytics;
import app.auth.AuthApi;
import auth.TokenStore;
import com.alvavan.android.ptp.login.LoginActivity;
import com.alvavan.globalstockandrewards.R;

import hd.d_2;
import hd.t_2;
import hd.u_2;

import java.util.HashMap;

import okhttp3.ResponseBody;

public class SessionManager {
    /**
     * Returns without any effect when no access token is stored.
     */
    public static void logoutAndRedirect(i_2 activity, String entryMessage, boolean shouldFadeOut) {
        // 1. Check for an active session
        String apiJWT = TokenStore.INSTANCE.getAccessToken();
        if (apiJWT == null) {
            return;
        }

        // 2. Clear the stored access token
        TokenStore.INSTANCE.clearAccessToken();
        HashMap<String, String> data = new HashMap<>();
        data.put("authType", "LOGOUT");
        // The token was read before it was cleared, so the logout request still carries it.
        data.put("accessToken", apiJWT);
        u_2 retrofit = HttpClientFactory.buildSensorRetrofit(activity.getApplicationContext());
        // Both callbacks are empty. The logout call's outcome is ignored, and navigation does not
        // wait for it.
        retrofit.b(AuthApi.class)
                .authenticate(data)
                .b(new d_2<ResponseBody>() {
                    @Override
                    public void a(hd.b_2<ResponseBody> call, t_2<ResponseBody> response) {

                    }

                    @Override
                    public void b(hd.b_2<ResponseBody> call, Throwable t) {

                    }
                });
        Analytics.INSTANCE.initialize(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("ENTRY_MESSAGE", entryMessage);
        intent.putExtra("ENTRY_MESSAGE_SHOULD_FADE_OUT", shouldFadeOut);
        // This extra is always true here, whatever entryMessage or shouldFadeOut are.
        intent.putExtra("PREVENT_AUTO_DISPLAY_BIOMETRIC_PROMPT", true);
        activity.startActivity(intent);
        activity.finish();
        // This runs after the login screen is started and the current activity finished.
        SessionStore.getInstance().clear();
    }

    public static void logoutForInactivity(i_2 activity) {
        logoutAndRedirect(activity, activity.getString(R.string.login_logoutMessage_inactivityTimeout), false);
    }
}
