/*
 * Singleton that keeps the SDK's local state in two private SharedPreferences files. The general
 * file holds plain flags and URLs, the AES key, and encrypted JSON blobs for account info, dynamic
 * init data and the current user. The login file holds one encrypted record per saved login, keyed
 * by an md5 of its identity, plus one key set per source (user name, QQ, WX) and a default-login
 * pointer. Encrypted values pass through encryptData and decryptData, which share the key stored
 * under aes_key. Several readers (QQ/WX app id status, log-user check) derive their answers from
 * the decrypted dynamic init data. Saving a login writes its record, adds its key to the source
 * set and makes it the default; the list reader merges the sets, marks the default and sorts
 * newest first.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melrolor.sdk.api.bean.AccountInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.AesCipher;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPreferences
{

    // 单例
    private static class SingletonHolder
    {
        /**
         * Built by class initialization the first time getInstance touches SingletonHolder, so
         * creation is lazy and runs once even under concurrent first calls.
         */
        private static final SdkPreferences instance = new SdkPreferences();
    }

    /**
     * Private so that the holder's instance is the only one.
     */
    private SdkPreferences()
    {
    }

    public static SdkPreferences getInstance()
    {
        return SingletonHolder.instance;
    }

    // ==================== 核心 SharedPreferences 访问器 ====================
    private SharedPreferences getUserPrefs(Context context)
    {
        // General store: flags, URLs, the aes_key and the encrypted account, init-data and user
        // blobs all live here; MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE);
    }

    private SharedPreferences getLoginPrefs(Context context)
    {
        // Separate store for saved logins: the three key sets, the default-login pointer, the last
        // key per source and one encrypted record per md5 key.
        return context.getSharedPreferences("gzyx_user_login.pref", Context.MODE_PRIVATE);
    }

    // ==================== string ====================
    public void saveString(Context context, String key, String value)
    {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following getString sees the value before the write finishes; a null value removes the
        // key.
        SharedPreferences.Editor editor = getUserPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(Context context, String key)
    {
        // A missing key reads as the empty string, not null, so callers test with isNullOrEmpty or
        // isEmpty rather than a null check.
        return getUserPrefs(context).getString(key, "");
    }

    // ==================== boolean ====================
    public void saveBoolean(Context context, String key, boolean value)
    {
        SharedPreferences.Editor editor = getUserPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(Context context, String key)
    {
        // A missing key reads as false, so debug mode is off until set.
        return getUserPrefs(context).getBoolean(key, false);
    }

    // ==================== 数据加密/解密 ====================
    private String encryptData(Context context, String data)
    {
        // Null or empty input yields null, which the callers in this class treat as nothing to
        // store.
        if (CommonUtils.isNullOrEmpty(data)) {
            return null;
        }
        // The key is created on the first encryption from the device's unique id and saved under
        // aes_key. Later encryptions and decryptions reuse the saved value, so blobs written
        // earlier stay readable as long as aes_key is kept; clearing aes_key leaves them
        // undecryptable.
        String key = getString(context, "aes_key");
        if (CommonUtils.isNullOrEmpty(key)) {
            key = DeviceInfo.getUniqueId(context);
            saveString(context, "aes_key", key);
        }
        return AesCipher.encrypt(key, data);
    }

    private String decryptData(Context context, String data)
    {
        String key = getString(context, "aes_key");
        // No key yet means nothing was ever encrypted. This also returns null for the empty string
        // that getString gives when a blob is missing.
        if (CommonUtils.isNullOrEmpty(key) || CommonUtils.isNullOrEmpty(data)) {
            return null;
        }
        return AesCipher.decrypt(key, data);
    }

    // ==================== 调试模式 ====================
    public void setDebugMode(Context context, boolean isDebug)
    {
        saveBoolean(context, "sdk_gzyx_debug", isDebug);
    }

    public boolean isDebugMode(Context context)
    {
        return getBoolean(context, "sdk_gzyx_debug");
    }

    // ==================== 客服链接 ====================
    public void setKefuChatUrl(Context context, String url)
    {
        saveString(context, "k_gzyx_game_kefu_chat_url", url);
    }

    public String getKefuChatUrl(Context context)
    {
        // A stored URL wins. Otherwise one is built on each call from the base request params,
        // sorted into a map and appended as a query to the /app/Kefu/index endpoint; the built URL
        // is not saved.
        String url = getString(context, "k_gzyx_game_kefu_chat_url");
        if (TextUtils.isEmpty(url)) {
            JSONObject data = ApiService.API.buildBaseParams(context);
            Map<String, String> params = ApiService.API.jsonToSortedMap(data);
            url = ApiService.API.appendQueryFromMap(ApiService.API.buildUrl("/app/Kefu/index"), params);
        }
        return url;
    }

    // ==================== 账号数据获取频率控制 ====================
    /**
     * 尝试是否可以刷新 accountUserInfo（间隔 100 分钟）
     *
     * @return true 允许刷新，false 暂不刷新
     */
    public boolean tryAcquireAccountRefresh(Context context)
    {
        // Interval is 100 * 60 * 1000 = 6,000,000 ms. Example: with a stamp at T, a call at T + 99
        // min returns false and leaves the stamp alone; a call at T + 100 min returns true and
        // restamps. A stored 0 (never fetched, or cleared) always passes.
        SharedPreferences pref = getUserPrefs(context);
        long now = System.currentTimeMillis();
        long lastFetch = pref.getLong("k_gzyx_isgq_account_userinfo", 0);
        if (lastFetch > 0 && now < lastFetch + 100 * 60 * 1000) {
            return false;
        }
        // The stamp is written when permission is granted, not when the refresh finishes, so a
        // refresh that then fails still blocks retries until clearAccountRefreshTime runs or the
        // interval passes.
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("k_gzyx_isgq_account_userinfo", now);
        editor.apply();
        return true;
    }

    /**
     * 清零限时
     */
    public void clearAccountRefreshTime(Context context)
    {
        // A zero stamp skips the interval check, so the next tryAcquireAccountRefresh returns
        // true.
        getUserPrefs(context).edit().putLong("k_gzyx_isgq_account_userinfo", 0).apply();
    }

    // ==================== 账号信息 ====================
    public void setAccountUserInfo(Context context, String userInfo)
    {
        // Empty input removes the blob (putString with null). Otherwise the encrypted form
        // replaces it, and a failed encryption leaves the previous value in place.
        if (TextUtils.isEmpty(userInfo)) {
            saveString(context, "k_gzyx_account_userinfo", null);
        } else {
            String encrypted = encryptData(context, userInfo);
            if (!CommonUtils.isNullOrEmpty(encrypted)) {
                saveString(context, "k_gzyx_account_userinfo", encrypted);
            }
        }
    }

    /**
     * 获取账号信息
     */
    public JSONObject getAccountUserInfo(Context context)
    {
        // Returns null when nothing is stored, no key exists, or the decrypted text is not valid
        // JSON.
        String stored = getString(context, "k_gzyx_account_userinfo");
        String info = decryptData(context, stored);
        if (info != null) {
            try {
                return new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // ==================== 动态初始化数据 ====================
    public void setDynamicInitData(Context context, String config)
    {
        // Unlike setAccountUserInfo, a null or empty config never clears the stored data:
        // encryptData returns null and the old value stays.
        String encrypted = encryptData(context, config);
        if (!CommonUtils.isNullOrEmpty(encrypted)) {
            saveString(context, "gzyx_sdk_dynamic_initdata", encrypted);
        }
    }

    public JSONObject getDynamicInitData(Context context)
    {
        String stored = getString(context, "gzyx_sdk_dynamic_initdata");
        String info = decryptData(context, stored);
        if (info != null) {
            try {
                return new JSONObject(info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // ==================== QQ / 微信 AppId 状态 ====================
    public int getQqAppIdStatus(Context context)
    {
        // getInstance() is this same object. Maps app_setting.qq_appid to -1 or -2 only when it is
        // exactly that string. Every other case gives 0: no init data, a missing or null
        // app_setting, a missing qq_appid (getString throws and is caught), or any other value.
        JSONObject initData = getInstance().getDynamicInitData(context);
        if (initData != null && !initData.isNull("app_setting")) {
            try {
                JSONObject appSetting = initData.getJSONObject("app_setting");
                String qqAppId = appSetting.getString("qq_appid");
                if (!TextUtils.isEmpty(qqAppId) && qqAppId.equals("-1")) {
                    return -1;
                } else if (!TextUtils.isEmpty(qqAppId) && qqAppId.equals("-2")) {
                    return -2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getWxAppIdStatus(Context context)
    {
        // Same mapping as getQqAppIdStatus, read from app_setting.wx_appid.
        JSONObject initData = getInstance().getDynamicInitData(context);
        if (initData != null && !initData.isNull("app_setting")) {
            try {
                JSONObject appSetting = initData.getJSONObject("app_setting");
                String wxAppId = appSetting.getString("wx_appid");
                if (!TextUtils.isEmpty(wxAppId) && wxAppId.equals("-1")) {
                    return -1;
                } else if (!TextUtils.isEmpty(wxAppId) && wxAppId.equals("-2")) {
                    return -2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    // ==================== 分享内容 ====================
    public void setShareContent(Context context, JSONObject content)
    {
        // content must be non-null; it is stored as plain JSON text, not encrypted like the other
        // blobs.
        saveString(context, "k_gzyx_game_share_content", content.toString());
    }

    public AccountInfo getShareContent(Context context)
    {
        try {
            // With nothing stored the method returns null.
            String stored = getString(context, "k_gzyx_game_share_content");
            if (!CommonUtils.isNullOrEmpty(stored)) {
                JSONObject json = new JSONObject(stored);
                AccountInfo info = new AccountInfo();
                // A missing title, text, title_url or share_image_url throws and yields null.
                info.setTitle(json.getString("title"));
                info.setText(json.getString("text"));
                info.setTitleUrl(json.getString("title_url"));
                info.setShareImageUrl(json.getString("share_image_url"));
                // share_qrcode is optional: if it is absent or JSON null, the field stays unset on
                // the returned object.
                if (json.isNull("share_qrcode")) {
                    return info;
                }
                info.setShareQrcode(json.getString("share_qrcode"));
                return info;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // ==================== 广告 SDK 设置 / 日志 / 用户 / 设备参 ====================
    public String[] getAdSdkSettings(Context context)
    {
        String stored = getString(context, "ad_sdk_setting");
        if (CommonUtils.isNullOrEmpty(stored)) {
            return null;
        }
        // Splits on a literal '|', escaped because split takes a regex; "a|b" gives [a, b].
        // Trailing empty parts are dropped, so a value made only of separators, such as "|", gives
        // an empty array and the method returns null.
        String[] parts = stored.split("\\|");
        return parts.length > 0 ? parts : null;
    }

    public void setSaveLogFlag(Context context, String flag)
    {
        saveString(context, "k_gzyx_game_is_save_log", flag);
    }

    public boolean isSaveLog(Context context)
    {
        // Resolves the flag lazily. When the preference is unset, the .log_set file in the log
        // directory decides, and its answer is cached as "1" or "0", so the file is read only on
        // the first call. Logging is enabled only if the text read from the file equals "1".
        String logFlag = getString(context, "k_gzyx_game_is_save_log");
        if (TextUtils.isEmpty(logFlag)) {
            File logFile = new File(FileStorage.getLogDir(), ".log_set");
            String content = FileStorage.readFileToString(logFile);
            if (TextUtils.isEmpty(content) || !content.equals("1")) {
                setSaveLogFlag(context, "0");
                return false;
            }
            setSaveLogFlag(context, "1");
        } else if (!logFlag.equals("1")) {
            return false;
        }
        return true;
    }

    public boolean isUpdateLogUser(Context context)
    {
        // True only when all_setting.k_gzyx_game_updata_log_user_id is a '|'-separated list that
        // contains the current user's id exactly. Example: "12|34" with user id "34" gives true,
        // but "12|345" gives false. Missing init data, a missing setting or no stored user all
        // give false.
        JSONObject initData = getInstance().getDynamicInitData(context);
        if (initData != null) {
            try {
                if (!initData.isNull("all_setting")) {
                    JSONObject allSetting = initData.getJSONObject("all_setting");
                    if (allSetting != null && !allSetting.isNull("k_gzyx_game_updata_log_user_id")) {
                        String userIds = allSetting.getString("k_gzyx_game_updata_log_user_id");
                        if (CommonUtils.isNullOrEmpty(userIds)) {
                            return false;
                        }
                        Users user = getInstance().getUser(context);
                        if (user != null) {
                            for (String userId : userIds.split("\\|")) {
                                if (userId.equals(user.getUserId())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public String buildDeviceParams(Context context)
    {
        // The device description is built fresh on each call as JSON text; sdk_version and
        // sdk_type are fixed literals.
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", DeviceInfo.getUniqueId(context));
            json.put("device_uuid", DeviceInfo.getImei(context));
            json.put("device_mac", DeviceInfo.getMacAddress(context));
            json.put("android_id", DeviceInfo.getAndroidId(context));
            json.put("os_version", DeviceInfo.getOsVersion());
            json.put("device_model", DeviceInfo.getModel());
            json.put("device_type", "android");
            json.put("app_bundle_identifier", context.getPackageName());
            json.put("sdk_version", "2.02");
            json.put("sdk_type", "android_sy");
            json.put("app_version", DeviceInfo.getAppVersionName(context));
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only on a JSONException does it fall back to the decrypted http_parameter value from
            // the general store, which is null if that was never stored.
            return decryptData(context, getString(context, "http_parameter"));
        }
    }

    public void setUser(Context context, Users user)
    {
        try {
            if (user == null) {
                // A null user blanks the entry to "". decryptData treats that as empty, so getUser
                // then returns null.
                saveString(context, "user", "");
            } else {
                JSONObject json = new JSONObject();
                json.put("user_id", user.getUserId());
                json.put("nickname", user.getNickname());
                json.put("headimgurl", user.getHeadimgurl());
                json.put("source", user.getSource());
                json.put("sign", user.getSign());
                json.put("unionid", user.getUnionid());
                json.put("game_url", user.getGameUrl());
                json.put("timestamp", user.getTimestamp());
                json.put("is_register", user.isRegister());
                json.put("verifytime", user.getVerifytime());
                json.put("verifysign", user.getVerifysign());
                json.put("idcard_status", user.getIdcardStatus());
                json.put("idcard_force_verify", user.getIdcardForceVerify());
                json.put("reg_id", user.getRegId());
                // The whole user is one encrypted JSON blob. The field names written here must
                // match those getUser reads back, and an encryption failure keeps the previous
                // blob.
                String encrypted = encryptData(context, json.toString());
                if (!CommonUtils.isNullOrEmpty(encrypted)) {
                    saveString(context, "user", encrypted);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Users getUser(Context context)
    {
        try {
            // user_id is required: a blob without it throws, is caught and yields null. Every
            // other field is optional and is set only when it is present and not JSON null.
            String stored = getString(context, "user");
            String info = decryptData(context, stored);
            if (!CommonUtils.isNullOrEmpty(info)) {
                JSONObject json = new JSONObject(info);
                Users user = new Users();
                user.setUserId(json.getString("user_id"));
                if (!json.isNull("nickname")) {
                    user.setNickname(json.getString("nickname"));
                }
                if (!json.isNull("game_url")) {
                    user.setGameUrl(json.getString("game_url"));
                }
                if (!json.isNull("source")) {
                    user.setSource(json.getString("source"));
                }
                if (!json.isNull("headimgurl")) {
                    user.setHeadimgurl(json.getString("headimgurl"));
                }
                if (!json.isNull("verifytime")) {
                    user.setVerifytime(json.getString("verifytime"));
                }
                if (!json.isNull("verifysign")) {
                    user.setVerifysign(json.getString("verifysign"));
                }
                if (!json.isNull("idcard_status")) {
                    user.setIdcardStatus(json.getString("idcard_status"));
                }
                if (!json.isNull("idcard_force_verify")) {
                    user.setIdcardForceVerify(json.getString("idcard_force_verify"));
                }
                if (!json.isNull("timestamp")) {
                    user.setTimestamp(json.getString("timestamp"));
                }
                if (!json.isNull("is_register")) {
                    user.setRegister(json.getBoolean("is_register"));
                }
                if (!json.isNull("reg_id")) {
                    user.setRegId(json.getString("reg_id"));
                }
                return user;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // ==================== 登录信息管理 ====================
    public void clearLoginInfo(Context context)
    {
        Logger.logDebug("清除了用户登录信息*******");
        // The default-login pointer is removed last, while per-account saved logins stay in the
        // login file.
        setUser(context, null);
        // With null, setUserLogin only blanks user_login in the general store, and
        // setAccountUserInfo removes the account blob.
        setUserLogin(context, null);
        setAccountUserInfo(context, null);
        // putString with null removes ysdk_login_def, so getDefaultUserLogin returns null
        // afterwards and getUserLoginList marks no entry as kept.
        getLoginPrefs(context).edit()
                .putString("ysdk_login_def", null)
                .apply();
    }

    public void setUserLogin(Context context, UserLogin userLogin)
    {
        if (userLogin == null) {
            // Null only blanks the user_login key in the general store; the saved per-account
            // records in the login file are untouched.
            saveString(context, "user_login", "");
        } else {
            // The record is stored under an md5 of its identity. For source "QQ" that is the
            // unionid, or the openid when the unionid is empty; for "WX" it is the unionid; for
            // any other source it is the user name. Each add also makes that record the default
            // login, and a failed encryption stores nothing.
            String encrypted = encryptUserLogin(context, userLogin);
            if (!CommonUtils.isNullOrEmpty(encrypted)) {
                if ("QQ".equals(userLogin.getSource())) {
                    String unionId = userLogin.getUnionid();
                    String openId = CommonUtils.isNullOrEmpty(unionId) ? userLogin.getOpenid() : unionId;
                    String md5OpenId = CommonUtils.md5(openId);
                    addQqLogin(context, md5OpenId, encrypted);
                } else if ("WX".equals(userLogin.getSource())) {
                    String unionId = userLogin.getUnionid();
                    String md5OpenId = CommonUtils.md5(unionId);
                    addWxLogin(context, md5OpenId, encrypted);
                } else {
                    String userName = userLogin.getUserName();
                    String md5UserName = CommonUtils.md5(userName);
                    addUserLogin(context, md5UserName, encrypted);
                }
            }
        }
    }

    public UserLogin getDefaultUserLogin(Context context)
    {
        SharedPreferences loginPref = getLoginPrefs(context);
        // Lookup takes two steps: the pointer holds the md5 key of the default login, and that
        // key's value is the encrypted record. A pointer with no matching record finds no value to
        // parse.
        String defKey = loginPref.getString("ysdk_login_def", null);
        if (CommonUtils.isNullOrEmpty(defKey)) {
            return null;
        }
        String encrypted = loginPref.getString(defKey, null);
        return parseUserLogin(context, encrypted);
    }

    /**
     * 清除保存的密码
     */
    public void clearCredentials(Context context)
    {
        UserLogin userLogin = getDefaultUserLogin(context);
        // With no default login there is nothing to clear.
        if (userLogin == null) {
            return;
        }
        // Blanks both password fields and saves again through setUserLogin, which overwrites the
        // same md5-keyed record and keeps it as the default.
        userLogin.setMd5Password("");
        userLogin.setUserPassword("");
        setUserLogin(context, userLogin);
    }

    /**
     * 获取登录列表
     */
    public ArrayList<UserLogin> getUserLoginList(Context context)
    {
        ArrayList<UserLogin> loginList = new ArrayList<>();
        Set<String> userLoginSet = getUserLoginSet(context);
        Set<String> qqLoginSet = getQqLoginSet(context);

        // Merges the three key sets into one: the user-name set takes in the QQ keys, then the WX
        // keys. The getters return copies, so changing them here never alters the stored sets, and
        // a key present in several sets appears once.
        Set<String> allLoginSet = null;
        if (qqLoginSet != null) {
            if (userLoginSet != null) {
                userLoginSet.addAll(qqLoginSet);
            } else {
                userLoginSet = qqLoginSet;
            }
            allLoginSet = userLoginSet;
        } else {
            allLoginSet = userLoginSet;
        }

        Set<String> wxLoginSet = getWxLoginSet(context);
        if (wxLoginSet != null) {
            if (allLoginSet != null) {
                allLoginSet.addAll(wxLoginSet);
            } else {
                allLoginSet = wxLoginSet;
            }
        }

        if (allLoginSet != null) {
            SharedPreferences loginPref = getLoginPrefs(context);
            String defKey = loginPref.getString("ysdk_login_def", null);
            // Keys whose record is missing or unreadable are skipped. Only the key equal to
            // ysdk_login_def gets keepLogin true; every other entry is set to false explicitly.
            for (String key : allLoginSet) {
                String encrypted = loginPref.getString(key, null);
                UserLogin userLogin = parseUserLogin(context, encrypted);
                if (userLogin != null) {
                    if (!TextUtils.isEmpty(defKey) && key.equals(defKey)) {
                        userLogin.setKeepLogin(true);
                    } else {
                        userLogin.setKeepLogin(false);
                    }
                    loginList.add(userLogin);
                }
            }
        }

        // 按登录时间排序
        if (loginList.size() > 0) {
            // The sort key is the extra field (saved as date_time) in yyyy-MM-dd HH:mm:ss form, so
            // an entry stamped one day later sorts ahead. Collections.sort is stable, so entries
            // that compare equal keep the HashSet's iteration order, which is unspecified.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
            Collections.sort(loginList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareLoginTime((UserLogin) o1, (UserLogin) o2);
                }

                public int compareLoginTime(UserLogin u1, UserLogin u2) {
                    String d1 = u1.getExtra();
                    String d2 = u2.getExtra();
                    int result = 0;
                    if (!TextUtils.isEmpty(d1) && !TextUtils.isEmpty(d2)) {
                        try {
                            Date date1 = dateFormat.parse(d1);
                            Date date2 = dateFormat.parse(d2);
                            // Newest first; equal times, and missing or unparsable dates, return 0.
                            result = Long.compare(date2.getTime(), date1.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            });
        }
        return loginList;
    }

    /**
     * 删除指定登录账号
     */
    public void removeUserLogin(Context context, UserLogin userLogin)
    {
        // For each source the key is rebuilt with an md5 of the same identity fields that were
        // hashed when saving. It is then removed from that source's set and as a standalone
        // record, both in one apply.
        SharedPreferences loginPref = getLoginPrefs(context);
        SharedPreferences.Editor editor = loginPref.edit();
        if (!CommonUtils.isNullOrEmpty(userLogin.getSource()) && userLogin.getSource().equals("QQ")) {
            String unionId = userLogin.getUnionid();
            String openId = CommonUtils.md5(CommonUtils.isNullOrEmpty(unionId) ? userLogin.getOpenid() : unionId);
            Set<String> qqSet = getQqLoginSet(context);
            if (qqSet != null) {
                qqSet.remove(openId);
            }
            // When no set was stored, putStringSet with null just removes the set key.
            editor.putStringSet("ysdk_qq_array", qqSet);
            editor.remove(openId);
        } else if (!CommonUtils.isNullOrEmpty(userLogin.getSource()) && userLogin.getSource().equals("WX")) {
            String unionId = userLogin.getUnionid();
            String openId = CommonUtils.md5(CommonUtils.isNullOrEmpty(unionId) ? userLogin.getOpenid() : unionId);
            Set<String> wxSet = getWxLoginSet(context);
            if (wxSet != null) {
                wxSet.remove(openId);
            }
            editor.putStringSet("ysdk_wx_array", wxSet);
            editor.remove(openId);
        } else if (!CommonUtils.isNullOrEmpty(userLogin.getUserName())) {
            String userName = CommonUtils.md5(userLogin.getUserName());
            Set<String> userSet = getUserLoginSet(context);
            if (userSet != null) {
                userSet.remove(userName);
            }
            editor.putStringSet("ysdk_user_array", userSet);
            editor.remove(userName);
        }
        editor.apply();
    }

    // ==================== 用户登录解析 ====================
    public UserLogin parseUserLogin(Context context, String stored)
    {
        // Returns null when the input is empty, decryption gives nothing, or the text is not JSON.
        // Each field is optional and is copied only when present and not JSON null.
        try {
            if (!CommonUtils.isNullOrEmpty(stored)) {
                String decrypted = decryptData(context, stored);
                if (!CommonUtils.isNullOrEmpty(decrypted)) {
                    JSONObject json = new JSONObject(decrypted);
                    UserLogin userLogin = new UserLogin();
                    if (!json.isNull("user_name")) {
                        userLogin.setUserName(json.getString("user_name"));
                    }
                    if (!json.isNull("password")) {
                        // The JSON field "password" holds the password md5 and "date_time" the
                        // extra field; encryptUserLogin uses the same mapping, and both must change
                        // together.
                        userLogin.setMd5Password(json.getString("password"));
                    }
                    if (!json.isNull("user_password")) {
                        userLogin.setUserPassword(json.getString("user_password"));
                    }
                    if (!json.isNull("openid")) {
                        userLogin.setOpenid(json.getString("openid"));
                    }
                    if (!json.isNull("unionid")) {
                        userLogin.setUnionid(json.getString("unionid"));
                    }
                    if (!json.isNull("nickname")) {
                        userLogin.setNickname(json.getString("nickname"));
                    }
                    if (!json.isNull("sex")) {
                        userLogin.setSex(json.getString("sex"));
                    }
                    if (!json.isNull("country")) {
                        userLogin.setCountry(json.getString("country"));
                    }
                    if (!json.isNull("province")) {
                        userLogin.setProvince(json.getString("province"));
                    }
                    if (!json.isNull("headimgurl")) {
                        userLogin.setHeadimgurl(json.getString("headimgurl"));
                    }
                    if (!json.isNull("source")) {
                        userLogin.setSource(json.getString("source"));
                    }
                    if (!json.isNull("date_time")) {
                        userLogin.setExtra(json.getString("date_time"));
                    }
                    if (!json.isNull("sdk_type")) {
                        userLogin.setSdkType(json.getString("sdk_type"));
                    }
                    Logger.logDebug("获取用户登录信息****" + userLogin.toString());
                    return userLogin;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String encryptUserLogin(Context context, UserLogin userLogin)
    {
        try {
            // A null getter value makes JSONObject.put drop the key, so absent fields are simply
            // missing from the JSON and parseUserLogin's isNull checks skip them.
            JSONObject json = new JSONObject();
            json.put("user_name", userLogin.getUserName());
            json.put("password", userLogin.getMd5Password());
            json.put("user_password", userLogin.getUserPassword());
            json.put("openid", userLogin.getOpenid());
            json.put("unionid", userLogin.getUnionid());
            json.put("nickname", userLogin.getNickname());
            json.put("sex", userLogin.getSex());
            json.put("country", userLogin.getCountry());
            json.put("province", userLogin.getProvince());
            json.put("headimgurl", userLogin.getHeadimgurl());
            json.put("source", userLogin.getSource());
            json.put("date_time", userLogin.getExtra());
            json.put("sdk_type", userLogin.getSdkType());
            return encryptData(context, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns "" on failure, which setUserLogin's emptiness check treats as nothing to
            // save.
            return "";
        }
    }

    // ==================== 用户登录账号集合管理 ====================
    // 返回副本：SharedPreferences 返回的集合不可直接修改
    public Set<String> getUserLoginSet(Context context)
    {
        // Returns null, not an empty set, when nothing was saved; callers handle both cases.
        Set<String> set = getLoginPrefs(context).getStringSet("ysdk_user_array", null);
        return set == null ? null : new HashSet<>(set);
    }

    public void addUserLogin(Context context, String userName, String encrypted)
    {
        // Adds the key, makes it the default and the last user-name login, and stores the record
        // under that key, all in one apply so the set and the record are written together. Adding
        // a key that is already present only overwrites its record.
        Set<String> userSet = getUserLoginSet(context);
        if (userSet == null) {
            userSet = new HashSet<>();
        }
        userSet.add(userName);
        SharedPreferences.Editor editor = getLoginPrefs(context).edit();
        editor.putString("ysdk_login_def", userName);
        editor.putString("ysdk_user", userName);
        editor.putStringSet("ysdk_user_array", userSet);
        editor.putString(userName, encrypted);
        editor.apply();
        Logger.logDebug("所有User登录==" + userSet.toString());
    }

    public Set<String> getQqLoginSet(Context context)
    {
        Set<String> set = getLoginPrefs(context).getStringSet("ysdk_qq_array", null);
        return set == null ? null : new HashSet<>(set);
    }

    public void addQqLogin(Context context, String openId, String encrypted)
    {
        // An empty key stores nothing and leaves the default pointer unchanged; otherwise the
        // steps match addUserLogin, using the QQ set and the ysdk_qq key.
        if (!TextUtils.isEmpty(openId)) {
            Set<String> qqSet = getQqLoginSet(context);
            if (qqSet == null) {
                qqSet = new HashSet<>();
            }
            qqSet.add(openId);
            SharedPreferences.Editor editor = getLoginPrefs(context).edit();
            editor.putString("ysdk_login_def", openId);
            editor.putString("ysdk_qq", openId);
            editor.putStringSet("ysdk_qq_array", qqSet);
            editor.putString(openId, encrypted);
            editor.apply();
            Logger.logDebug("所有QQ登录==" + qqSet.toString());
        }
    }

    public Set<String> getWxLoginSet(Context context)
    {
        Set<String> set = getLoginPrefs(context).getStringSet("ysdk_wx_array", null);
        return set == null ? null : new HashSet<>(set);
    }

    public void addWxLogin(Context context, String unionId, String encrypted)
    {
        // unionId here is the md5 key computed by setUserLogin; the steps match addQqLogin, using
        // the WX set and the ysdk_wx key.
        if (!TextUtils.isEmpty(unionId)) {
            Set<String> wxSet = getWxLoginSet(context);
            if (wxSet == null) {
                wxSet = new HashSet<>();
            }
            wxSet.add(unionId);
            SharedPreferences.Editor editor = getLoginPrefs(context).edit();
            editor.putString("ysdk_login_def", unionId);
            editor.putString("ysdk_wx", unionId);
            editor.putStringSet("ysdk_wx_array", wxSet);
            editor.putString(unionId, encrypted);
            editor.apply();
            Logger.logDebug("所有微信登录==" + wxSet.toString());
        }
    }
}
