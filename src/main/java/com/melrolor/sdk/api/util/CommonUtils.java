package com.melrolor.sdk.api.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of commonly used methods
 *
 */
public class CommonUtils {

    /**
     * Shared across all callers and threads; starts at 0, so the first call is always accepted.
     */
    private static long lastClickTime;

    /**
     * Returns true if called again within 400 ms of the last accepted click.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // The lower bound means a clock that moved backwards (negative gap) or an identical
        // timestamp counts as a new click rather than a fast one. Rejected calls do not update
        // lastClickTime, so the 400 ms window is measured from the last accepted click only.
        if (0 < time - lastClickTime && time - lastClickTime < 400) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Determines if the string is null or empty
     *
     * @param str str
     * @return true/false
     */
    public static boolean isNullOrEmpty(String str) {
        // The literal text "null" is treated as empty as well, since such a value can come from
        // string concatenation or JSON with a null field.
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    /**
     * Determine if the string contains a letter
     *
     * @param input s
     * @return true/false
     */
    public static boolean containsLetter(String input) {
        // Because matches() must cover the whole input and "." does not cross line breaks, a
        // letter after a newline is not found. A null input throws.
        Pattern pattern = Pattern.compile(".*[a-zA-Z]+.*");
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Calculate MD5 value, completely in lowercase
     *
     * @param string -
     * @return value
     */
    public static String md5(String string) {
        // Empty or null input gives null, not the digest of an empty string.
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII input may hash differently from
            // sha1, which fixes UTF-8.
            messageDigest.update(string.getBytes());

            return bytesToHex(messageDigest.digest());

        } catch (NoSuchAlgorithmException e) {
            // on failure the input is returned unchanged
        }
        // Only reached when MD5 is unavailable; the caller then gets the plain input back, not a
        // hash.
        return string;
    }

    /**
     * md5的加密方式，截取中间的16位
     *
     * @param string string
     * @return value
     */
    public static String md5Short(String string) {
        String strMd5 = md5(string);
        // An MD5 hex string has 32 characters, so this keeps characters 8 to 23, the middle 16. A
        // null or fallback value that is not longer than 24 passes through unchanged.
        if (!TextUtils.isEmpty(strMd5) && strMd5.length() > 24) {
            return strMd5.substring(8, 24);
        }
        return strMd5;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder("");
        int digital;
        String hex;

        // for循環把每個byte和0xFF相與
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking turns a negative byte into 0 to 255; for example -1 becomes 255, which
                // prints as "ff".
                digital = bytes[i] & 0xFF;
                hex = Integer.toHexString(digital);
                // Pads single-digit values so that each byte takes two characters; 0x0a becomes
                // "0a", not "a".
                if (hex.length() < 2) {
                    md5str.append(0);
                }
                md5str.append(hex);
            }
            return md5str.toString();
        }
        // Null or empty input gives null, not "".
        return null;

    }

    public static String sha1(String input) {
        if (input == null || input.length() == 0) {
            return null;
        }
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String result = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            sha1.update(input.getBytes("UTF-8"));
            byte[] md = sha1.digest();
            int j = md.length;
            // Each byte takes two hex characters, so a 20-byte SHA-1 digest gives 40 characters.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The mask after the shift drops the sign-extended high bits; byte 0xF3 gives
                // index 0xF, then index 0x3.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
        }
        // Any failure is swallowed, and the result is null.
        return result;
    }

    /**
     * 复制到剪贴板
     *
     * @param context activity
     * @param content 内容
     */
    public static void copyToClipboard(Context context, CharSequence content) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("text", content);
        cmb.setPrimaryClip(mClipData);
    }

    /**
     * 检查手机号是否合法
     *
     * @param phone 电话
     * @return true/false
     */
    public static boolean isPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        } else {
            // The input must be exactly 11 digits, a prefix plus 8 digits.
            return phone.matches("^((13[0-9])|(14[579])|(15[0-35-9])|(18[0-9])|(17[0135678]))\\d{8}$");
        }
    }

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 获取当前的格式化时间,yyyy-MM-dd HH:mm:ss
     *
     * @return 时间
     */
    public static String getCurrentDateTime() {
        // Fixing the locale keeps digits in ASCII whatever the device language is.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
        return s.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 格式化时间，解析失败时返回原字符串
     *
     * @param datetime s
     * @return s
     */
    public static String formatDateTime(String datetime) {
        String result = datetime;
        try {
            // Null, "" and "null" give "", while unparseable text is returned as it is.
            if (isNullOrEmpty(datetime)) {
                return "";
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            SimpleDateFormat minuteFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CANADA);
            // Drops the seconds, for example "2020-01-02 03:04:05" becomes "2020-01-02 03:04".
            // Trailing text after a valid prefix is ignored by parse().
            result = minuteFormatter.format(formatter.parse(datetime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断 Activity 是否被销毁，activity 为 null 时也返回 true
     *
     * @param activity activity
     * @return true/false
     */
    public static boolean isActivityDestroyed(Activity activity) {
        boolean finished = activity == null;
        if (activity != null) {
            // isDestroyed() exists only from API 17, so older devices can only check
            // isFinishing().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    finished = true;
                }
            } else if (activity.isFinishing()) {
                finished = true;
            }
        }
        return finished;
    }

    /**
     * 获取layout资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getLayoutId(Context context, String resName) {
        // Returns 0 when the name is not found, and also when lookup throws, which is the same
        // value getIdentifier uses for a missing resource.
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "layout", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("获取layout资源ID失败" + resName);
        }
        return resId;
    }

    /**
     * 获取图片资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getDrawableId(Context context, String resName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("获取drawable资源ID失败" + resName);
        }
        return resId;
    }

    /**
     * 获取style资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getStyleId(Context context, String resName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "style", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("获取style资源ID失败" + resName);
        }
        return resId;
    }

    /**
     * 获取anim动画资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getAnimId(Context context, String resName) {
        // Unlike the sibling lookups, exceptions here are not caught and reach the caller.
        return context.getResources().getIdentifier(resName, "anim", context.getPackageName());
    }

    /**
     * 获取string资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getStringId(Context context, String resName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("获取string资源ID失败" + resName);
        }
        return resId;
    }

    /**
     * 获取dimen资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getDimenId(Context context, String resName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "dimen", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("获取color资源ID失败" + resName);
        }
        return resId;
    }

    /**
     * 获取 ID 资源ID
     *
     * @param context 上下文
     * @param resName 资源名
     * @return ID
     */
    public static int getViewId(Context context, String resName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "id", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("获取id资源ID失败" + resName);
        }
        return resId;
    }
}
