/*
 * Exercises the SafetyNet root check on a device with test-keys build tags. It covers the builder
 * with local attestation, server validation against a local ValidationBackendServer, and a refused
 * nonce that falls back to local attestation. It also feeds a crafted JWS response straight into
 * onSuccess, and lets a first attestation fail and be retried. Attestation completes
 * asynchronously, so results are read from the collected JSON and polled with waitFor; each test
 * gets its own server, stopped afterwards.
 */
package com.rsa.mobilesdk.sdk;

import static com.rsa.mobilesdk.sdk.RsaTestSupport.installPlayServices;
import static com.rsa.mobilesdk.sdk.RsaTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import validation.server.ValidationBackendServer;

@RunWith(RobolectricTestRunner.class)
public class RootedDeviceCheckerSafetyNetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ValidationBackendServer server;

    @Before
    public void setUp() throws Exception {
        // Every test runs with these build tags and a fixed Android ID, so the device data is the
        // same in each run.
        ShadowBuild.setTags("test-keys");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b6a7");
        // The server is built with this access key and tenant; the fallback test sends a different
        // key so its nonce request is refused.
        server = new ValidationBackendServer("access-key", "tenant-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void localAttestationFindsRootedDevice() throws Exception {
        installPlayServices(app);
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setSafetyNetFlag(true)
                .setSafetyNetApiKey("api-key").build(app, true);

        // optBoolean gives false while the key is still absent, so polling cannot throw; the
        // getBoolean that follows would throw had the result not been stored.
        waitFor(() -> new JSONObject(data.collectInfo(false, null)).optBoolean("SafetyNetRootDetected"));
        assertTrue(new JSONObject(data.collectInfo(false, null)).getBoolean("RootDetected"));
    }

    @Test
    public void serverValidationFindsRootedDeviceAndEmulator() throws Exception {
        installPlayServices(app);
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setSafetyNetFlag(true)
                .setSafetyNetApiKey("api-key").setSafetyNetServerValidationUrl(server.url())
                .setSafetyNetServerValidationAccessKey("access-key").setTenantId("tenant-1").build(app, true);

        // The fallback test shows this emulator flag stays null on the local path, so waiting on
        // it confirms the server-validated result was stored.
        waitFor(() -> new JSONObject(data.collectInfo(false, null)).optBoolean("SafetyNetEmulatorDetected"));
        assertTrue(new JSONObject(data.collectInfo(false, null)).getBoolean("SafetyNetRootDetected"));
    }

    @Test
    public void refusedNonceFallsBackToLocalAttestation() throws Exception {
        installPlayServices(app);
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setSafetyNetFlag(true)
                .setSafetyNetApiKey("api-key").setSafetyNetServerValidationUrl(server.url())
                .setSafetyNetServerValidationAccessKey("wrong-key").setTenantId("tenant-1")
                .setSafetyNetServerValidationFallback(true).build(app, true);

        waitFor(() -> new JSONObject(data.collectInfo(false, null)).optBoolean("SafetyNetRootDetected"));
        // After the refused nonce the local result is used, and the emulator field that server
        // validation fills stays null.
        assertTrue(new JSONObject(data.collectInfo(false, null)).isNull("SafetyNetEmulatorDetected"));
    }

    @Test
    public void jwsPayloadIsDecodedAsBase64Url() throws Exception {
        DeviceInfo deviceInfo = new DeviceInfo(0);
        // The nonce is chosen so the URL-safe encoding contains '-' or '_', as the next line
        // checks; without those characters a standard Base64 decoder would read the payload just
        // as well and the test would prove nothing.
        String payload = "{\"nonce\":\"~~~\",\"ctsProfileMatch\":false,\"basicIntegrity\":false}";
        String encoded = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertTrue(encoded.contains("-") || encoded.contains("_"));
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        response.setResult(new SafetyNetApi.AttestationResult() {
            @Override
            public String getJwsResult() {
                // A JWS is header, payload and signature joined by dots; only the middle part
                // carries the verdict under test.
                return "eyJhbGciOiJSUzI1NiJ9." + encoded + ".c2ln";
            }

            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }
        });

        // onSuccess is called directly, skipping Play services; with both integrity flags false
        // the device must be marked as rooted.
        RootedDeviceCheckerSafetyNet.getInstance(app, "api-key", null, null, false, null, deviceInfo).onSuccess(response);

        assertTrue(new JSONObject(deviceInfo.toJSONString(false, null)).getBoolean("SafetyNetRootDetected"));
    }

    @Test
    public void failedAttestationIsRetriedAfterBackoff() throws Exception {
        DeviceInfo deviceInfo = new DeviceInfo(0);
        RootedDeviceCheckerSafetyNet checker = RootedDeviceCheckerSafetyNet.getInstance(app, "api-key", null, null, false, null, deviceInfo);

        checker.execute(); // Play services not installed yet: attestation fails
        // Idling delivers the failed attestation before Play services appear, so only a later
        // retry can succeed.
        shadowOf(Looper.getMainLooper()).idle();
        installPlayServices(app);
        // Advancing the main looper clock by 600 ms lets a retry scheduled within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        waitFor(() -> new JSONObject(deviceInfo.toJSONString(false, null)).optBoolean("SafetyNetRootDetected"));
        checker.releaseResources();
    }
}
