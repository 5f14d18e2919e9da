package heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import l9.c_2;
import l9.d0_2;
import l9.d_2;
import l9.q_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import heartbeat.g_2;
import heartbeat.i_2;
import heartbeat.k_2;
import heartbeat.l_2;

import w9.b_2;

public class HeartBeatController implements i_2, HeartBeatInfo {
    private final b_2<k_2> store;
    private final Context context;
    private final Set<g_2> providers;
    private final Executor executor;
    private final b_2<fa.i_2> userAgentProvider;

    private HeartBeatController(Context context, String key, Set<g_2> set, b_2<fa.i_2> userAgentProvider, Executor executor) {
        // The supplier runs createStore on every get() call, so each store.get() builds a new k_2.
        this(() -> createStore(context, key), set, executor, userAgentProvider, context);
    }

    public static c_2<HeartBeatController> getComponent() {
        d0_2 qualifiedExecutor = d0_2.a(k9.a_2.class, Executor.class);
        // Each lookup in create() needs a matching dependency declared here. The executor comes
        // from the k9.a_2-qualified Executor.
        return c_2.d(HeartBeatController.class, i_2.class, HeartBeatInfo.class).b(q_2.i(Context.class)).b(q_2.i(i9.d_2.class)).b(q_2.l(g_2.class)).b(q_2.k(fa.i_2.class)).b(q_2.j(qualifiedExecutor)).e(container -> create(qualifiedExecutor, container)).d();
    }

    private static HeartBeatController create(d0_2 qualifiedExecutor, d_2 container) {
        // The store key comes from r() on the i9.d_2 instance.
        return new HeartBeatController(container.a(Context.class), container.a(i9.d_2.class).r(), container.f(g_2.class), container.c(fa.i_2.class), (Executor) container.e(qualifiedExecutor));
    }

    /**
     * c() and b() run under the same lock as storeHeartbeats, so no stored write can land between
     * them.
     */
    private String buildHeartbeatsJson() throws IOException, JSONException {
        synchronized (this) {
            k_2 storage = this.store.get();
            List<l_2> results = storage.c();
            storage.b();
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < results.size(); i++) {
                l_2 result = results.get(i);
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("agent", result.c());
                jSONObject.put("dates", new JSONArray(result.b()));
                jSONArray.put(jSONObject);
            }
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("heartbeats", jSONArray);
            jSONObject2.put("version", "2");
            // The JSON is gzipped and then Base64-encoded. The nested blocks close gzip first, so
            // its trailer is written before the Base64 stream finishes.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 11 = URL_SAFE | NO_WRAP | NO_PADDING
            try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11)) {
                try (GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                    gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                }
            }
            // This runs only after both streams have closed, so the buffer holds the complete
            // encoded output.
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    private static k_2 createStore(Context context, String key) {
        return new k_2(context, key);
    }

    private Void storeHeartbeats() {
        synchronized (this) {
            this.store.get().k(System.currentTimeMillis(), this.userAgentProvider.get().a());
        }
        return null;
    }

    @Override
    public e8.i_2<String> a() {
        // When l_2.a(context) is false, it gives an empty string without touching storage.
        // Otherwise the payload is built on the executor.
        return !androidx.core.os.l_2.a(this.context) ? e8.l_2.f("") : e8.l_2.d(this.executor, () -> buildHeartbeatsJson());
    }

    @Override
    public synchronized HeartBeatInfo.HeartBeatCode getHeartBeatCode(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        k_2 storage = this.store.get();
        // The string argument is unused. The result is NONE unless storage.i(now) is true.
        if (!storage.i(currentTimeMillis)) {
            return HeartBeatInfo.HeartBeatCode.NONE;
        }
        // g() runs only on the path that returns GLOBAL.
        storage.g();
        return HeartBeatInfo.HeartBeatCode.GLOBAL;
    }

    public e8.i_2<Void> flush() {
        // Returns f(null) without scheduling work when no providers are registered or the context
        // check fails.
        return this.providers.size() <= 0 ? e8.l_2.f(null) : !androidx.core.os.l_2.a(this.context) ? e8.l_2.f(null) : e8.l_2.d(this.executor, () -> storeHeartbeats());
    }

    HeartBeatController(b_2<k_2> store, Set<g_2> set, Executor executor, b_2<fa.i_2> userAgentProvider, Context context) {
        this.store = store;
        this.providers = set;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
