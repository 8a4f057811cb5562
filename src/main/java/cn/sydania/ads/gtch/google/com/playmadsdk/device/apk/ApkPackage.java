/*
 * Finds the installed APK through ApplicationInfo.sourceDir and parses its channel block with
 * ChannelParser. getChannel returns null without parsing when the path is null or empty, and any
 * Throwable raised while getting the path is swallowed.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.device.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.apk.channel.ChannelData;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.apk.channel.ChannelParser;

import java.io.File;

public final class ApkPackage {


    @Nullable
    public static ChannelData getChannel(@NonNull Context context) {
        String apkPath = getApkPath(context);


        return TextUtils.isEmpty(apkPath) ? null : ChannelParser.parse(new File(apkPath));
    }

    /**
     * Null when getApplicationInfo returns null or throws.
     */
    @Nullable
    private static String getApkPath(@NonNull Context context) {
        String apkPath = null;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();


            if (applicationInfo != null) {
                apkPath = applicationInfo.sourceDir;
            }
        } catch (Throwable e) {
        }


        return apkPath;
    }

}
