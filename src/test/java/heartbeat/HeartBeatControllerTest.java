/*
 * Checks the heartbeat controller against real heartbeat storage. In the first test, a heartbeat
 * stored for yesterday comes back exactly once through the header and is then gone, while the
 * fire-core code is GLOBAL on the first request and NONE on the next. In the second, a locked user
 * gets an empty header and the stored heartbeat is still there after unlock. Each test builds the
 * controller through a component runtime with a direct executor. The header is checked by
 * reversing its layers: URL-safe unpadded Base64, then gzip, then JSON.
 */
package heartbeat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserManager;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A name unique to each test instance avoids initializeApp's failure on a duplicate app name.
     * It also gives each test its own persistence key, which the tests pass to HeartBeatStorage.
     */
    private final FirebaseApp app = FirebaseApp.initializeApp(context,
            new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build(), "hb" + System.nanoTime());

    /**
     * Supplies every dependency the controller's component asks for: the context, the app, one
     * empty consumer, a fixed user agent, and the direct executor under the Background qualifier.
     * Work submitted to that executor runs inside the submitting call.
     */
    private HeartBeatController controllerFromRuntime() {
        final Executor direct = Runnable::run;
        final ComponentRuntime runtime = ComponentRuntime.builder(direct)
                .addComponent(Component.of(context, Context.class))
                .addComponent(Component.of(app, FirebaseApp.class))
                .addComponent(Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class))
                .addComponent(Component.of((UserAgentPublisher) () -> "app/1.0 fire-core/20.3.3", UserAgentPublisher.class))
                .addComponent(Component.of(direct, Qualified.qualified(Background.class, Executor.class)))
                .addComponent(HeartBeatController.getComponent())
                .build();
        return runtime.get(HeartBeatController.class);
    }

    /**
     * Any layer that doesn't match (bad Base64, a missing gzip header, invalid JSON) throws, which
     * fails the test.
     */
    private static JSONObject decode(String header) throws Exception {
        final byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    @Test
    public void headerCarriesEarlierHeartbeatsOnceAndGlobalCodeOncePerDay() throws Exception {
        // Going exactly one day back puts the stored beat on an earlier date than today's, so it
        // counts as an earlier heartbeat.
        final long yesterday = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        new HeartBeatStorage(context, app.getPersistenceKey()).storeHeartBeat(yesterday, "app/0.9");
        final HeartBeatController controller = controllerFromRuntime();
        controller.flush().getResult();

        final String header = controller.getHeartBeatsHeader().getResult();
        // Having no '=' confirms the Base64 carries no padding.
        assertEquals(-1, header.indexOf('='));
        final JSONObject json = decode(header);
        assertEquals("2", json.getString("version"));
        // Only yesterday's beat is expected here; nothing under the runtime's own agent appears.
        assertEquals(1, json.getJSONArray("heartbeats").length());
        final JSONObject beat = json.getJSONArray("heartbeats").getJSONObject(0);
        assertEquals("app/0.9", beat.getString("agent"));
        final SimpleDateFormat utcDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utcDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Dates are compared as yyyy-MM-dd in UTC, the form each beat carries in its dates array.
        assertEquals(utcDate.format(yesterday), beat.getJSONArray("dates").getString(0));
        // A second header call gives an empty list, so reading the header consumes the stored
        // beats.
        assertEquals(0, decode(controller.getHeartBeatsHeader().getResult()).getJSONArray("heartbeats").length());

        // The first code request for fire-core today is GLOBAL and the repeat is NONE, so the
        // global heartbeat is counted once per day.
        assertEquals(HeartBeatInfo.HeartBeatCode.GLOBAL, controller.getHeartBeatCode("fire-core"));
        assertEquals(HeartBeatInfo.HeartBeatCode.NONE, controller.getHeartBeatCode("fire-core"));
    }

    @Test
    public void lockedUserGetsAnEmptyHeaderAndKeepsTheStoredHeartbeats() throws Exception {
        new HeartBeatStorage(context, app.getPersistenceKey())
                .storeHeartBeat(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2), "app/0.8");
        final HeartBeatController controller = controllerFromRuntime();
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        shadowOf(userManager).setUserUnlocked(false);
        // While the user is locked, the result is the empty string, not an encoded empty list.
        assertEquals("", controller.getHeartBeatsHeader().getResult());
        shadowOf(userManager).setUserUnlocked(true);
        // After unlock the same stored beat is returned, so the locked read left storage
        // untouched.
        assertEquals("app/0.8", decode(controller.getHeartBeatsHeader().getResult())
                .getJSONArray("heartbeats").getJSONObject(0).getString("agent"));
    }
}
