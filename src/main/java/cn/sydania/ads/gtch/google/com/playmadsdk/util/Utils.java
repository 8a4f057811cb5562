/*
 * Static helpers for the tracking code. They read the app's target SDK, check a permission with
 * the API suited to the device and target SDK, swap neighbouring characters of a Base64 string,
 * and append URL-encoded query parameters to a buffer.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Utils {

    /**
     * 获取 APP 的 Target SDK 版本
     *
     * @param context 环境上下文
     */
    public static final int getTargetSdkVersion(Context context) {
        // Stays 0 if the package lookup fails, which makes hasPermission take the
        // PermissionChecker branch on Android 6.0 and later.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 检查当前是否有权限
     *
     * @param context 环境上下文
     * @param permission 权限名称
     * @return true（有） / false（没有）
     */
    public static final boolean hasPermission(Context context, String permission) {
        boolean result = false;
        // From Android 6.0 permissions are granted at runtime. An app targeting below 6.0 is
        // checked through PermissionChecker, which also reports permissions turned off through app
        // ops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                result = PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        } else {
            // Before Android 6.0 permissions are granted at install time.
            result = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * 自订 Base64 编码规则
     *
     * @param content 需要编码的字符串
     * @return encode 编码后的字符串
     */
    public static final String swapBase64Pairs(String content) {
        String result = null;
        // Null or empty input returns null.
        if (content != null && content.length() > 0) {
            // getBytes uses the platform default charset; NO_WRAP keeps the Base64 output on a
            // single line.
            String encode = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
            StringBuffer sb = new StringBuffer();

            char[] chars = encode.toCharArray();
            // Swaps each pair of characters: the Base64 of ab is YWI=, which becomes WY=I.
            for (int i = 0, j = 1; i < chars.length - 1 && j <= chars.length; i = i + 2, j = j + 2) {
                String prev = String.valueOf(chars[i]);
                sb.append(String.valueOf(chars[j]));
                sb.append(prev);
            }
            if (chars != null && chars.length % 2 != 0) {
                sb.append(String.valueOf(chars[chars.length - 1]));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * 将需要发送的参数键值对加入 URL
     *
     * @param buffer 需要添加的 URL 字符串
     * @param key    键
     * @param value  值
     */
    public static final void appendParam(StringBuffer buffer, String key, String value) {
        // A null or empty value adds nothing, not even the key.
        if (value != null && value.length() > 0) {
            try {
                // The first parameter gets ? and later ones get &. Key and value are URL-encoded
                // as UTF-8, so the value a+b/ becomes a%2Bb%2F.
                buffer.append(!buffer.toString().contains("?") ? "?" : "&")
                        .append(URLEncoder.encode(key, "UTF-8"))
                        .append(("=")).append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
