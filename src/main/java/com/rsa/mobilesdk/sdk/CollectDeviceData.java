/*
 * Gathers identifiers and state of an Android device into one shared DeviceInfo object, then hands
 * it out as a JSON string or through a payload callback. BasicDeviceBuilder holds the options. Its
 * build() calls the private constructor, which copies the options into fields, creates DeviceInfo
 * and the root-detection and generic helpers around it, and starts collection for the chosen
 * configuration level right away. Each level adds to the one below: basic identifiers and root
 * checks, then device details, then location and network data. The harmful-apps check fills
 * DeviceInfo later through two chained listeners, and releaseDeviceData tears down every helper
 * and the DeviceInfo, after which both collectInfo methods throw.
 */
package com.rsa.mobilesdk.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rsa.mobilesdk.sdk.verifyapps.IVerifyApps;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyAppsApi;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyAppsInternal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The type Collect device data. Collects device data according to the configuration
 * given at build time.
 */
public class CollectDeviceData {

   private static final String TAG = "CollectDeviceData";

    /**
     * Consulted only in detectRootedDevice, and only after Google Play services reports SUCCESS;
     * otherwise the flag has no effect.
     */
    private final boolean mUseSafetyNet;



    private final String mSafetyNetApiKey;

    /**
     * Like mUseSafetyNet, this flag matters only when Google Play services reports SUCCESS; it
     * starts the two-step listener chain declared below.
     */
    private final boolean mUseSafetyNetVerifyApps;

    /**
     * When true, getPhoneNumber returns a SHA-256 hex digest in place of a non-empty line number.
     */
    private final boolean mHashPhoneNumber;

    private final int mSafetyNetPollTime;
    private final int mSafetyNetPollInterval;

    /**
     * Fetched once in the constructor and shared by every telephony getter; only getDeviceId also
     * catches NullPointerException, so a missing service gives RESULT_NO_PERMISSIONS there.
     */
    private final TelephonyManager mTelephonyManager;



    private String mSafetyNetServerValidationUrl;

    private String mSafetyNetServerValidationAccessKey;

    private boolean mSafetyNetServerValidationFallback;

    private String mTenantId;

    private boolean mUseNativeRootDetect;

    private Context mContext;

    private GenericUtilityTask mGenericUtilityTask;

    private RootDetect mRootDetect;

    /**
     * Level 0, 1 or 2, read once by collectDeviceData(int); any other value still creates
     * DeviceInfo but collects nothing into it.
     */
    private final int mConfiguration;

    /**
     * Supplied by the builder and copied into DeviceInfo unchanged; nothing in this class measures
     * the screen.
     */
    private final String mScreenSize;

    /**
     * Comes from the fromNonMainLooper argument of build() and is passed on to RootDetect and
     * GenericUtilityTask.
     */
    private boolean mLooperCreated;

    /**
     * The single DeviceInfo that every getter and helper writes into; volatile so a callback
     * running on another thread sees the latest assignment, including the null set by
     * releaseDeviceData, which is why the listeners and public methods test it for null.
     */
    private volatile DeviceInfo mDeviceInfo;

    /**
     * This and the next four limits are copied from the builder and passed unchanged to
     * queryLocation at level 2; each is 0 when its builder setter was never called.
     */
    private final int mLocationTimeout;

    private final int mLocationSilentPeriod;

    private final int mLocationBestAgeMinutes;

    private final int mLocationMaxAgeDays;

    private final int mLocationMaxAccuracy;

    private RootedDeviceCheckerSafetyNet mRootedDeviceCheckerSafetyNet;

    private LocationRetriever mLocationRetriever;
    private boolean mEnableRootDetectionLogging;

    /**
     * Digit table for bytesToHex; indices 10 to 15 map to uppercase letters, so the output is
     * uppercase.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two hex digits per byte, high nibble first, so the result is twice the input length:
     * a 32-byte SHA-256 digest becomes 64 characters, and an empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The 0xFF mask undoes sign extension: byte 0xA7 is -89 in Java, becomes v = 167, then
            // 167 >>> 4 = 10 picks 'A' and 167 & 0x0F = 7 picks '7', giving "A7".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Set in detectRootedDevice and cleared by releaseDeviceData; the first listener reads it
     * again when its callback fires, so a release in between stops the chain before the
     * harmful-apps query.
     */
    private IVerifyApps mVerifyApps;

