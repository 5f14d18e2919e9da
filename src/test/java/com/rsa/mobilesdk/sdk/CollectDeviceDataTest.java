package com.rsa.mobilesdk.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.rsa.mobilesdk.sdk.crypto.AESCipher;
import com.rsa.mobilesdk.sdk.crypto.RSACipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import footprint.FootprintProvider;

@RunWith(RobolectricTestRunner.class)
public class CollectDeviceDataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void collectInfoGivesTheDeviceDataAsJson() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b6a7");
        HashMap<String, Object> event = new HashMap<>();
        event.put("Action", "login");
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setConfiguration(2)
                .setScreenSize("1080x1920").build(app, true);

        JSONObject json = new JSONObject(data.collectInfo(false, event));

        assertEquals(SdkPreferences.getHardwareId(app), json.getString("HardwareID"));
        assertEquals(SdkPreferences.getApplicationKey(app), json.getString("RSA_ApplicationKey"));
        assertEquals(Build.MODEL, json.getString("DeviceModel"));
        assertEquals("1080x1920", json.getString("ScreenSize"));
        assertEquals("5f2a9c01d3e4b6a7", json.getString("OS_ID"));
        assertEquals("login", json.getJSONObject("EventData").getString("Action"));
        // no location permission
        assertEquals(MobileAPI.RESULT_NO_PERMISSIONS, json.getJSONObject("GeoLocationInfo").getString("Status"));
        assertTrue(json.isNull("SIM_ID"));
        // minimized, the fields without a value are left out
        assertFalse(new JSONObject(data.collectInfo(true, null)).has("SIM_ID"));
    }

    @Test
    public void locationIsTheNewestFixWithinTheAccuracyLimit() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.5, 500, 60000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2.5, 20, 120000));
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setConfiguration(2)
                .setLocationMaxAccuracy(100).build(app, true);

        JSONObject location = new JSONObject(data.collectInfo(false, null)).getJSONObject("GeoLocationInfo");

        assertEquals(2.5, location.getDouble("Latitude"), 0);
        assertEquals(LocationManager.NETWORK_PROVIDER, location.getString("Provider"));
    }

    private static Location fix(String provider, double latitude, float accuracy, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(3);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void phoneNumberIsSentAsItsSha256WhenHashingIsOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setHashPhoneNumberFlag(true).build(app, true);

        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("+15550100".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), new JSONObject(data.collectInfo(false, null)).getString("PhoneNumber"));
    }

    @Test
    public void encryptedPayloadDecryptsWithThePrivateKey() throws Exception {
        RSACipher rsa = new RSACipher(2048, RSACipher.DEFAULT_TRANSFORMATION);
        KeyPair keys = rsa.generateKeyPair();
        String publicPem = "-----BEGIN PUBLIC KEY-----" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP) + "-----END PUBLIC KEY-----";
        String privatePem = "-----BEGIN PRIVATE KEY-----" + Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP) + "-----END PRIVATE KEY-----";
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setEnablePayloadEncryption(true)
                .setPublicKey(publicPem).setPublicKeySize(2048).build(app, true);
        AtomicReference<String> payload = new AtomicReference<>();

        data.collectInfo(false, null, (status, result, exception) -> payload.set(status ? result : "failed: " + exception));

        JSONObject json = new JSONObject(payload.get());
        String secret = rsa.decryptToBase64(json.getString("EncryptedKey"), privatePem);
        assertEquals(data.collectInfo(false, null), AESCipher.decryptPayload(json.getString("EncryptedPayload"), secret,
                json.getString("IV"), AESCipher.DEFAULT_TRANSFORMATION));
    }

    @Test
    public void oaepEncryptsDataBeyondOneBlockInChunks() throws Exception {
        RSACipher rsa = new RSACipher(2048, "RSA/ECB/OAEPPadding");
        KeyPair keys = rsa.generateKeyPair();
        // more than the 214 bytes that one 2048-bit OAEP block holds
        byte[] data = new byte[230];
        Arrays.fill(data, (byte) 7);

        String encrypted = rsa.encryptToBase64(data, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

        assertArrayEquals(data, rsa.decryptToBytes(encrypted, Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP)));
    }

    @Test
    public void footprintIsTheCollectedDeviceData() throws Exception {
        JSONObject footprint = new JSONObject(FootprintProvider.INSTANCE.getFootprint());

        assertEquals(SdkPreferences.getHardwareId(app), footprint.getString("HardwareID"));
        assertTrue(footprint.has("TimeZone"));
    }
}
