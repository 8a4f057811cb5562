/*
 * Passes DeviceInfo's timestamp string through unchanged, with no conversion here.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.core.common;

import cn.sydania.ads.gtch.google.com.playmadsdk.device.DeviceInfo;

public final class TimeUtils {

    /**
     * @return 当前时间（毫秒）
     */
    public static String getUtcTime() {
        return DeviceInfo.getTimestamp();
    }
}
