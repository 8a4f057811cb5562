/*
 * Collects device, network and app identifiers as strings for the SDK, each through one static
 * method that reads a system service, a build property or a file. Most getters check the matching
 * permission through Utils.hasPermission first and catch exceptions, so they return null or a code
 * string instead of throwing. The network, root and emulator checks report text codes such as "-1"
 * for unknown rather than booleans. getUuid alone combines two sources: the channel block parsed
 * by ApkPackage and the trailer read by ApkCommentReader.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.sydania.ads.gtch.google.com.playmadsdk.device.apk.ApkPackage;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.apk.channel.ChannelData;
import cn.sydania.ads.gtch.google.com.playmadsdk.device.apk.comment.ApkCommentReader;
import cn.sydania.ads.gtch.google.com.playmadsdk.util.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class DeviceInfo {
    /**
     * Returns null when the telephony service is absent, READ_PHONE_STATE is not granted, or
     * getDeviceId throws; a SecurityException from that call is swallowed here like any other
     * exception.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {

        }
        return imei;
    }

    /**
     * Needs ACCESS_WIFI_STATE and otherwise returns null; any exception inside the try also gives
     * null.
     */
    public static String getMacAddress(Context context) {
        String macAddress = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager && Utils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                if (macAddress != null) {
                    // Colons are stripped, so "aa:bb:cc:dd:ee:ff" comes back as "aabbccddeeff".
                    macAddress = macAddress.replaceAll(":", "");
                }
            }
        } catch (Exception e) {

        }
        return macAddress;
    }

    /**
     * Returns the access point's BSSID in the same colon-free form as getMacAddress, or null when
     * the permission is missing, there is no connection info, or a call throws.
     */
    public static String getBssid(Context context) {
        String strBSSID = null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            if (null != wm && Utils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi == null)
                    return null;
                strBSSID = wi.getBSSID();
                if (strBSSID != null) {
                    strBSSID = strBSSID.replace(":", "");
                }
            }
        } catch (Exception exception) {

        }
        return strBSSID;
    }

    /**
     * Returns null, not an empty string, when the setting is unset or the lookup throws.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null ID, an empty ID and one fixed ID value are all treated as missing, so callers
            // never receive that value.
            if (androidId == null || androidId.length() == 0
                    || androidId.equals("9774d56d682e549c")) {
                androidId = null;
            }
            return androidId;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Brand and model joined by one space, e.g. brand "Foo" and model "X1" give "Foo X1".
     */
    public static String getDeviceModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * Codes: "-4" without ACCESS_NETWORK_STATE, "0" for Wi-Fi-like links, "1" for mobile with an
     * unknown radio, "2", "3" and "4" for 2G, 3G and 4G. The "-1" start value is kept when nothing
     * is connected, a service is missing, the type matches no case, or a call throws.
     */
    public static String getNetworkType(Context context) {

        String network = "-1";
        try {

            if (!Utils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return "-4";
            }
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null != manager) {

                NetworkInfo info = manager.getActiveNetworkInfo();

                if (null != info && info.isConnected()) {

                    switch (info.getType()) {

                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_ETHERNET:
                        case ConnectivityManager.TYPE_VPN:
                        case ConnectivityManager.TYPE_WIMAX:
                        case ConnectivityManager.TYPE_BLUETOOTH:
                        case ConnectivityManager.TYPE_DUMMY:
                        case 15:

                            network = "0";
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:

                            // Mobile connections are refined by the radio technology. If the
                            // telephony service is missing or the subtype matches no case below,
                            // the result stays "-1".
                            TelephonyManager tManager = (TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE);

                            if (null != tManager) {

                                switch (tManager.getNetworkType()) {
                                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                        network = "1";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_GSM:
                                        network = "2";
                                        break;// 2G

                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                        network = "3";
                                        break;// 3G

                                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                                        network = "0";
                                        break;// WIFI
                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                    case 19:
                                        network = "4";
                                        break;// 4G
                                }
                            }

                            break;
                    }

                }
            }

        } catch (Exception e) {
        }
        return network;
    }

    /**
     * Returns null when there is no telephony service or the name is exactly "Android"
     * (case-sensitive); otherwise it returns whatever the platform reports.
     */
    public static String getOperatorName(Context context) {
        String operatorName = null;

        try {

            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager == null)
                return null;
            operatorName = manager.getNetworkOperatorName();
            if ("Android".equals(operatorName))
                return null;
        } catch (Exception exception) {

        }
        return operatorName;
    }

    public static String getOsVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    /**
     * Language and country joined by "_", e.g. "en_US"; a locale without a country gives a
     * trailing underscore such as "en_".
     */
    public static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * "1" if either of the two fixed su paths exists, "0" if neither does, and "-1" only when the
     * file checks throw.
     */
    public static String isRooted() {

        String isRooted = "-1";

        try {
            File su = new File("/system/bin/su");
            File xbinSu = new File("/system/xbin/su");
            isRooted = (su.exists() || xbinSu.exists() ? "1" : "0");
        } catch (Exception e) {

        }
        return isRooted;
    }

    /**
     * Returns "1" when any single sign points to an emulator, "0" when none does, and "-1" when a
     * check throws. The signs are: no app handles dialing, the operator name is "android" in any
     * case, certain build fingerprint, model, manufacturer, brand, device or product patterns, and
     * a serial of "unknown" or "android".
     */
    public static String isEmulator(Context context) {
        String funcReturn = "-1";
        try {
            boolean isEmulator = false;
            boolean canCall = false;

            Intent intent = new Intent();
            intent.setData(Uri.parse("tel:" + 12345678910l));
            intent.setAction(Intent.ACTION_DIAL);
            // Because !canCall is ORed into the result, a device with no activity for ACTION_DIAL
            // is reported as "1" even when every other sign is clean.
            canCall = intent.resolveActivity(context.getPackageManager()) != null;

            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String operatorName = telephonyManager.getNetworkOperatorName().toLowerCase();
                isEmulator = operatorName.equals("android");
            }

            String serial = getSerial(context);

            // && binds tighter than ||, so brand and device must both start with "generic" for
            // that pair to count. A fingerprint containing "test-keys" is enough on its own.
            isEmulator = isEmulator || Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.toLowerCase().contains("vbox")
                    || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                    || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                    || serial.equalsIgnoreCase("unknown") || serial.equalsIgnoreCase("android")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                    || "google_sdk".equals(Build.PRODUCT) || isEmulator || !canCall;
            funcReturn = isEmulator ? "1" : "0";
        } catch (Exception ex) {

        }
        return funcReturn;
    }

    /**
     * Starts from "", so a denied or failed read gives an empty serial, which matches neither
     * "unknown" nor "android" in isEmulator.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getSerial(Context context) {

        String serial = "";
        // Before O the serial is a static field. From O on it needs READ_PHONE_STATE, and without
        // that permission it stays "". From Q on only privileged apps may read it, so it stays ""
        // there too and the other signs decide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else if (Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
            }
        }
        return serial;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Formats as versionName followed by versionCode in brackets, e.g. "1.2(34)"; a null
     * versionName prints as "null(34)". Returns null only when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String versionString = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            versionString = pinfo.versionName + "(" + pinfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return versionString;
    }

    /**
     * First returns the value of the first channel-map entry whose key contains the marker, in the
     * map's iteration order. If there is no channel data or no such key, the APK trailer is used
     * instead, and the result is null when that is absent or unreadable.
     */
    public static String getUuid(Context context) {
        ChannelData channelData = ApkPackage.getChannel(context);
        if (channelData != null) {
            Map<String, String> channelMap = channelData.getChannelMap();
            Iterator<Map.Entry<String, String>> it = channelMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getKey().contains("_SYDANIA_UUID_")) {
                    return entry.getValue();
                }
            }
        }
        // no UUID in the channel block: fall back to the trailer appended to the APK
        String uuid = ApkCommentReader.getChannelOrDefault(context, null, null);
        if (uuid != null && uuid.contains("_SYDANIA_UUID_")) {
            // This skips the marker plus one separator character, so "x_SYDANIA_UUID_=abc" gives
            // "abc". A trailer without the marker is returned whole.
            uuid = uuid.substring(uuid.indexOf("_SYDANIA_UUID_") + "_SYDANIA_UUID_".length() + 1);
        }
        return uuid;
    }

    /**
     * Milliseconds since the epoch, written as decimal text.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }


}
