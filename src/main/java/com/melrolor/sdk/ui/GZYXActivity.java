/*
 * Adds QQ and WeChat login, sharing, WeChat Pay and Alipay to the base login and payment screen. A
 * login request with no UserLogin first refreshes settings through fetchDynamicInit, then the
 * stored app-id status, the signature check and whether the app is installed choose device login,
 * QR login or the social SDK. A successful SDK reply is parsed into a UserLogin and sent to
 * loginByAuth. Payment outcomes go to onPayResult as JSON with total_fee and, when known, order_id
 * or error: 1 for a WeChat success, 2 for an Alipay success, -1 for a failure.
 */
package com.melrolor.sdk.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.melrolor.sdk.api.bean.AccountInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.activity.BaseActivity;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.social.LoginListener;
import com.melrolor.sdk.social.SdkManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and payment screen. A null UserLogin passed to loginQq or loginWx starts a QQ or
 * WeChat login, and a non-null one goes to the base class.
 */
public class GZYXActivity extends BaseActivity {

    /**
     * Set just before a QQ or WeChat login is launched so that onResume can hide the loading view
     * when the user returns; the listener's onStart clears it once the reply arrives.
     */
    private boolean loginPending;

    @Override
    protected void shareToQq(AccountInfo info) {
        // When the signature check passes, the page is shared through the social SDK; otherwise
        // the base behaviour runs.
        if (ApkUtil.isSignatureValid(getApplicationContext())) {
            SdkManager.getInstance().shareQqWebpage(this, info.getTitle(), info.getText(), info.getShareImageUrl(), info.getTitleUrl(), null);
        } else {
            super.shareToQq(info);
        }
    }

