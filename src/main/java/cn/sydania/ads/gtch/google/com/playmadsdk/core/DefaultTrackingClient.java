/*
 * Builds tracking request parameters from device information and hands requests to an HttpClient.
 * init fills the values that stay fixed. Each getParams call then adds the changing values and
 * returns the same map, so init must run first if the fixed keys are needed. request passes the
 * callback straight through, because TrackingCallback is a ResponseListener.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.core;

import android.content.Context;

import cn.sydania.ads.gtch.google.com.playmadsdk.device.DeviceInfo;
import cn.sydania.ads.gtch.google.com.playmadsdk.http.HttpClient;
import cn.sydania.ads.gtch.google.com.playmadsdk.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 以设备信息为参数、通过 HttpClient 发送跟踪请求
 */
public class DefaultTrackingClient implements TrackingClient<Object> {
    private final Context context;
    private final HttpClient httpClient;
    /**
     * One map is reused across calls; getParams hands out this instance, not a copy, so later
     * calls change what earlier callers hold.
     */
    private final Map<String, String> params;

    public DefaultTrackingClient(Context context) {
        this.context = context;
        this.httpClient = new HttpClient();
        this.params = new HashMap<>();
    }

    /**
     * 收集不会变化的设备参数
     */
    @Override
    public void init() {
        // Values put here stay in the map until a later put with the same key overwrites them.
        params.put("did", DeviceInfo.getImei(context));
        params.put("android_id", DeviceInfo.getAndroidId(context));
        params.put("mac", DeviceInfo.getMacAddress(context));
        params.put("uuid", DeviceInfo.getUuid(context));
        params.put("model", DeviceInfo.getDeviceModel());
        params.put("os_version", DeviceInfo.getOsVersion());
        params.put("package", DeviceInfo.getPackageName(context));
        params.put("app_version", DeviceInfo.getAppVersion(context));
    }

    @Override
    public boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array yields true.
        for (String permission : permissions) {
            if (!Utils.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 刷新会变化的设备参数后返回全部参数
     */
    @Override
    public Map<String, String> getParams() {
        // These six keys are rewritten on every call, so each call replaces the previous values in
        // the shared map.
        params.put("bssid", DeviceInfo.getBssid(context));
        params.put("network", DeviceInfo.getNetworkType(context));
        params.put("operator", DeviceInfo.getOperatorName(context));
        params.put("locale", DeviceInfo.getLocale());
        params.put("rooted", DeviceInfo.isRooted());
        params.put("emulator", DeviceInfo.isEmulator(context));
        return params;
    }

    @Override
    public void request(String url, Map<String, List<String>> headers, TrackingCallback callback) {
        httpClient.request(url, headers, callback);
    }
}
