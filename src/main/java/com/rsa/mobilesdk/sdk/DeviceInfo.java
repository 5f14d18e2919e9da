/*
 * Gathers every collected device value in one object and turns it into the payload given to a
 * CollectionModuleCallback. Check results arrive through the synchronized DeviceInfoAssigner
 * setters, possibly from background threads, and every read of them in toJSONString holds the same
 * lock. toJSONString picks fields by the configuration level and, in the minimized form, drops
 * empty ones. getPayload may then wrap the text in AES and RSA encryption before reporting it.
 * resetData clears all collected values but keeps the configuration and encryption settings, so
 * one instance can serve repeated collections.
 */
package com.rsa.mobilesdk.sdk;

import android.location.Location;
import android.net.wifi.WifiInfo;

import com.rsa.mobilesdk.sdk.crypto.AESCipher;
import com.rsa.mobilesdk.sdk.crypto.RSACipher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the collected device data and turns it into the JSON payload. CollectDeviceData writes
 * the fields; the background checks write through DeviceInfoAssigner.
 */
public class DeviceInfo implements DeviceInfoAssigner {

    private static final String TAG = "DeviceInfo";

    /**
     * Detail level fixed at construction: 0 or less sends only identifiers and check results, 1
     * adds the device description fields, and 2 or more also adds location, Wi-Fi and cell data.
     */
    final int mConfiguration;

    Date collectionTimeStamp;
    String mTimeZone;
    String mHardwareId;
    String mSim_Id;
    String mPhoneNumber;
    String mRSA_ApplicationKey;

    String mDeviceModel;
    boolean mDeviceMultitaskingSupported;
    String mDeviceName;
    String mDeviceSystemName;
    String mDeviceSystemVersion;
    String mScreenSize;
    String mLanguage;
    String mWiFiMACAddress;
    String mOS_ID;

    /**
     * Final and reset in place by resetData, so a reference taken before a reset still points at
     * the live holder.
     */
    final GeoLocation mGeoLocation = new GeoLocation();
    final WiFiNetworksData mWfNetworksData = new WiFiNetworksData();
    String mMCC;
    String mMNC;
    String mCellTowerId;
    String mLocationAreaCode;

    /**
     * Encryption settings: a null transformation or a key size of 0 falls back to the cipher
     * defaults in encrypt, while a null public key makes encryption fail.
     */
    boolean mEnablePayloadEncryption;
    String mPublicKey;
    int mPublicKeySize;
    String mPublicKeyTransformation;
    String mSecretKeyTransformation;

    /**
     * Boxed and null until the matching check reports, so a check that has not reported (null)
     * differs from a negative result (false).
     */
    private Boolean mRootDetectResult;
    private Boolean mSafetyNetResult;
    private Boolean mSafetyNetEmulatorDetectResult;
    private Boolean mVerifyAppsResult;
    private Boolean[] mEmulatorDetectResult;
    private String mAdvertisementId;
    /**
     * Per-check log objects merged by setLogs, keyed by check tag.
     */
    private JSONObject mLogs = new JSONObject();

    DeviceInfo(int configuration) {
        mConfiguration = configuration;
    }

    @Override
    public synchronized void setRootDetectResult(boolean rooted) {
        mRootDetectResult = rooted;
    }

    @Override
    public synchronized void setSafetyNetResult(boolean rooted) {
        mSafetyNetResult = rooted;
    }

    @Override
    public synchronized void setSafetyNetEmulatorDetectResult(boolean emulator) {
        mSafetyNetEmulatorDetectResult = emulator;
    }

    @Override
    public synchronized void setEmulatorDetectResult(Boolean[] result) {
        mEmulatorDetectResult = result;
    }

    @Override
    public synchronized void setAdvertisementId(String advertisementId) {
        mAdvertisementId = advertisementId;
    }