    @Override
    protected void shareToWechat(AccountInfo info) {
        // Shares through WeChat under the same signature rule as shareToQq, using the application
        // context rather than this Activity.
        if (ApkUtil.isSignatureValid(getApplicationContext())) {
            SdkManager.getInstance().shareWxWebpage(getApplicationContext(), info.getTitleUrl(), info.getTitle(), info.getText(), null, null);
        } else {
            super.shareToWechat(info);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the QQ SDK before the base class, so both see the same request
        // code, result code and data.
        SdkManager.getInstance().onQqActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stays true until a listener's onStart runs, so coming back to this screen
        // before then clears the loading view.
        if (loginPending) {
            hideLoading();
        }
    }

    @Override
    public void loginQq(final UserLogin data) {
        if (data == null) {
            showLoading();
            // Settings are refreshed before any status is read, so the choice below uses the
            // latest stored QQ app-id status; this refresh passes false, while SdkImpl passes
            // true.
            ApiService.API.fetchDynamicInit(getApplicationContext(), false, new LoginCallback() {
                @Override
                public void onSuccess(int code, String data) {
                    // Status -1 ends with an error and no login, -2 goes straight to device login,
                    // and any other value goes on to the signature and install checks.
                    if (SdkPreferences.getInstance().getQqAppIdStatus(getApplicationContext()) == -1) {
                        hideLoading();
                        showError("暂不支持此功能");
                    } else if (SdkPreferences.getInstance().getQqAppIdStatus(getApplicationContext()) == -2) {
                        loginByDevice();
                    } else {
                        // Device login is used only when the signature check fails and the QQ
                        // app is installed, as the app would refuse the signature. Otherwise the
                        // QQ SDK is tried, which logs in on its own page when QQ is absent.
                        if (!ApkUtil.isSignatureValid(getApplicationContext()) &&
                                SdkManager.getInstance().isQqInstalled(getApplicationContext())) {
                            Logger.logDebug("签名不一致---");
                            // 代表签名信息不一样
                            loginByDevice();
                        } else {
                            loginPending = true;
                            SdkManager.getInstance().loginQq(GZYXActivity.this, qqLoginListener);
                        }
                    }
                }

                @Override
                public void onFailure(int code, String data) {
                    // A failed refresh stops the QQ login: the loading view is hidden and a retry
                    // message is shown.
                    hideLoading();
                    showError("数据异常，请重试");
                }
            });
        } else {
            super.loginQq(data);
        }
    }

    @Override
    public void loginWx(final UserLogin data) {
        if (data == null) {
            showLoading();
            ApiService.API.fetchDynamicInit(getApplicationContext(), false, new LoginCallback() {
                @Override
                public void onSuccess(int code, String data) {
                    // Status -1 shows an error and hides loading, and -2 uses loginByWechatQr.
                    // Otherwise the WeChat SDK is used only when the signature check passes and
                    // WeChat is installed, and in every other case the in-app QR fragment is
                    // shown. Unlike the QQ path, a failed signature never leads to device login.
                    if (SdkPreferences.getInstance().getWxAppIdStatus(getApplicationContext()) == -1) {
                        showError("暂不支持此功能");
                        hideLoading();
                    } else if (SdkPreferences.getInstance().getWxAppIdStatus(getApplicationContext()) == -2) {
                        loginByWechatQr();
                    } else {
                        if (ApkUtil.isSignatureValid(getApplicationContext()) &&
                                SdkManager.getInstance().isWechatInstalled(getApplicationContext())) {
                            loginPending = true;
                            SdkManager.getInstance().loginWx(getApplicationContext(), wxLoginListener);
                        } else {
                            showWxQrcode();
                        }
                    }
                }

                @Override
                public void onFailure(int code, String data) {
                    // On a failed refresh the loading view is hidden and QR login is tried only
                    // when WeChat is not installed; with WeChat installed nothing further happens
                    // and no message is shown.
                    hideLoading();
                    if (!SdkManager.getInstance().isWechatInstalled(getApplicationContext())) {
                        loginByWechatQr();
                    }
                }
            });
        } else {
            super.loginWx(data);
        }
    }

    private void showWxQrcode() {
        addFragment(WxQrcodeFragment.newInstance(), "gz_gzyx_main_fl_show");
    }

    @Override
    public void onUserInfo(Users data) {
        super.onUserInfo(data);
    }

    /**
     * Turns the QQ SDK's JSON reply into a UserLogin and signs in with it through loginByAuth. A
     * reply it cannot parse, or an error, is reported under "login_btn_qq" with "-1" and hides the
     * loading view.
     */
    private LoginListener qqLoginListener = new LoginListener() {
        @Override
        public void onStart() {
            loginPending = false;
        }

        @Override
        public void onSuccess(final String result) {
            try {
                JSONObject res = new JSONObject(result);
                // Each of openid, access_token, nickname, gender and figureurl_qq_2 must be
                // present; getString throws JSONException for any missing key, which skips the
                // login.
                String openid = res.getString("openid");
                String accessToken = res.getString("access_token");
                String nickname = res.getString("nickname");
                String sex = res.getString("gender");
                String headimgurl = res.getString("figureurl_qq_2");

                final UserLogin user = new UserLogin();
                user.setOpenid(openid);
                user.setAccessToken(accessToken);
                user.setNickname(nickname);
                // The text gender is mapped to a code before it goes into the sex field: "男"
                // becomes "1", "女" becomes "2", and anything else becomes "0".
                user.setSex("男".equals(sex) ? "1" : "女".equals(sex) ? "2" : "0");
                user.setHeadimgurl(headimgurl);
                user.setSource("QQ");
                // The server login result goes to a fragment-package LoginCallback built from this
                // Activity and the same UserLogin, not to the network LoginCallback used for
                // fetchDynamicInit.
                ApiService.API.loginByAuth(getApplicationContext(), user,
                        new com.melrolor.sdk.api.ui.fragment.LoginCallback(GZYXActivity.this, user));
            } catch (JSONException e) {
                e.printStackTrace();
                ApiService.API.reportAdClick(getApplicationContext(), "login_btn_qq", "-1");
                hideLoading();
            }
        }

        @Override
        public void onError(String msg) {
            // An empty or null message shows nothing, but the failure is still reported and the
            // loading view hidden.
            if (!TextUtils.isEmpty(msg)) {
                showError(msg);
            }
            ApiService.API.reportAdClick(getApplicationContext(), "login_btn_qq", "-1");
            hideLoading();
        }
    };

    // 微信登录
    private LoginListener wxLoginListener = new LoginListener() {
        @Override
        public void onStart() {
            loginPending = false;
        }

        @Override
        public void onSuccess(final String result) {
            // A null result is ignored: no login starts, nothing is reported and the loading view
            // is left as it is.
            if (result != null) {
                try {
                    // Requires openid, unionid, nickname, sex, country, province and headimgurl;
                    // unlike the QQ reply, no access token is read, and a unionid is sent instead.
                    JSONObject obj = new JSONObject(result);
                    UserLogin login = new UserLogin();
                    login.setOpenid(obj.getString("openid"));
                    login.setUnionid(obj.getString("unionid"));
                    login.setNickname(obj.getString("nickname"));
                    // The sex value is stored in the sex field as-is, with no mapping.
                    login.setSex(obj.getString("sex"));
                    login.setCountry(obj.getString("country"));
                    login.setProvince(obj.getString("province"));
                    login.setHeadimgurl(obj.getString("headimgurl"));
                    login.setSource("WX");

                    ApiService.API.loginByAuth(getApplicationContext(), login,
                            new com.melrolor.sdk.api.ui.fragment.LoginCallback(GZYXActivity.this, login));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiService.API.reportAdClick(getApplicationContext(), "login_btn_wx", "-1");
                    hideLoading();
                }
            }
        }

        @Override
        public void onError(String msg) {
            // The message is not shown, unlike in the QQ listener; only the failure report and
            // hiding the loading view happen.
            ApiService.API.reportAdClick(getApplicationContext(), "login_btn_wx", "-1");
            hideLoading();
        }
    };

    @Override
    public void payWx(final String jsonObj) {
        try {
            if (jsonObj == null) {
                showError("微信支付参数null错误");
                onPayResult(-1, new JSONObject().put("total_fee", payAmount).toString());
            } else {
                final JSONObject payJson = new JSONObject(jsonObj);
                // The WeChat SDK's outcome becomes code 1 on success or -1 on error; onStart is
                // empty, so no loading state is touched here.
                SdkManager.getInstance().payWx(getApplicationContext(), payJson, new LoginListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The success JSON always carries total_fee from the inherited payAmount,
                        // and carries order_id only when the order JSON has a non-null order_id.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("total_fee", payAmount);
                            if (!payJson.isNull("order_id")) {
                                object.put("order_id", payJson.getString("order_id"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        onPayResult(1, object.toString());
                    }

                    @Override
                    public void onError(String msg) {
                        JSONObject object = new JSONObject();
                        try {
                            // The SDK's message is added as error only when non-empty; otherwise
                            // the failure JSON holds just total_fee.
                            object.put("total_fee", payAmount);
                            if (!TextUtils.isEmpty(msg)) {
                                object.put("error", msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        onPayResult(-1, object.toString());
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject object = new JSONObject();
            try {
                object.put("total_fee", payAmount);
                object.put("error", "支付参数错误"+jsonObj);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            onPayResult(-1, object.toString());
        }
    }

    @Override
    public void payAlipay(final String orderInfo) {
        Runnable payRunnable = new PayRunnable(this, orderInfo);
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Holds the Activity only weakly, so the payment thread does not keep a destroyed screen
     * alive; if the Activity is gone before run starts, nothing is paid or reported.
     */
    private static class PayRunnable implements Runnable {

        private WeakReference<GZYXActivity> activityRef;
        private String orderInfo;

        PayRunnable(GZYXActivity activity, String orderInfo) {
            this.activityRef = new WeakReference<>(activity);
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            GZYXActivity activity = activityRef.get();
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            if(activity.payHandler != null){
                Message msg = activity.payHandler.obtainMessage();
                msg.what = 66;
                msg.obj = result;
                // 发送消息
                activity.payHandler.sendMessage(msg);
            }
        }
    }

    private Handler payHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 66){
                String error = "支付出错，请重新支付";
                // With no result map, the default retry message is used and the payment is
                // reported as failed.
                if(msg.obj != null){
                    Map<String, String> res = (Map<String, String>) msg.obj;
                    String result = res.get("result");
                    String resultStatus = res.get("resultStatus");
                    // Only "9000" counts as success and reports code 2, then the method returns so
                    // the failure report below is skipped. The order id is read from out_trade_no
                    // inside alipay_trade_app_pay_response in the result string; if that parse
                    // fails, success is still reported, just without order_id.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("total_fee", payAmount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            json = json.getJSONObject("alipay_trade_app_pay_response");
                            String orderId = json.getString("out_trade_no");
                            object.put("order_id", orderId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.logDebug("支付成功，但支付宝返回结果解析异常");
                        }
                        onPayResult(2, object.toString());
                        return;
                    }else {
                        // Every other status picks a fixed message and falls through to the
                        // failure report with code -1; an unknown status gets the default retry
                        // message.
                        if (TextUtils.equals(resultStatus, "8000")) {
                            error = "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态";
                        } else if (TextUtils.equals(resultStatus, "4000")) {
                            error = "订单支付失败";
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            error = "重复请求";
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            error = "已取消支付";
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            error = "网络连接出错";
                        } else if (TextUtils.equals(resultStatus, "6004")) {
                            error = "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态";
                        } else {
                            error = "支付出错，请重新支付";
                        }
                    }
                }
                Logger.logDebug("支付宝错误信息："+error);
                // The error is never empty at this point, so the failure JSON always holds both
                // total_fee and error.
                JSONObject object = new JSONObject();
                try {
                    object.put("total_fee", payAmount);
                    if (!TextUtils.isEmpty(error)) {
                        object.put("error", error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onPayResult(-1, object.toString());
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any Alipay result message still queued so handleMessage does not run after the
        // screen is gone; the listener fields are cleared before the base teardown.
        payHandler.removeCallbacksAndMessages(null);
        qqLoginListener = null;
        wxLoginListener = null;
        super.onDestroy();
    }
}
