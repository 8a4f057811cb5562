/*
 * Implements the SDK lifecycle on top of GameSdkUiController. The constructor settles the game id,
 * channel and sign key, preferring values packed into the install package over the arguments. It
 * then stores them, prepares the social SDK, requests remote settings and checks for updates.
 * Lifecycle and entry calls mostly pass to the base class, with resume and pause also forwarded to
 * SdkManager. Login and payment outcomes from the base class are then reported to SdkManager with
 * a source or payment-type label.
 */
package com.melrolor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lanlatia.ConfigLoader;
import com.lanlatia.ConfigMap;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.GameSdkUiController;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.launch.SdkCallback;
import com.melrolor.sdk.launch.SdkLifecycle;
import com.melrolor.sdk.social.SdkManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkImpl extends GameSdkUiController implements SdkLifecycle {
    /**
     * Nothing past the base constructor runs unless the Activity and callback are non-null and
     * gameId, channel and signKey are all non-empty; otherwise only an error is logged.
     */
    public SdkImpl(final Activity activity, SdkCallback gzyxsdkCallback,  String gameId, String channel, String signKey) {
        super(activity, gzyxsdkCallback);
        if (activity != null && gzyxsdkCallback != null && !CommonUtils.isNullOrEmpty(gameId) && !CommonUtils.isNullOrEmpty(channel)
                && !CommonUtils.isNullOrEmpty(signKey)) {
            boolean needUpdate = false;
            // Package settings are read only while the stored game_id or channel_id is empty; once
            // both are stored, later constructions skip this block and the arguments given are not
            // written again.
            if (CommonUtils.isNullOrEmpty(SdkPreferences.getInstance().getString(activity.getApplicationContext(),
                    "game_id")) || CommonUtils.isNullOrEmpty(SdkPreferences.getInstance().getString(activity.getApplicationContext(),
                    "channel_id"))) {
                needUpdate = true;
            }
            if (needUpdate) {
                String gameIdInfo = null;
                String channelId = null;
                String signKeyInfo = null;
                try {
                    // Any exception while loading the channel info is caught and leaves the three
                    // values null, so the arguments are kept.
                    ConfigMap map = ConfigLoader.getChannelInfo(activity.getApplicationContext());
                    if (map != null) {
                        Map<String, String> infoMap = map.getParams();
                        gameIdInfo = infoMap.get("game_id_value");
                        channelId = infoMap.get("channel_id_value");
                        signKeyInfo = infoMap.get("sign_key_value");
                        // The ad settings are stored only when present and non-empty; a missing
                        // key leaves any earlier stored value in place.
                        String config = infoMap.get("ad_sdk_setting");
                        if (!CommonUtils.isNullOrEmpty(config)) {
                            SdkPreferences.getInstance().saveString(activity.getApplicationContext(),
                                    "ad_sdk_setting", config);
                        }

                        String adId = infoMap.get("ad_url_id");
                        if (!CommonUtils.isNullOrEmpty(adId)) {
                            SdkPreferences.getInstance().saveString(activity.getApplicationContext(),
                                    "ad_url_id", adId);
                        }
                        Log.d("gzyx_sdk","游戏="+gameIdInfo+"渠道="+channelId+"=="+"AD=="+config);
                        // 签名密钥不写入日志
                        Map<String, String> loggedMap = new HashMap<>(infoMap);
                        loggedMap.remove("sign_key_value");
                        Logger.logDebug("安装包打包配置参数" + loggedMap.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Package values override the arguments one by one. For example, with
                // game_id_value "g1", no channel_id_value and a channel_id_value meta-data entry
                // "c2", the saved game id is "g1" and the channel is "c2". The sign key stays the
                // argument unless sign_key_value is set.
                if (!TextUtils.isEmpty(gameIdInfo)) {
                    gameId = gameIdInfo;
                }
                if (!TextUtils.isEmpty(channelId)) {
                    channel = channelId;
                } else {
                    channelId = DeviceInfo.getMetaData(activity.getApplicationContext(), "channel_id_value");
                    if (!TextUtils.isEmpty(channelId)) {
                        channel = channelId;
                    }else{
                        Log.d("gzyx_sdk","使用了默认渠道"+gameId+"cc="+channel);
                    }
                }
                if (!TextUtils.isEmpty(signKeyInfo)) {
                    signKey = signKeyInfo;
                }
                // All three values are written together, including any that still came from the
                // arguments.
                SdkPreferences.getInstance().saveString(activity.getApplicationContext(),
                        "game_id", gameId);
                SdkPreferences.getInstance().saveString(activity.getApplicationContext(),
                        "channel_id", channel);
                SdkPreferences.getInstance().saveString(activity.getApplicationContext(),
                        "gzyx_sign", signKey);
            }
            SdkManager.getInstance().prepare(activity.getApplicationContext());
            // On a successful settings fetch, isUpdateLogUser decides logging. When true, debug
            // and upload logging are turned on and DownloadService is started with SERVICE_TYPE 2.
            // When false, only upload is turned off, leaving debugEnabled as it was. A failed
            // fetch changes nothing.
            ApiService.API.fetchDynamicInit(activity.getApplicationContext(), true, new LoginCallback() {
                @Override
                public void onSuccess(int code, String data) {
                    // 判断是否开启日志调试模式
                    if (SdkPreferences.getInstance().isUpdateLogUser(activity.getApplicationContext())) {
                        Logger.debugEnabled = true;
                        Logger.uploadEnabled = true;

                        Intent service = new Intent(activity, DownloadService.class);
                        service.putExtra("SERVICE_TYPE", 2);
                        activity.startService(service);
                    } else {
                        Logger.uploadEnabled = false;
                    }
                }

                @Override
                public void onFailure(int code, String data) {
                }
            });

            // checkUpdate runs on every valid construction, whether or not package settings were
            // read.
            checkUpdate();
        } else {
            Log.e("GZYXSDKimpl","初始化参数有误null");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume(Activity mainActivity) {
        super.onResume(mainActivity);
        SdkManager.getInstance().onResume(mainActivity);
    }

    @Override
    public void onPause(Activity mainActivity) {
        super.onPause(mainActivity);
        SdkManager.getInstance().onPause(mainActivity);
    }

    @Override
    public void onDestroy(Activity mainActivity) {
        super.onDestroy(mainActivity);
    }

    @Override
    public void onCreate(Activity mainActivity) {
        super.onCreate(mainActivity);
    }

    @Override
    public void onSwitchAccount() {
        super.onSwitchAccount();
    }

    @Override
    public void pay(Activity mainActivity, JSONObject jsonObject) {
        super.pay(mainActivity, jsonObject);
    }

    @Override
    public void payWithContext(Context context, JSONObject jsonObject) {
        super.payWithContext(context, jsonObject);
    }

    @Override
    public void login(Context context, JSONObject jsonObject) {
        super.login(context, jsonObject);
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
    }

    @Override
    protected void onLoginSuccess(int status, final Users data) {
        super.onLoginSuccess(status, data);
        // A new account is reported as a register, labelled by source: "WX" becomes weixin, "QQ"
        // becomes qq, and anything else, including null, becomes account; any other login is
        // reported as an account login.
        if (data.isRegister()) {
            if (data.getSource() != null && data.getSource().equals("WX")) {
                SdkManager.getInstance().reportLoginResult(activity,"weixin",true);
            }else if (data.getSource() != null && data.getSource().equals("QQ")) {
                SdkManager.getInstance().reportLoginResult(activity,"qq",true);
            }else{
                //账号登录走的逻辑
                SdkManager.getInstance().reportLoginResult(activity,"account",true);
            }
        }else{
            SdkManager.getInstance().reportLoginResult(activity,"account",false);
        }

    }

    @Override
    protected void onPayResult(int result, String jsonObj) {
        super.onPayResult(result, jsonObj);
        try {
            JSONObject object = new JSONObject(jsonObj);
            int pay_amount = object.getInt("total_fee");
            if (result == 1) {
                SdkManager.getInstance().reportPayResult(activity, "微信", true, pay_amount,jsonObj);
            } else if (result == 2) {
                SdkManager.getInstance().reportPayResult(activity, "支付宝", true, pay_amount,jsonObj);
            } else if (result == -1) {
                SdkManager.getInstance().reportPayResult(activity, "app支付", false, pay_amount,jsonObj);
            }else {
                SdkManager.getInstance().reportPayResult(activity, "H5支付", true, pay_amount,jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
