/*
 * Builds OkHttp clients and Retrofit instances that all share one interceptor pipeline.
 * createClientBuilder is the common path: it applies HttpClientSetup, sets 60-second connect and
 * read timeouts, and then adds interceptors in this order: optional auth and logging, user agent,
 * footprint headers, and optional sensor data. The private build methods switch those options and
 * redirects on or off, and the public Retrofit builders pick a client plus a base URL, taken
 * either from ApiBaseUrl for the context or from the caller. Footprint, locale and sensor values
 * are read once, when their interceptor is added. The auth token and the User-Agent header are
 * read again for every request.
 */
package app.ui.ids;

import android.content.Context;
import android.util.Log;

import app.auth.ApiBaseUrl;
import app.config.BrandInfo;
import app.util.DeviceInfo;
import app.util.HttpClientSetup;
import app.util.LocaleUtils;
import auth.TokenStore;
import footprint.FootprintProvider;
import sensor.SensorDataCollector;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientFactory {

    /**
     * Registers an application interceptor through interceptors() rather than
     * networkInterceptors(), so OkHttp runs it once per call instead of once per redirect or retry
     * hop.
     */
    public static void addAuthLoggingInterceptor(OkHttpClient.Builder okHttpClientBuilder) {
        okHttpClientBuilder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return logAndAddAuthorization(chain);
            }
        });
    }

    private static void addSensorDataInterceptor(OkHttpClient.Builder okHttpClientBuilder) {
        // Read here, at build time, not per request: a client built earlier keeps sending the
        // sensor value it captured.
        String sensorData = SensorDataCollector.INSTANCE.getSensorData();
        okHttpClientBuilder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return addSensorDataHeader(sensorData, chain);
            }
        });
    }

    public static void addFootprintInterceptor(OkHttpClient.Builder okHttpClientBuilder) {
        // Footprint, locale and the brand/user-agent string are captured once for the life of this
        // interceptor; a later locale change reaches only clients built after it.
        String footprint = FootprintProvider.INSTANCE.getFootprint();
        String currentLocale = LocaleUtils.getSupportedLocale();
        String userAgent = String.format("%s/%s", BrandInfo.BrandInfoCompanion.getBrandName(), DeviceInfo.INSTANCE.getUserAgent());
        okHttpClientBuilder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return addFootprintHeaders(footprint, currentLocale, userAgent, chain);
            }
        });
    }

    public static void addUserAgentInterceptor(OkHttpClient.Builder okHttpClientBuilder) {
        okHttpClientBuilder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return addUserAgentHeader(chain);
            }
        });
    }

    private static OkHttpClient buildDefaultClient() {
        OkHttpClient.Builder builder = createClientBuilder(true, false);
        return builder.build();
    }

    /**
     * Interceptors run in the order they are added, so when auth logging is on it wraps every
     * later interceptor and the network call, and its timing covers all of them.
     */
    private static OkHttpClient.Builder createClientBuilder(boolean addAuthLoggingInterceptor, boolean addSensorDataInterceptor) {
        OkHttpClient.Builder builder = HttpClientSetup.configure(new OkHttpClient.Builder());
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        if (addAuthLoggingInterceptor) {
            addAuthLoggingInterceptor(builder);
        }
        addUserAgentInterceptor(builder);
        addFootprintInterceptor(builder);
        if (addSensorDataInterceptor) {
            addSensorDataInterceptor(builder);
        }
        return builder;
    }

    private static OkHttpClient buildClientNoRedirect(boolean addSensorDataInterceptor) {
        // With redirects off, a 3xx response reaches the Retrofit caller as is, instead of OkHttp
        // following it.
        OkHttpClient.Builder builder = createClientBuilder(true, addSensorDataInterceptor).followRedirects(false);
        return builder.build();
    }

    /**
     * No Authorization header or request logging here; cookies come from ReactCookieJarContainer,
     * and redirects keep OkHttp's default of being followed.
     */
    public static OkHttpClient buildCookieClient() {
        OkHttpClient.Builder builder = createClientBuilder(false, false);
        builder.cookieJar(new com.facebook.react.modules.network.ReactCookieJarContainer());
        return builder.build();
    }

    /**
     * No converter factory is added, so service methods are limited to the types Retrofit converts
     * on its own, such as ResponseBody.
     */
    public static Retrofit buildRetrofit(Context context) {
        OkHttpClient httpClient = buildClientNoRedirect(false);
        return new Retrofit.Builder().baseUrl(ApiBaseUrl.getBaseUrl(context)).client(httpClient).build();
    }

    public static Retrofit buildRetrofitForUrl(String baseUrl) {
        OkHttpClient httpClient = buildClientNoRedirect(false);
        return new Retrofit.Builder().baseUrl(baseUrl).client(httpClient).build();
    }

    /**
     * Unlike the other builders, this one uses the default client, which follows redirects, and
     * parses bodies with Gson.
     */
    public static Retrofit buildRetrofitWithAdapter(Context context) {
        OkHttpClient httpClient = buildDefaultClient();
        return new Retrofit.Builder().baseUrl(ApiBaseUrl.getBaseUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
    }

    /**
     * The only Retrofit here whose requests carry the X-acf-sensor-data header; redirects are not
     * followed.
     */
    public static Retrofit buildSensorRetrofit(Context context) {
        OkHttpClient httpClient = buildClientNoRedirect(true);
        return new Retrofit.Builder().baseUrl(ApiBaseUrl.getBaseUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
    }

    private static Response logAndAddAuthorization(Interceptor.Chain chain) throws IOException {
        // Logs the URL of the request as it reached this interceptor, before the Authorization
        // header is added.
        Log.i("OkHttpClient", "Request send to : " + chain.request().url().toString());

        Request request = chain.request();
        String token = TokenStore.authorizationHeader();
        // A null or empty token leaves the request unchanged; addHeader appends rather than
        // replaces, so an Authorization header already on the request stays alongside it.
        if (token != null && token.length() > 0) {
            request = request.newBuilder().addHeader("Authorization", token).build();
        }
        long t1 = System.nanoTime();
        Response response = chain.proceed(request);
        long t2 = System.nanoTime();
        // The nanosecond gap is divided by 1e9 and printed with three decimals, for example
        // 1,234,000,000 ns gives "1.234s".
        Log.i("OkHttpClient", String.format("Response %s in %.3fs for %s", response.code(), (t2 - t1) / 1e9d, chain.request().url().toString()));

        return response;
    }

    private static Response addSensorDataHeader(String sensorData, Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .addHeader("X-acf-sensor-data", sensorData)
                .build();
        return chain.proceed(request);
    }

    private static Response addFootprintHeaders(String footprint, String currentLocale, String userAgent, Interceptor.Chain chain) throws IOException {
        // addHeader appends the first three headers beside any values already present, while
        // header() replaces any existing referer; the referer value is the same "brand/agent"
        // string built for the User-Agent.
        Request request = chain.request().newBuilder()
                .addHeader("RsaFootprint", footprint)
                .addHeader("Accept-Language", currentLocale)
                .addHeader("Accept", "*/*")
                .header("referer", userAgent)
                .build();
        return chain.proceed(request);
    }

    private static Response addUserAgentHeader(Interceptor.Chain chain) throws IOException {
        // Built again for every request, so a change in brand name or device user agent applies at
        // once, for example brand "A" and agent "B" give "A/B".
        String userAgent = String.format("%s/%s", BrandInfo.BrandInfoCompanion.getBrandName(), DeviceInfo.INSTANCE.getUserAgent());
        // header() replaces any User-Agent already set, and OkHttp only fills in its own default
        // when none is present, so this value is the one that is sent.
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