    /**
     * First step of the chain: a null response, a failed status or a disabled verify-apps setting
     * ends it here, and DeviceInfo receives no harmful-apps result.
     */
    private VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listenerVerifyApps = new VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse>() {
        @Override
        public void onComplete(VerifyAppsApi.VerifyAppsResponse response) {
            if (response == null || !response.getStatus() || !response.isVerifyAppsEnabled()) {
                return;
            }

            // listenerHarmfulApps is declared after this field, but the anonymous class reads it
            // only when the callback runs, after both field initializers have finished.
            if (mVerifyApps == null || listenerHarmfulApps == null) {
                return;
            }
            mVerifyApps.listHarmfulApps(listenerHarmfulApps);
        }
    };
    private VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> listenerHarmfulApps = new VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse>() {
        @Override
        public void onComplete(VerifyAppsApi.HarmfulAppsResponse response) {
            // Second step: a missing list or a DeviceInfo already released by releaseDeviceData
            // leaves the result unset rather than throwing.
            if (response == null || !response.getStatus() || response.getHarmfulAppsList() == null
                    || mDeviceInfo == null) {
                return;
            }
            // Stores true when at least one harmful app is listed and false for an empty list.
            mDeviceInfo.setVerifyAppsResult(response.getHarmfulAppsList().size() > 0);
        }
    };

    /**
     * Collect basic device data
     */
    private void collectBasicDeviceData() {

        //Detect rooted device
        detectRootedDevice();

        //Collect Generic device data
        mGenericUtilityTask.executeTask();

        //Collect device's basic data
        mDeviceInfo.collectionTimeStamp = new Date();
        // Runs after root detection and the generic task have started; the telephony getters below
        // turn a SecurityException into RESULT_NO_PERMISSIONS, so one denied permission does not
        // stop the remaining reads.
        mDeviceInfo.mTimeZone = getTimeZone();
        mDeviceInfo.mHardwareId = getDeviceId();
        mDeviceInfo.mSim_Id = getSubscriberId();
        mDeviceInfo.mPhoneNumber = getPhoneNumber();
        mDeviceInfo.mRSA_ApplicationKey = getRsaApplicationKey();

    }

    /**
     * Collects data depending on the configuration:
     * 0 basic data, 1 basic and device data, 2 basic, device, location and network data.
     * @param configuration
     */
    private void collectDeviceData(int configuration) {

        // The cases are cumulative, each level repeating the calls of the one below; with no
        // default branch, an unknown level does nothing.
        switch (configuration) {
            case 0:
                collectBasicDeviceData();
                break;
            case 1:
                collectBasicDeviceData();
                collectDeviceData();
                break;
            case 2:
                collectBasicDeviceData();
                collectDeviceData();
                collectDeviceLocationAndNetworkData();
                break;
        }
    }

    /**
     * Level 2 only. queryLocation receives mDeviceInfo.mGeoLocation itself, together with the five
     * builder limits; its listener is empty, so nothing here waits for a location before the
     * network reads that follow.
     */
    private void collectDeviceLocationAndNetworkData() {

        // Created lazily and kept for reuse until releaseDeviceData releases and nulls it.
        if (mLocationRetriever == null) {
                   mLocationRetriever = new LocationRetriever();
               }
        mLocationRetriever.queryLocation(mContext, mLocationTimeout, mLocationSilentPeriod, mLocationBestAgeMinutes, mLocationMaxAgeDays, mLocationMaxAccuracy, mDeviceInfo.mGeoLocation,
                new LocationRetriever.OnLocationDataChangedListener() {

                    @Override
                    public void onLocationDataChanged() {
                        // stub
                    }
                });


        //collect network data
        getWiFiNetworksData(mDeviceInfo.mWfNetworksData);
        // getMCC and getMNC each call getNetworkOperator separately and split the result after its
        // third character.
        mDeviceInfo.mMCC = getMCC();
        mDeviceInfo.mMNC = getMNC();

        // Each getter calls getCellLocation separately; a CDMA cell yields a tower id but a null
        // area code.
        mDeviceInfo.mCellTowerId = getCellTowerId();
        mDeviceInfo.mLocationAreaCode = getLocationAreaCode();
    }

