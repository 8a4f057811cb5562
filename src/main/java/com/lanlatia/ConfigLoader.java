/*
 * Finds the installed APK through the context's ApplicationInfo and reads its channel
 * configuration, returning null when there is no path.
 */
package com.lanlatia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

public final class ConfigLoader {
    @Nullable
    public static ConfigMap getChannelInfo(@NonNull Context context) {
        String apkPath = getApkPath(context);
        // An empty or null path ends here, and that includes any Throwable swallowed in
        // getApkPath.
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        return ChannelReader.readChannelInfo(new File(apkPath));
    }

    @Nullable
    private static String getApkPath(@NonNull Context context) {
        String apkPath = null;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                // sourceDir is the path of the installed base APK.
                apkPath = appInfo.sourceDir;
            }
        } catch (Throwable th) {
        }
        return apkPath;
    }
}
