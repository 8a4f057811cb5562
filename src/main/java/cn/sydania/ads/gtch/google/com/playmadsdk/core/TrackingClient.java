package cn.sydania.ads.gtch.google.com.playmadsdk.core;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 负责收集设备参数并发送跟踪请求
 */
public interface TrackingClient<T> {
    /**
     * 收集设备参数
     */
    void init();

    /**
     * @return true（所有权限都已授予）/ false
     */
    boolean hasPermissions(Context context, String[] permissions);

    /**
     * @return 需要随请求上传的参数键值对
     */
    Map<String, String> getParams();

    /**
     * 发送请求
     *
     * @param url      请求地址
     * @param headers  请求头，可为null
     * @param callback 请求的回调
     */
    void request(String url, Map<String, List<String>> headers, TrackingCallback callback);
}
