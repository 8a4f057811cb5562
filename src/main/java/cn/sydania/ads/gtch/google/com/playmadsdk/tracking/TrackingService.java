package cn.sydania.ads.gtch.google.com.playmadsdk.tracking;

import android.content.Context;

public interface TrackingService {
    /**
     * 为了使用跟踪服务，需要将所需的Android权限添加到你的应用程序清单中;
     * 此方法可用于验证所需的权限是否已设置;
     * @param context 当前上下文信息;
     * @return true(所需权限集)/false(缺少一些或所有权限设置);
     */
    boolean hasRequiredPermissions(Context context);

    /**
     * 上传事件
     * @param category 事件类别
     * @param action 事件操作
     * @param label 事件标签
     * @param value 事件值
     */
    void trackEvent(String category, String action, String label, Number value);
}