    /**
     * Takes a {"<TAG>": [entries]} object as built by LogCollector and keeps it beside the
     * logs of the other checks; a later set for the same TAG replaces the earlier one.
     */
    @Override
    public synchronized void setLogs(String logs) {
        // A null log string is ignored and leaves earlier logs in place.
        if (logs == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(logs);
            // Each top-level key is copied over, e.g. logs {"A":[1]} followed by {"B":[2]} leave
            // {"A":[1],"B":[2]}.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mLogs.put(key, json.get(key));
            }
        } catch (JSONException e) {
            // Malformed text fails in the JSONObject constructor, before any key is copied, so
            // mLogs stays unchanged.
            RsaLogger.withCause(TAG, e);
        }
    }

    public synchronized void setVerifyAppsResult(boolean harmfulAppsFound) {
        mVerifyAppsResult = harmfulAppsFound;
    }

    /**
     * Returns the merged logs as text; with nothing set it gives {}.
     */
    public synchronized String getLogs() {
        return mLogs.toString();
    }

    /**
     * Builds the JSON text of the collected data.
     *
     * @param minimizeEvtData leaves out fields that hold no value (empty or no-permission)
     * @param eventData       extra data of the host app, sent under "EventData"
     */
    public synchronized String toJSONString(boolean minimizeEvtData, HashMap<String, Object> eventData) {
        // Builds a fresh object on each call, so repeated calls reflect the current field values.
        JSONObject json = new JSONObject();
        try {
            // formatDate renders the time in GMT; a missing timestamp goes through put as null.
            put(json, "Timestamp", collectionTimeStamp == null ? null : formatDate(collectionTimeStamp.getTime()), minimizeEvtData);
            put(json, "TimeZone", mTimeZone, minimizeEvtData);
            put(json, "HardwareID", mHardwareId, minimizeEvtData);
            put(json, "SIM_ID", mSim_Id, minimizeEvtData);
            put(json, "PhoneNumber", mPhoneNumber, minimizeEvtData);
            put(json, "RSA_ApplicationKey", mRSA_ApplicationKey, minimizeEvtData);
            put(json, "RootDetected", mRootDetectResult, minimizeEvtData);
            put(json, "SafetyNetRootDetected", mSafetyNetResult, minimizeEvtData);
            put(json, "SafetyNetEmulatorDetected", mSafetyNetEmulatorDetectResult, minimizeEvtData);
            put(json, "HarmfulAppsDetected", mVerifyAppsResult, minimizeEvtData);
            // Wraps the Boolean array as a JSON array in the same order, e.g. {true, false}
            // becomes [true,false].
            put(json, "EmulatorDetected", mEmulatorDetectResult == null ? null : new JSONArray(mEmulatorDetectResult), minimizeEvtData);
            put(json, "AdvertisingID", mAdvertisementId, minimizeEvtData);
            // With mConfiguration 0 only the block above is sent; 1 adds this block; 2 adds the
            // next block as well.
            if (mConfiguration >= 1) {
                put(json, "DeviceModel", mDeviceModel, minimizeEvtData);
                // A primitive boolean is never null or empty, so this key stays even in the
                // minimized form, and false is still sent.
                put(json, "MultitaskingSupported", mDeviceMultitaskingSupported, minimizeEvtData);
                put(json, "DeviceName", mDeviceName, minimizeEvtData);
                put(json, "DeviceSystemName", mDeviceSystemName, minimizeEvtData);
                put(json, "DeviceSystemVersion", mDeviceSystemVersion, minimizeEvtData);
                put(json, "ScreenSize", mScreenSize, minimizeEvtData);
                put(json, "Languages", mLanguage, minimizeEvtData);
                put(json, "WiFiMacAddress", mWiFiMACAddress, minimizeEvtData);
                put(json, "OS_ID", mOS_ID, minimizeEvtData);
            }
            if (mConfiguration >= 2) {
                // Both toJSON methods return an empty object when nothing was set, which the
                // minimized form leaves out.
                put(json, "GeoLocationInfo", mGeoLocation.toJSON(), minimizeEvtData);
                put(json, "WiFiNetworksData", mWfNetworksData.toJSON(), minimizeEvtData);
                put(json, "MCC", mMCC, minimizeEvtData);
                put(json, "MNC", mMNC, minimizeEvtData);
                put(json, "CellTowerId", mCellTowerId, minimizeEvtData);
                put(json, "LocationAreaCode", mLocationAreaCode, minimizeEvtData);
            }
            // Host event data bypasses put, so it is never minimized; the map becomes a nested
            // object, e.g. {k=1} gives "EventData":{"k":1}.
            if (eventData != null && !eventData.isEmpty()) {
                json.put("EventData", new JSONObject(eventData));
            }
        } catch (JSONException e) {
            RsaLogger.withCause(TAG, e);
        }
        return json.toString();
    }

    /**
     * Builds the payload and hands it to the callback. With payload encryption on, the JSON is
     * AES-encrypted under a fresh key and that key is RSA-encrypted with the configured public key.
     *
     * @param isDEGEnabled the payload goes to the event gateway, which takes the minimized form
     */
    public void getPayload(boolean isDEGEnabled, HashMap<String, Object> extendRiskData, CollectionModuleCallback callback) {
        // When a callback is given, it is invoked exactly once, with either the payload or the
        // exception.
        String payload;
        try {
            // The gateway flag doubles as the minimize switch for toJSONString.
            payload = toJSONString(isDEGEnabled, extendRiskData);
            if (mEnablePayloadEncryption) {
                payload = encrypt(payload);
            }
        } catch (Exception e) {
            // Any exception that escapes, such as the IllegalStateException or
            // IllegalArgumentException thrown in encrypt, reports false with no payload.
            RsaLogger.withCause(TAG, e);
            if (callback != null) {
                callback.onCollectionComplete(false, null, e);
            }
            return;
        }
        if (callback != null) {
            callback.onCollectionComplete(true, payload, null);
        }
    }

    /**
     * Returns a JSON object with EncryptedPayload, EncryptedKey and IV; the RSA private key is
     * needed to recover the AES key, and that key with the IV is needed to read the payload.
     */
    private String encrypt(String payload) throws Exception {
        if (mPublicKey == null) {
            throw new IllegalStateException("Public key is required for payload encryption");
        }
        // Unset settings take defaults, e.g. mPublicKeySize 0 becomes
        // RSACipher.RSA_DEFAULT_KEY_SIZE.
        String secretTransformation = mSecretKeyTransformation == null ? AESCipher.DEFAULT_TRANSFORMATION : mSecretKeyTransformation;
        String publicTransformation = mPublicKeyTransformation == null ? RSACipher.DEFAULT_TRANSFORMATION : mPublicKeyTransformation;
        int keySize = mPublicKeySize == 0 ? RSACipher.RSA_DEFAULT_KEY_SIZE : mPublicKeySize;
        // Settings are checked before any encryption work, so a bad value fails as
        // IllegalArgumentException.
        if (!AESCipher.isValidTransformation(secretTransformation) || !RSACipher.isValidTransformation(publicTransformation)
                || !RSACipher.isValidKeySize(keySize)) {
            throw new IllegalArgumentException("Invalid payload encryption configuration");
        }
        AESCipher.AESCryptoResponse aes = AESCipher.encryptPayload(payload, secretTransformation);
        String encryptedKey = new RSACipher(keySize, publicTransformation).encryptToBase64(aes.getAesSecretKey(), mPublicKey);
        JSONObject json = new JSONObject();
        json.put("EncryptedPayload", aes.getFormatedString());
        // Whitespace around the encoded key is trimmed so it does not end up inside the JSON
        // string.
        json.put("EncryptedKey", encryptedKey.trim());
        json.put("IV", aes.getIv());
        return json.toString();
    }

    /**
     * mConfiguration and the encryption settings are not touched, so the next collection uses the
     * same setup.
     */
    synchronized void resetData() {
        collectionTimeStamp = null;
        mTimeZone = mHardwareId = mSim_Id = mPhoneNumber = mRSA_ApplicationKey = null;
        mDeviceModel = mDeviceName = mDeviceSystemName = mDeviceSystemVersion = mScreenSize = null;
        mLanguage = mWiFiMACAddress = mOS_ID = null;
        mDeviceMultitaskingSupported = false;
        mGeoLocation.reset();
        mWfNetworksData.resetWifiNetworkData();
        mMCC = mMNC = mCellTowerId = mLocationAreaCode = null;
        mRootDetectResult = mSafetyNetResult = mSafetyNetEmulatorDetectResult = mVerifyAppsResult = null;
        mEmulatorDetectResult = null;
        mAdvertisementId = null;
        // A fresh object drops the logs of earlier checks; a getLogs string taken before this
        // keeps its content.
        mLogs = new JSONObject();
    }

    /**
     * In the minimized form null, empty text, the no-permission marker and empty objects are left
     * out, e.g. value "" adds nothing with minimize true and adds "key":"" with minimize false.
     */
    private static void put(JSONObject json, String key, Object value, boolean minimize) throws JSONException {
        if (minimize && (value == null || "".equals(value) || MobileAPI.RESULT_NO_PERMISSIONS.equals(value)
                || (value instanceof JSONObject && ((JSONObject) value).length() == 0))) {
            return;
        }
        // org.json removes the key when put is given null, so JSONObject.NULL keeps the key with
        // an explicit null.
        json.put(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * The fixed GMT zone and US locale keep the output independent of device settings, e.g. time 0
     * gives 1970/01/01 00:00:00.
     */
    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /**
     * Location fix filled by LocationRetriever.
     */
    public static class GeoLocation {
        private Location mLocation;
        private String mStatus;

        /**
         * A new fix clears any earlier no-permission status.
         */
        synchronized void set(Location location) {
            mLocation = location;
            mStatus = null;
        }

        synchronized void setNoPermission() {
            mLocation = null;
            mStatus = MobileAPI.RESULT_NO_PERMISSIONS;
        }

        synchronized void reset() {
            mLocation = null;
            mStatus = null;
        }

        /**
         * With neither a fix nor a status this returns an empty object; after setNoPermission it
         * holds only Status.
         */
        synchronized JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            if (mStatus != null) {
                json.put("Status", mStatus);
            }
            if (mLocation != null) {
                json.put("Latitude", mLocation.getLatitude());
                json.put("Longitude", mLocation.getLongitude());
                json.put("Provider", mLocation.getProvider());
                json.put("Timestamp", formatDate(mLocation.getTime()));
                // Optional readings are added only when the fix carries them, so these keys may be
                // absent.
                if (mLocation.hasAccuracy()) json.put("HorizontalAccuracy", mLocation.getAccuracy());
                if (mLocation.hasAltitude()) json.put("Altitude", mLocation.getAltitude());
                if (mLocation.hasSpeed()) json.put("Speed", mLocation.getSpeed());
                if (mLocation.hasBearing()) json.put("Heading", mLocation.getBearing());
            }
            return json;
        }
    }

    /**
     * The Wi-Fi network the device is connected to.
     */
    public static class WiFiNetworksData {
        private String mBssid;
        private String mSsid;
        private Integer mSignalStrength;
        private Integer mLinkSpeed;
        private String mStatus;

        /**
         * RSSI and link speed are stored boxed so a reset can set them back to null.
         */
        synchronized void set(WifiInfo wifiInfo) {
            mBssid = wifiInfo.getBSSID();
            mSsid = wifiInfo.getSSID();
            mSignalStrength = wifiInfo.getRssi();
            mLinkSpeed = wifiInfo.getLinkSpeed();
            mStatus = null;
        }

        /**
         * Sets only the status; network values stored earlier are kept.
         */
        synchronized void setNoPermission() {
            mStatus = MobileAPI.RESULT_NO_PERMISSIONS;
        }

        synchronized void resetWifiNetworkData() {
            mBssid = mSsid = null;
            mSignalStrength = mLinkSpeed = null;
        }

        synchronized JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                // putOpt skips null values, so any unset field is simply absent from the object.
                json.putOpt("Status", mStatus);
                json.putOpt("BSSID", mBssid);
                json.putOpt("SSID", mSsid);
                json.putOpt("SignalStrength", mSignalStrength);
                json.putOpt("LinkSpeed", mLinkSpeed);
            } catch (JSONException e) {
                RsaLogger.withCause(TAG, e);
            }
            return json;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }
}
