/*
 * Records which user agent was active and when, and later hands that record out as a compact
 * header string. flush() stores one timestamp and user-agent entry on the background executor, but
 * only when consumers exist and the user is unlocked. getHeartBeatsHeader() empties storage,
 * builds version-2 JSON from the entries, then gzips and URL-safe Base64-encodes it. Storing and
 * draining both lock the controller, so they never overlap. getHeartBeatCode separately asks
 * storage whether a global heartbeat is due. The class is registered as a Firebase component under
 * three interface types.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.os.UserManagerCompat;

public class HeartBeatController implements com.google.firebase.heartbeatinfo.HeartBeatController, HeartBeatInfo {
    private final Provider<HeartBeatStorage> store;
    private final Context context;
    private final Set<HeartBeatConsumer> consumers;
    private final Executor executor;
    private final Provider<UserAgentPublisher> userAgentProvider;

    private HeartBeatController(Context context, String key, Set<HeartBeatConsumer> set, Provider<UserAgentPublisher> userAgentProvider, Executor executor) {
        // The supplier runs createStore on every get() call, so each store.get() builds a new HeartBeatStorage.
        this(() -> createStore(context, key), set, executor, userAgentProvider, context);
    }

    /**
     * The same instance is served for the concrete class, the Firebase HeartBeatController
     * interface and HeartBeatInfo.
     */
    public static Component<HeartBeatController> getComponent() {
        Qualified<Executor> qualifiedExecutor = Qualified.qualified(Background.class, Executor.class);
        // Each lookup in create() needs a matching dependency declared here. The executor comes
        // from the @Background-qualified Executor.
        return Component.builder(HeartBeatController.class, com.google.firebase.heartbeatinfo.HeartBeatController.class, HeartBeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatConsumer.class)).add(Dependency.requiredProvider(UserAgentPublisher.class)).add(Dependency.required(qualifiedExecutor)).factory(container -> create(qualifiedExecutor, container)).build();
    }

    private static HeartBeatController create(Qualified<Executor> qualifiedExecutor, ComponentContainer container) {
        // The store key is the FirebaseApp's persistence key.
        return new HeartBeatController(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(), container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), container.get(qualifiedExecutor));
    }

    /**
     * getAllHeartBeats() and deleteAllHeartBeats() run under the same lock as storeHeartbeats, so no stored write can land between
     * them.
     */
    private String buildHeartbeatsJson() throws IOException, JSONException {
        synchronized (this) {
            HeartBeatStorage storage = this.store.get();
            List<HeartBeatResult> results = storage.getAllHeartBeats();
            // Storage is emptied before encoding starts, so if the JSON or stream steps below
            // throw, the task fails and the drained entries are gone.
            storage.deleteAllHeartBeats();
            JSONArray heartbeats = new JSONArray();
            for (int i = 0; i < results.size(); i++) {
                HeartBeatResult result = results.get(i);
                JSONObject entry = new JSONObject();
                entry.put("agent", result.getUserAgent());
                // Each entry pairs one user agent with the list of dates on which it was recorded.
                entry.put("dates", new JSONArray(result.getUsedDates()));
                heartbeats.put(entry);
            }
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartbeats);
            payload.put("version", "2");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Bytes flow gzip, then Base64, then buffer. URL_SAFE uses '-' and '_', NO_WRAP leaves
            // out line breaks, and NO_PADDING drops trailing '='.
            try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)) {
                // The inner try closes the gzip stream first, which writes the gzip trailer into
                // the Base64 stream before that stream closes and emits its last characters.
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream)) {
                    gzipOutputStream.write(payload.toString().getBytes("UTF-8"));
                }
            }
            // Read only after both streams are closed, so the string is complete; the Base64
            // output is ASCII, so decoding it as UTF-8 is exact.
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    private static HeartBeatStorage createStore(Context context, String key) {
        return new HeartBeatStorage(context, key);
    }

    private Void storeHeartbeats() {
        synchronized (this) {
            // Each flush adds one entry stamped with the current time and the user agent the
            // publisher reports at that moment.
            this.store.get().storeHeartBeat(System.currentTimeMillis(), this.userAgentProvider.get().getUserAgent());
        }
        return null;
    }

    @Override
    public Task<String> getHeartBeatsHeader() {
        // While the user is locked, it gives an empty string without touching storage.
        // Otherwise the payload is built on the executor.
        return !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult("") : Tasks.call(this.executor, () -> buildHeartbeatsJson());
    }

    @Override
    public synchronized HeartBeatInfo.HeartBeatCode getHeartBeatCode(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatStorage storage = this.store.get();
        // The string argument is unused. The result is NONE unless shouldSendGlobalHeartBeat(now) is true.
        if (!storage.shouldSendGlobalHeartBeat(currentTimeMillis)) {
            return HeartBeatInfo.HeartBeatCode.NONE;
        }
        // postHeartBeatCleanUp() runs only on the path that returns GLOBAL.
        storage.postHeartBeatCleanUp();
        return HeartBeatInfo.HeartBeatCode.GLOBAL;
    }

    public Task<Void> flush() {
        // Returns forResult(null) without scheduling work when no consumers are registered or the context
        // check fails.
        return this.consumers.size() <= 0 ? Tasks.forResult(null) : !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult(null) : Tasks.call(this.executor, () -> storeHeartbeats());
    }

    /**
     * Takes the storage provider directly, so a caller in this package can supply any
     * HeartBeatStorage source instead of one built from a persistence key.
     */
    HeartBeatController(Provider<HeartBeatStorage> store, Set<HeartBeatConsumer> set, Executor executor, Provider<UserAgentPublisher> userAgentProvider, Context context) {
        this.store = store;
        this.consumers = set;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
