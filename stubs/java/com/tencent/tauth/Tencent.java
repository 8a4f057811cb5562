// Stand-in for the QQ connect SDK (com.tencent.tauth) and the QQ app behind it, with no network. login starts
// AssistActivity for result with request code 11101; the activity's onActivityResult passes the answer to
// onActivityResultData, which hands it to the login's listener.
// A share answers through its listener: done when a QQ app is installed (the packages SdkManager looks for), an error
// otherwise. Each share's params are kept in SHARES for a test to read.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tencent {

    private static final List<String> QQ_PACKAGES = Arrays.asList(
            "com.tencent.mobileqq", "com.tencent.tim", "com.tencent.mobileqqi", "com.tencent.minihd.qq");

    public static final List<Bundle> SHARES = new CopyOnWriteArrayList<>();

    private static IUiListener loginListener;

    private final Context context;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(Context context) {
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        // The appId argument is ignored here, while the QQ SDK binds the instance it returns to
        // that app id.
        return new Tencent(context.getApplicationContext());
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener target = listener;
        if (requestCode == 11101 && loginListener != null) {
            target = loginListener;
            loginListener = null;
        }
        if (target == null) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            target.onCancel();
            return true;
        }
        try {
            target.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            target.onError(new UiError("返回数据有误"));
        }
        return true;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
        expiresAt = 0;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        // The scope and qrcode arguments are ignored and the call always returns 0, while the QQ
        // SDK uses scope to choose the permissions it asks for and qrcode to offer a QR sign-in.
        loginListener = listener;
        activity.startActivityForResult(new Intent(activity, AssistActivity.class), 11101);
        return 0;
    }

    public QQToken getQQToken() {
        return new QQToken(openId, accessToken);
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        SHARES.add(params);
        boolean installed = false;
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            installed |= QQ_PACKAGES.contains(info.packageName);
        }
        final boolean done = installed;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    try {
                        listener.onComplete(new JSONObject().put("ret", 0));
                    } catch (JSONException e) {
                        listener.onError(new UiError(e.getMessage()));
                    }
                } else {
                    listener.onError(new UiError("没有安装手机QQ"));
                }
            }
        });
    }
}
