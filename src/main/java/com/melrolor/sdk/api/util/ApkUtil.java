package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.sydania.ads.gtch.google.com.playmadsdk.util.Utils;

import java.io.File;
import java.security.MessageDigest;

/**
 * Facts about this APK and the APKs that the SDK downloads, installs and opens.
 */
public class ApkUtil {

    /**
     * Read through the tracking SDK's Utils rather than from this package's own info.
     */
    public static int getTargetSdkVersion(Context context) {
        return Utils.getTargetSdkVersion(context);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 0 only when this package's own info cannot be looked up.
        return 0;
    }

    /**
     * The MD5 of this APK's signing certificate, in lowercase hex, or null when it has none.
     */
    public static String getApkSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            // Only the first certificate counts, so an APK signed with several keys is reported by
            // that one alone.
            Signature signature = info.signatures[0];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(signature.toByteArray())) {
                // Two lowercase hex digits per byte, so MD5's 16 bytes always give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the APK carries a signing certificate whose digest can be read.
     */
    public static boolean isSignatureValid(Context context) {
        return !TextUtils.isEmpty(getApkSignature(context));
    }

    /**
     * True when the file is an APK that the package manager can read.
     */
    public static boolean isApkValid(Context context, File file) {
        // A null archive info means the file is missing or cannot be parsed as an APK.
        return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0) != null;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system installer; from Android 7 the file goes through the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed when the context is not an activity, which cannot start one outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android 7 a file Uri handed to another app throws, so a content Uri with a read
        // grant is used. The provider must be declared with this authority and cover the file's
        // folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Starts an installed app by its package name; nothing happens if it has no launcher screen.
     */
    public static void openApk(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // Same reason as in installApk: the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