    /**
     * Detecting Rooted or jailbroken device
     */


    private void detectRootedDevice() {
                // Runs whatever the state of Google Play services; only the two optional checks
                // below depend on it.
                mRootDetect.execute();
        try {
            // Any result other than SUCCESS takes the else branch and skips both optional checks,
            // whatever the flags say.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
                if (mUseSafetyNet) {
                                    // The checker is given the same shared mDeviceInfo along with
                                    // the server validation settings and tenant id.
                                    mRootedDeviceCheckerSafetyNet = RootedDeviceCheckerSafetyNet.getInstance(mContext,
                            mSafetyNetApiKey, mSafetyNetServerValidationUrl, mSafetyNetServerValidationAccessKey,
                            mSafetyNetServerValidationFallback, mTenantId, mDeviceInfo);
                    mRootedDeviceCheckerSafetyNet.execute();
                }
                            if (mUseSafetyNetVerifyApps) {
                    mVerifyApps = VerifyAppsInternal.getInstance(mContext);
                                    // Returns at once; the outcome arrives later through
                                    // listenerVerifyApps.
                                    mVerifyApps.isVerifyAppsEnabled(listenerVerifyApps);
                }
            } else {
                RsaLogger.log(TAG,
                        "Either UseSafetyNet flag is not enabled/Play service is not available" +
                                "while detecting root.");
            }
        } catch (Throwable ex) {
            // Catching Throwable also catches Errors such as NoClassDefFoundError, raised when
            // Google Play services classes are absent at run time; collection continues with
            // whatever mRootDetect gathers.
            RsaLogger.log(TAG, "Missing required fields / missing SafetyNet dependency");
        }
    }

    /**
     * Gets device id.
     *
     * @return the device id
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getDeviceId() {

        // Picks the source by API level, and every path without access ends with the
        // RESULT_NO_PERMISSIONS marker.
        String deviceId = null;
        try {
            int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.Q) {
                // From Android 10 onward the id comes from SdkPreferences with no permission
                // check, since ordinary apps can no longer read the IMEI there.
                deviceId = SdkPreferences.getHardwareId(mContext);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    deviceId = mTelephonyManager.getImei();
                    // When getImei returns null, the MEID is tried next; if both are null, the
                    // method returns null.
                    if (deviceId == null) deviceId = mTelephonyManager.getMeid();
                } else {
                    deviceId = MobileAPI.RESULT_NO_PERMISSIONS;
                }
            } else {
                int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    deviceId = mTelephonyManager.getDeviceId();
                } else {
                    deviceId = MobileAPI.RESULT_NO_PERMISSIONS;
                }
            }

        } catch (SecurityException | NullPointerException ex) {
            Log.e(TAG, ex.toString());
            // NullPointerException covers a null mTelephonyManager, so this marker does not always
            // mean a denied permission.
            deviceId = MobileAPI.RESULT_NO_PERMISSIONS;
        }
        return deviceId;
    }

    @SuppressLint("HardwareIds")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getPhoneNumber() {
        String phoneNumber;
        try {
            phoneNumber = mTelephonyManager.getLine1Number();
            // Null or empty numbers are returned unchanged and never hashed, whatever the flag.
            if (phoneNumber != null && !phoneNumber.equals("") && mHashPhoneNumber) {
                byte[] bytesOfMessage = phoneNumber.getBytes(StandardCharsets.UTF_8);
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance("SHA-256");
                    // Hashes the UTF-8 bytes, so the same number always yields the same
                    // 64-character uppercase hex string.
                    byte[] digest = md.digest(bytesOfMessage);
                    phoneNumber = bytesToHex(digest);
                } catch (NoSuchAlgorithmException e) {
                    // Returns null instead of the raw number, so an unhashed number never leaves
                    // when hashing was requested.
                    phoneNumber = null;
                    Log.e(TAG, "Unable to hash the phone number");
                }
            }
        } catch (SecurityException e) {
            phoneNumber = MobileAPI.RESULT_NO_PERMISSIONS;
            Log.e(TAG, e.toString());
        }
        return phoneNumber;
    }

    private String getRsaApplicationKey() {
        return SdkPreferences.getApplicationKey(mContext);
    }

    /**
     * Collecting Subscriber id
     *
     * @return sim subscriber id
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getSubscriberId() {
        String subscriberId;
        try {
            // May be null when no subscriber id is available; only a SecurityException is mapped
            // to the marker.
            subscriberId = mTelephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            subscriberId = MobileAPI.RESULT_NO_PERMISSIONS;
            Log.e(TAG, e.toString());
        }
        return subscriberId;
    }

    private String getTimeZone() {
        // The GMT calendar only supplies the current instant; getOffset at that instant includes
        // daylight saving, so the result changes across a DST switch.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();
        long timezoneOffset = (tz.getOffset(cal.getTime().getTime()));
        // Converts milliseconds to hours as a double string: +5:30 gives 19,800,000 / 3,600,000 =
        // "5.5", -8:00 gives "-8.0" and UTC gives "0.0".
        return String.valueOf((double) timezoneOffset / (60d * 60d * 1000d));
    }

    /**
     * Building basic device info data in JSON.
     *
     * @param minimizeEvtData the minimize evt data
     * @param eventData       the event data
     * @return basic device data in Json
     */
    public String collectInfo(boolean minimizeEvtData, HashMap<String, Object> eventData) {
        // Also thrown after releaseDeviceData, which nulls mDeviceInfo.
        if (mDeviceInfo == null) {
            throw new IllegalStateException("Mobile SDK was not initialized");
        }

        return mDeviceInfo.toJSONString(minimizeEvtData, eventData);
    }

    String getCellTowerId() {
        String cellTowerId = null;
        try {
            CellLocation cellLocation = mTelephonyManager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                // getCid can be -1 when the cell id is unknown, which yields the string "-1"; any
                // other CellLocation type leaves null.
                cellTowerId = Integer.toString(((GsmCellLocation) cellLocation).getCid());
            } else if (cellLocation instanceof CdmaCellLocation) {
                cellTowerId = Integer.toString(((CdmaCellLocation) cellLocation).getBaseStationId());
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
            cellTowerId = MobileAPI.RESULT_NO_PERMISSIONS;
        }
        return cellTowerId;
    }

    /**
     * Gets device info.
     *
     * @return device info data
     */
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    String getDeviceName() {
        String deviceName = null;
        try {
            // getDefaultAdapter returns null on devices without Bluetooth, and reading the name
            // can throw SecurityException without the Bluetooth permission; both fall through to
            // the build name.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                deviceName = btAdapter.getName();
            }
        } catch (SecurityException e) {
            // fall back to the build device name
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = android.os.Build.DEVICE;
            // Drops the build name when it equals the model: if DEVICE and MODEL are both "X1",
            // getDeviceName returns null instead of repeating the model.
            if (deviceName.equals(getDeviceModel())) {
                deviceName = null;
            }
        }

        return deviceName;
    }

    String getDeviceSystemName() {
        return "Android";
    }

    String getDeviceSystemVersion() {
        // The API level, not a release name: "33" on API 33.
        return "" + android.os.Build.VERSION.SDK_INT;
    }

    String getLanguage() {
        String language = null;
        try {
            // Any language not in the mapping passes through unchanged once lowercased.
            language = Locale.getDefault().getLanguage().toLowerCase();
            // map legacy language codes (Hebrew, Indonesian, Yiddish) to the current ones
            if (language.equals("iw")) {
                language = "he";
            } else if (language.equals("in")) {
                language = "id";
            } else if (language.equals("ji")) {
                language = "yi";
            }
        } catch (SecurityException e) {
            language = MobileAPI.RESULT_NO_PERMISSIONS;
            Log.e(TAG, e.toString());
        }
        return language;
    }

    String getLocationAreaCode() {
        String locationAreaCode = null;
        try {
            CellLocation cellLocation = mTelephonyManager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                // Only a GSM cell carries an area code, so CDMA or no cell returns null.
                locationAreaCode = Integer.toString(((GsmCellLocation) cellLocation).getLac());
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
            locationAreaCode = MobileAPI.RESULT_NO_PERMISSIONS;
        }
        return locationAreaCode;
    }

    /**
     * Get the logs captured from the SDK
     *
     * @return
     */
    public String getLogs() {
        // Null once releaseDeviceData has run.
        if (mDeviceInfo != null) {
            return mDeviceInfo.getLogs();
        } else {
            return null;
        }
    }

    String getMCC() {
        String mcc = null;
        try {
            String networkOperator = mTelephonyManager.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                // The operator string is MCC followed by MNC, so "310260" yields MCC "310"; it can
                // be empty when the device is not registered on a network.
                mcc = networkOperator.substring(0, 3);
            } else {
                int intMcc = mContext.getResources().getConfiguration().mcc;
                // Configuration.mcc is 0 when undefined, which leaves the result null.
                if (intMcc != 0) {
                    mcc = Integer.toString(intMcc);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
            mcc = MobileAPI.RESULT_NO_PERMISSIONS;
        }
        return mcc;
    }

    String getMNC() {
        String mnc = null;
        try {
            String networkOperator = mTelephonyManager.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                // Keeps everything after the MCC, so "310260" gives "260" and a string of exactly
                // three characters gives "".
                mnc = networkOperator.substring(3);
            } else {
                int intMnc = mContext.getResources().getConfiguration().mnc;
                // The integer form drops leading zeros, so MNC "05" from this fallback becomes
                // "5".
                if (intMnc != 0) {
                    mnc = Integer.toString(intMnc);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
            mnc = MobileAPI.RESULT_NO_PERMISSIONS;
        }
        return mnc;
    }

    String getOsId() {
        // Reads Settings.Secure.ANDROID_ID, which needs no runtime permission.
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    String getWiFiMacAddress() {
        String macAddress = null;
        try {
            WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
            // Recent Android versions return the fixed 02:00:00:00:00:00 from getMacAddress, so
            // that value, like null or empty, triggers a direct read of the wlan0 interface.
            if ((macAddress == null) || (macAddress.length() == 0) || macAddress.equals("02:00:00:00:00:00")) {
                Enumeration<NetworkInterface> nInterfaceEnum = NetworkInterface.getNetworkInterfaces();
                if (nInterfaceEnum != null) {
                    List<NetworkInterface> nInterfaceList = Collections.list(nInterfaceEnum);
                    for (NetworkInterface nInterface : nInterfaceList) {
                        if (nInterface.getName().equalsIgnoreCase("wlan0")) {
                            byte[] addr = nInterface.getHardwareAddress();
                            // A wlan0 interface without a readable address ends the search with
                            // null.
                            if (addr == null) {
                                macAddress = null;
                                break;
                            }
                            StringBuilder sBuilder = new StringBuilder();
                            for (byte b : addr) {
                                // Digits are lowercase and not zero-padded: bytes 0x0A and 0xBC
                                // give "a:bc".
                                sBuilder.append(Integer.toHexString(b & 0xFF) + ":");

                            }
                            if (sBuilder.length() > 0) {
                                // Removes the trailing colon; an empty address array gives "".
                                sBuilder.deleteCharAt(sBuilder.length() - 1);
                            }
                            macAddress = sBuilder.toString();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException | SecurityException | NullPointerException ex) {
            Log.e(TAG, ex.toString());
            // NullPointerException covers a missing WifiManager or connection info, so this marker
            // can appear without any permission issue.
            macAddress = MobileAPI.RESULT_NO_PERMISSIONS;
        }
        return macAddress;
    }

    String getWiFiNetworksData(DeviceInfo.WiFiNetworksData wfData) {
        // Fills wfData in place; collectDeviceLocationAndNetworkData ignores the returned string
        // and relies only on that side effect.
        if (wfData == null) {
            return null;
        }
        String wfInfoData = null;
        try {
            WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo != null) {
                // With no connection info, wfData keeps its earlier contents and is still turned
                // into a string.
                wfData.set(wifiInfo);
            }
            wfInfoData =  wfData.toString();
        } catch (SecurityException e) {
            // On a denied permission, marks the data and clears it, then returns null.
            wfData.setNoPermission();
            wfData.resetWifiNetworkData();
            Log.e(TAG, e.toString());
        }
        return wfInfoData;
    }

    /**
     * Release collected device data and the helpers collecting it.
     */
    public void releaseDeviceData() {
        // Releases each helper before dropping its reference, and resets DeviceInfo last, after
        // every helper that was given it; nothing in this class recreates them, so a new instance
        // comes only from build().
        if (mRootedDeviceCheckerSafetyNet != null) {
            mRootedDeviceCheckerSafetyNet.releaseResources();
            mRootedDeviceCheckerSafetyNet = null;
        }
        if (mVerifyApps != null) {
            mVerifyApps.releaseResources();
            mVerifyApps = null;
        }
        if (mRootDetect != null) {
            mRootDetect.releaseResources();
            mRootDetect = null;
        }
        if (mGenericUtilityTask != null) {
            mGenericUtilityTask.releaseResources();
            mGenericUtilityTask = null;
        }
        if (mLocationRetriever != null) {
            mLocationRetriever.release();
            mLocationRetriever = null;
        }
        if (mDeviceInfo != null) {
            mDeviceInfo.resetData();
            mDeviceInfo = null;
        }
    }

    /**
     * Constructor with Builder pattern which encapsulating all advance device data options
     * @param context
     * @param builder
     * @param isCreatedLooper
     */
    private CollectDeviceData(Context context, BasicDeviceBuilder builder, boolean isCreatedLooper) {

        releaseDeviceData();

        // init all properties
        mContext = context;
        // All builder values are copied before the helpers are created, because collectDeviceData
        // at the end of this constructor reads them.
        mConfiguration = builder.configuration;
        mLooperCreated = isCreatedLooper;
        mUseSafetyNet = builder.useSafetyNet;
        mUseSafetyNetVerifyApps = builder.useSafetyNetVerifyApps;
        mSafetyNetApiKey = builder.safetyNetApiKey;
        mSafetyNetServerValidationUrl = builder.safetyNetServerValidationUrl;
        mSafetyNetServerValidationAccessKey = builder.safetyNetServerValidationAccessKey;
        mSafetyNetServerValidationFallback = builder.safetyNetServerValidationFallback;
        mTenantId = builder.tenantId;
        mUseNativeRootDetect = builder.useNativeRootDetection;
        mHashPhoneNumber = builder.hashPhoneNumber;
        mSafetyNetPollTime = builder.safetyNetPollTime;
        mSafetyNetPollInterval = builder.safetyNetPollInterval;
        mScreenSize = builder.screenSize;
        mLocationTimeout = builder.locationTimeout;
        mLocationSilentPeriod = builder.locationSilentPeriod;
        mLocationBestAgeMinutes = builder.locationBestAgeMinutes;
        mLocationMaxAgeDays = builder.locationMaxAgeDays;
        mLocationMaxAccuracy = builder.locationMaxAccuracy;

        //IMEI
        mTelephonyManager =
                (TelephonyManager) mContext.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);

        //Set config data
        mDeviceInfo = new DeviceInfo(mConfiguration);
        // The encryption settings are only stored on DeviceInfo; this class does not use them.
        mDeviceInfo.mEnablePayloadEncryption = builder.enablePayloadEncryption;
        mDeviceInfo.mPublicKey = builder.publicKey;
        mDeviceInfo.mPublicKeySize = builder.publicKeySize;
        mDeviceInfo.mPublicKeyTransformation = builder.publicKeyTransformation;
        mDeviceInfo.mSecretKeyTransformation = builder.secretKeyTransformation;

        //Init deviceInfo from builders
        mRootDetect =
                new RootDetect(mContext, mLooperCreated, builder.enableRootDetectionLogging,
                        mDeviceInfo);
        // Both helpers share mDeviceInfo and the looper flag, and both must exist before the
        // collection call below, since every level runs mRootDetect.execute and
        // mGenericUtilityTask.executeTask.
        mGenericUtilityTask =
                new GenericUtilityTask(mContext, mDeviceInfo, mLooperCreated,
                        builder.enableRootDetectionLogging);

        //Start collecting base on configuration
        collectDeviceData(mConfiguration);

    }

    /**
     * Building Segment
     */

    public static class BasicDeviceBuilder {
        /**
         * Configuration defaults to 0, basic data only; unset flags stay false, unset numbers 0
         * and unset strings null. Setters are package-private and return this for chaining.
         */
        private int configuration = 0;
        private boolean useSafetyNet;
        private boolean useSafetyNetVerifyApps;
        private String safetyNetApiKey;
        private String safetyNetServerValidationUrl;
        private String safetyNetServerValidationAccessKey;
        private boolean safetyNetServerValidationFallback;
        private String tenantId;
        private boolean useNativeRootDetection = false;
        private String screenSize;
        private boolean hashPhoneNumber;
        private boolean enablePayloadEncryption = false;
        private String publicKey;
        private int publicKeySize;
        private String publicKeyTransformation;
        private String secretKeyTransformation;
        private boolean enableRootDetectionLogging = false;
        private int locationTimeout;
        private int locationSilentPeriod;
        private int locationBestAgeMinutes;
        private int locationMaxAgeDays;
        private int locationMaxAccuracy;
        private int safetyNetPollInterval;
        private int safetyNetPollTime;

        BasicDeviceBuilder setEnablePayloadEncryption(boolean enablePayloadEncryption) {
            this.enablePayloadEncryption = enablePayloadEncryption;

            return this;
        }

        BasicDeviceBuilder setEnableRootDetectionLogging(boolean enableRootDetectionLogging) {
            this.enableRootDetectionLogging = enableRootDetectionLogging;

            return this;
        }

        BasicDeviceBuilder setPublicKey(String publicKey) {
            this.publicKey = publicKey;

            return this;
        }

        BasicDeviceBuilder setPublicKeySize(int publicKeySize) {
            this.publicKeySize = publicKeySize;

            return this;
        }

        BasicDeviceBuilder setSecretKeyTransformation(String secretKeyTransformation) {
            this.secretKeyTransformation = secretKeyTransformation;

            return this;
        }

        BasicDeviceBuilder setPublicKeyTransformation(String publicKeyTransformation) {
            this.publicKeyTransformation = publicKeyTransformation;

            return this;
        }

        BasicDeviceBuilder setHashPhoneNumberFlag(boolean hashPhoneNumber) {
            this.hashPhoneNumber = hashPhoneNumber;

            return this;
        }

        BasicDeviceBuilder setConfiguration(int configuration) {
            // No range check here; a value outside 0 to 2 builds an instance whose DeviceInfo gets
            // no collected data.
            this.configuration = configuration;

            return this;
        }

        BasicDeviceBuilder setSafetyNetApiKey(String safetyNetApiKey) {
            this.safetyNetApiKey = safetyNetApiKey;

            return this;
        }

        BasicDeviceBuilder setScreenSize(String screenSize) {
            this.screenSize = screenSize;

            return this;
        }

        BasicDeviceBuilder setSafetyNetFlag(boolean useSafetyNet) {
            this.useSafetyNet = useSafetyNet;

            return this;
        }

        BasicDeviceBuilder setSafetyNetVerifyAppsFlag(boolean useSafetyNetVerifyApps) {
            this.useSafetyNetVerifyApps = useSafetyNetVerifyApps;

            return this;
        }

        BasicDeviceBuilder setSafetyNetPollInterval(int safetyNetPollInterval) {
            this.safetyNetPollInterval = safetyNetPollInterval;
            return this;
        }

        BasicDeviceBuilder setSafetyNetPollTime(int safetyNetPollTime) {
            this.safetyNetPollTime = safetyNetPollTime;
            return this;
        }

        BasicDeviceBuilder setTenantId(String tenantId) {
            this.tenantId = tenantId;

            return this;
        }

        BasicDeviceBuilder setNativeRootDetectionFlag(boolean useNativeRootDetection) {
            this.useNativeRootDetection = useNativeRootDetection;

            return this;
        }

        BasicDeviceBuilder setLocationTimeout(int locationTimeout) {
            this.locationTimeout = locationTimeout;
            return this;
        }

        BasicDeviceBuilder setLocationSilentPeriod(int locationSilentPeriod) {
            this.locationSilentPeriod = locationSilentPeriod;
            return this;
        }

        BasicDeviceBuilder setLocationBestAgeMinutes(int locationBestAgeMinutes) {
            this.locationBestAgeMinutes = locationBestAgeMinutes;
            return this;
        }

        BasicDeviceBuilder setLocationMaxAgeDays(int locationMaxAgeDays) {
            this.locationMaxAgeDays = locationMaxAgeDays;
            return this;
        }

        BasicDeviceBuilder setLocationMaxAccuracy(int locationMaxAccuracy) {
            this.locationMaxAccuracy = locationMaxAccuracy;
            return this;
        }

        BasicDeviceBuilder setSafetyNetServerValidationUrl(
                String safetyNetServerValidationUrl) {
            this.safetyNetServerValidationUrl = safetyNetServerValidationUrl;

            return this;
        }

        BasicDeviceBuilder setSafetyNetServerValidationAccessKey(
                String safetyNetServerValidationAccessKey) {
            this.safetyNetServerValidationAccessKey = safetyNetServerValidationAccessKey;

            return this;
        }

        BasicDeviceBuilder setSafetyNetServerValidationFallback(
                boolean safetyNetServerValidationFallback) {
            this.safetyNetServerValidationFallback = safetyNetServerValidationFallback;

            return this;
        }

        public CollectDeviceData build(Context context, boolean fromNonMainLooper) {
            // Each call creates a new instance with a fresh DeviceInfo and starts collection
            // during construction, before build returns.
            return new CollectDeviceData(context, this, fromNonMainLooper);
        }
    }

    /**
     * Getting device payload with status and exception
     *
     * @param isDEGEnabled passed on to the payload creation
     * @param extendRiskData user extended risk data in hashmap
     * @param callback user callback data
     */
    public void collectInfo(boolean isDEGEnabled, HashMap<String, Object> extendRiskData, CollectionModuleCallback callback) {
        // Same guard as the JSON overload; after releaseDeviceData this throws rather than calling
        // back.
        if (mDeviceInfo == null) {
            throw new IllegalStateException("Mobile SDK was not initialized");
        }
        // The result reaches the caller only through callback; extendRiskData is handed to
        // DeviceInfo unchanged.
        mDeviceInfo.getPayload(isDEGEnabled, extendRiskData, callback);
    }

    /**
     * Levels 1 and 2 only; these reads follow collectBasicDeviceData, and mScreenSize is copied as
     * the builder gave it.
     */
    private void collectDeviceData(){
        mDeviceInfo.mDeviceModel = getDeviceModel();
        mDeviceInfo.mDeviceMultitaskingSupported = isMultitaskingSupported();
        mDeviceInfo.mDeviceName = getDeviceName();
        mDeviceInfo.mDeviceSystemName = getDeviceSystemName();
        mDeviceInfo.mDeviceSystemVersion = getDeviceSystemVersion();
        mDeviceInfo.mScreenSize = mScreenSize;
        mDeviceInfo.mLanguage = getLanguage();
        mDeviceInfo.mWiFiMACAddress = getWiFiMacAddress();
        mDeviceInfo.mOS_ID = getOsId();
    }

    boolean isMultitaskingSupported() {
        // Returns true on every device; nothing is queried.
        return true;
    }

}
