/*
 * Keeps one process-wide object that wires QQ and WeChat login, sharing and WeChat pay into a
 * single set of listener callbacks, and forwards register, login and purchase events to two
 * ad-tracking SDKs. App ids and the WeChat secret are read lazily from the stored dynamic init
 * data the first time a QQ or WeChat call needs them. WeChat results come back asynchronously
 * through handleIntent into onResp, which resolves the listener stored in loginListener by the
 * last loginWx, shareWxWebpage or payWx call. WeChat login and the scan-login ticket each chain
 * two HTTP requests through ApiService. The ad reporting methods do nothing until prepare has set
 * the matching initialized flag.
 */
package com.melrolor.sdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sydania.ads.gtch.google.com.playmadsdk.SydaNia;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so WeChat responses routed through handleIntent reach onResp; the
 * IUiListener methods on this class are empty, and each QQ call supplies its own anonymous
 * listener instead.
 */
public class SdkManager implements IWXAPIEventHandler, IUiListener {
    /**
     * Created lazily by getInstance and never reset, so every caller shares the same ids, SDK
     * handles, pending listener and ticket cache.
     */
    private static SdkManager instance = null;
    private String wxAppId;
    private String qqAppId;
    private String wxAppSecret;
    /**
     * Only one WeChat request can be pending: loginWx, shareWxWebpage and payWx overwrite this
     * field, and onResp reads it and clears it after most outcomes.
     */
    private LoginListener loginListener;// 微信回调监听
    private Tencent qqApi;
    private IWXAPI wxApi;
    /**
     * The ticket cache is sdkTicket, expiresIn and ticketTime together; getWxTicket reuses
     * sdkTicket until ticketTime plus expiresIn seconds has passed.
     */
    private String sdkTicket;//微信ticket
    /**
     * Held in seconds and multiplied by 1000 before comparing with millisecond times; for example
     * 7200 gives a two-hour window.
     */
    private int expiresIn;//ticket的有效时间
    /**
     * Milliseconds since the epoch, taken just after a new ticket has been stored.
     */
    private long ticketTime;
    /**
     * These two flags are set only by prepare and gate every ad reporting method below, so reports
     * made before prepare are dropped.
     */
    private boolean teaInitialized = false;
    private boolean sydaNiaInitialized = false;

    /**
     * Synchronized so that threads racing on the first call still end up with a single instance.
     */
    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    private SdkManager() {

    }

    private void loadAppSettings(Context context) {
        // Reads the stored settings only while either id is empty; once both are set, later calls
        // skip the preference lookup, and wxAppSecret is never reloaded.
        if (TextUtils.isEmpty(qqAppId) || TextUtils.isEmpty(wxAppId)) {
            JSONObject jsonObject = SdkPreferences.getInstance().getDynamicInitData(context);
            if (jsonObject != null && !jsonObject.isNull("app_setting")) {
                try {
                    // The three fields are assigned one after another, so if a later key is
                    // missing getString throws and the earlier values stay assigned, for example
                    // qqAppId set while wxAppId stays null.
                    qqAppId = jsonObject.getJSONObject("app_setting").getString("qq_appid");
                    wxAppId = jsonObject.getJSONObject("app_setting").getString("wx_appid");
                    wxAppSecret = jsonObject.getJSONObject("app_setting").getString("wx_appsecret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //*******************************************微信登录***************************************************************

    private void initWxApi(Context context) {
        loadAppSettings(context);
        // Builds and registers the API only once; if no WeChat id could be loaded wxApi stays
        // null, which every caller treats as an initialization failure.
        if (wxApi == null && wxAppId != null) {
            wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
            wxApi.registerApp(wxAppId);
        }
        Logger.logDebug("初始化微信SDK=" + wxAppId);
    }

    private IWXAPI getWxApi(Context context) {
        // Lazy accessor for handleIntent; when the API already exists it skips the settings reload
        // that initWxApi would do.
        if (wxApi == null) {
            initWxApi(context);
        }
        return wxApi;
    }

    /**
     * QQ结果回调
     */
    public void onQqActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101为QQ登录的请求码
        if (qqApi != null && requestCode == 11101) {
            // Forwards the QQ activity result to the SDK together with this object, whose own
            // IUiListener methods are empty; results for other request codes, or before any QQ
            // call has created qqApi, are ignored.
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    //****************************************************qq分享开始*********************************************************************

    /**
     * qq是否安装
     *
     * @param context
     * @return
     */
    public boolean isQqInstalled(Context context) {
        // Walks every installed package and stops at the first of the four QQ-family package
        // names; an empty or null list yields false.
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(0);
        if (pakageinfos != null) {
            for (int i = 0; i < pakageinfos.size(); i++) {
                String packName = pakageinfos.get(i).packageName;
                if (packName.equals("com.tencent.mobileqq")
                        || packName.equals("com.tencent.tim")
                        || packName.equals("com.tencent.mobileqqi")
                        || packName.equals("com.tencent.minihd.qq")) {
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }

    /**
     * 调用QQ登录
     *
     * @param listener 回调监听
     */
    public void loginQq(final Activity activity, final LoginListener listener) {
        // Uses the application context so the SDK handle created here does not keep the calling
        // activity alive.
        initQqApi(activity.getApplicationContext());
        if (qqApi == null) {
            listener.onError("QQ的SDK初始化失败");
        } else {
            // Logs out any still-valid session first so every call runs a fresh authorization
            // instead of reusing an old token.
            if (qqApi.isSessionValid()) {
                qqApi.logout(activity.getApplicationContext());
            }
            IUiListener qzoneListener = new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    if (response instanceof JSONObject) {
                        try {
                            // onStart fires only for JSON responses; any other response type goes
                            // straight to the generic error below.
                            listener.onStart();
                            JSONObject jsonObject = (JSONObject) response;
                            if (jsonObject.getInt("ret") == 0) {
                                final String openID = jsonObject.getString("openid");
                                final String accessToken = jsonObject.getString("access_token");
                                final String expires = jsonObject.getString("expires_in");
                                // The openid and token must be stored on qqApi before
                                // fetchQqUserInfo, because that method reads them back through
                                // getQQToken to build the user-info request.
                                qqApi.setOpenId(openID);
                                qqApi.setAccessToken(accessToken, expires);
                                fetchQqUserInfo(activity.getApplicationContext(), listener);
                                return;
                            }
                            if (!jsonObject.isNull("msg")) {
                                listener.onError(jsonObject.getString("msg"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when the response is not JSON, ret is non-zero without a msg, or
                    // parsing throws.
                    listener.onError("未知异常，请重试");
                }

                @Override
                public void onError(UiError uiError) {
                    listener.onError("未知异常，请重试");
                }

                @Override
                public void onCancel() {
                    // A null error message is the cancel signal used across this class, in both
                    // the QQ and WeChat paths.
                    listener.onError(null);
                }
            };
            qqApi.login(activity, "all", qzoneListener, true);
        }
    }

    private void initQqApi(Context context) {
        loadAppSettings(context);
        // Creates the handle once; any exception from createInstance is only printed and leaves
        // qqApi null, which the callers report as an init failure.
        if (qqApi == null && qqAppId != null) {
            try {
                qqApi = Tencent.createInstance(qqAppId, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.logDebug("初始化QQSDK=" + qqAppId);
    }

    private void fetchQqUserInfo(Context context, final LoginListener listener) {
        // Captured once so the success path reports the same openid and token that were used for
        // the request.
        final QQToken token = qqApi.getQQToken();
        IUiListener userInfoListener = new IUiListener() {

            @Override
            public void onComplete(Object response) {
                if (response instanceof JSONObject) {
                    try {
                        JSONObject jsonObject = (JSONObject) response;
                        if (jsonObject.getInt("ret") == 0) {
                            // Adds the openid and access token into the returned profile so the
                            // listener gets identity, credentials and profile in one JSON string.
                            jsonObject.put("openid", token.getOpenId());
                            jsonObject.put("access_token", token.getAccessToken());
                            listener.onSuccess(jsonObject.toString());
                            return;
                        }
                        if (!jsonObject.isNull("msg")) {
                            listener.onError(jsonObject.getString("msg"));
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Covers non-JSON responses, a non-zero ret without msg, and parse failures.
                listener.onError("获取用户信息失败，请重试");
            }

            @Override
            public void onError(UiError uiError) {
                listener.onError(uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                listener.onError(null);
            }
        };
        UserInfo mInfo = new UserInfo(context, token);
        mInfo.getUserInfo(userInfoListener);
    }

    /**
     * 分享网页到qq好友
     *
     * @param activity
     * @param title       分享的标题
     * @param description 分享的描述
     * @param iconUrl     分享的小图
     * @param webUrl      分享的链接地址
     * @param listener    回调监听
     */
    public void shareQqWebpage(Activity activity, String title, String description, String iconUrl, String webUrl, final LoginListener listener) {
        // The listener is optional here, unlike in loginQq, so every callback below checks it for
        // null.
        initQqApi(activity.getApplicationContext());
        if (qqApi == null) {
            if (listener != null)
                listener.onError("QQ的SDK初始化失败");
            return;
        }
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);// 分享的类型，1为图文分享
        params.putString("title", title);// 分享的标题
        params.putString("summary", description);// 分享的消息摘要
        params.putString("imageUrl", iconUrl);// 分享的图片URL
        params.putString("targetUrl", webUrl);// 这条分享消息被好友点击后的跳转URL

        // Results are mapped like the login flow: ret 0 means success, otherwise the server msg, a
        // generic message, the SDK error text, or null on cancel.
        qqApi.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object response) {
                if (listener != null) {
                    if (response instanceof JSONObject) {
                        try {
                            JSONObject jsonObject = (JSONObject) response;
                            if (jsonObject.getInt("ret") == 0) {
                                listener.onSuccess("分享成功");
                                return;
                            }
                            if (!jsonObject.isNull("msg")) {
                                listener.onError(jsonObject.getString("msg"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onError("未知异常,请重试");
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (listener != null) {
                    listener.onError(uiError.errorMessage);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onError(null);
                }
            }
        });
    }

    /**
     * -------------------------------微信登录---------------------------------------------------------------
     */

    /**
     * 处理微信回调
     */
    public boolean handleIntent(Context context, Intent intent) {
        // Goes through getWxApi so a callback that arrives after the process restarted can still
        // rebuild the API from the stored settings.
        IWXAPI api = getWxApi(context);
        if (api == null) {
            return false;
        }
        // The WeChat API decodes the intent and calls onReq or onResp on this object; false means
        // the intent was not handled.
        return api.handleIntent(intent, this);
    }

    /**
     * 微信是否安装
     *
     * @return true - 是
     */
    public boolean isWechatInstalled(Context context) {
        // Calls initWxApi rather than getWxApi, so the settings reload runs on every call while
        // either id is still empty.
        initWxApi(context);
        if (wxApi == null) {
            return false;
        } else {
            return wxApi.isWXAppInstalled();
        }
    }

    /**
     * 调用微信授权登录
     *
     * @param listener 回调监听
     */
    public void loginWx(Context context, final LoginListener listener) {
        // Stored before initialization so that onResp can later deliver the authorization result;
        // a new call replaces any listener still waiting.
        this.loginListener = listener;
        initWxApi(context);
        if (wxApi == null) {
            listener.onError("微信初始化失败，请选择其他方式");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // The request carries the WeChat app id and the userinfo scope; the authorization code
            // comes back later in a SendAuth.Resp handled by onResp.
            req.openId = wxAppId;
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            // A false return means the request never reached WeChat, so no onResp will follow and
            // the error is reported here instead.
            boolean sent = wxApi.sendReq(req);
            if (!sent) {
                if (listener != null)
                    listener.onError("调用微信失败，请检查微信是否正常");
            }
        }
    }

    /**
     * 微信扫码登录授权
     * @param ticket 微信的sdk_ticket
     * @param listener 回调监听
     */
    public void authWxDiffDev(String ticket, OAuthListener listener){
        // Random nonce of the form "str" plus a number from 1000 to 10999, for example "str5234".
        String nonceStr = "str"+String.valueOf((int)(Math.random() * 10000 + 1000));
        // The signature source joins appid, noncestr, sdk_ticket and timestamp in that fixed
        // order, hashes it with CommonUtils.sha1 and passes it to the scan-login auth; wxAppId
        // must already have been loaded, for example by getWxTicket.
        String timestamp = CommonUtils.getTimestamp();
        //根据ticket和其他信息生成签名
        String signSource = "appid="+wxAppId+"&noncestr="+nonceStr+"&sdk_ticket="+ticket+"&timestamp="+timestamp;
        //生成signature
        String signature = CommonUtils.sha1(signSource);
        //开始扫码授权
        DiffDevOAuthFactory.getDiffDevOAuth().auth(wxAppId, "snsapi_userinfo", nonceStr, timestamp, signature, listener);
    }

    /**
     * 停止微信扫码登录授权
     */
    public void stopWxDiffDevAuth(){
        // Stops any running scan authorization and drops all listeners registered on the shared
        // OAuth instance, not only the one passed to authWxDiffDev.
        DiffDevOAuthFactory.getDiffDevOAuth().stopAuth();
        DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners();
    }

    /**
     * 获取微信的ticket
     *
     * @param context  上下文
     * @param listener 回调
     */
    public void getWxTicket(final Context context, final LoginCallback listener) {
        // Needs wxApi only as proof that settings loaded; the ticket itself is fetched over HTTP
        // with the app id and secret.
        initWxApi(context);
        if (wxApi == null) {
            listener.onFailure(0, "微信初始化失败，请选择其他方式");
        } else {
            long currentTime = System.currentTimeMillis();
            // The cache is refreshed when no ticket exists or the window has passed; for example a
            // ticket stored at time T with expiresIn 7200 is reused until T plus 7,200,000 ms.
            if (CommonUtils.isNullOrEmpty(sdkTicket) || currentTime >= ticketTime + expiresIn * 1000) {
                Logger.logDebug("wx_sdk_ticket过期" + currentTime + "|" + ticketTime + "|" + expiresIn);
                // First request exchanges the app id and secret for a client-credential access
                // token; only its success starts the ticket request, so the two calls always run
                // in sequence.
                ApiService.API.requestGet(buildClientTokenUrl(), new JsonResponseCallback() {
                    @Override
                    protected Object parseData(JSONObject jsonObject) {
                        return parseResult(jsonObject);
                    }

                    @Override
                    protected void onSuccess(Object json) {
                        JSONObject jsonObject = (JSONObject) json;
                        // A response without access_token, such as an error object from the
                        // server, ends the flow without a second request.
                        if (jsonObject.isNull("access_token")) {
                            listener.onFailure(0, "微信access_token获取失败");
                        } else {
                            try {
                                // Second request uses the fresh access token to obtain the sdk
                                // ticket itself.
                                ApiService.API.requestGet(buildTicketUrl(jsonObject.getString("access_token")), new JsonResponseCallback() {
                                    @Override
                                    protected Object parseData(JSONObject jsonObject) {
                                        return parseResult(jsonObject);
                                    }

                                    @Override
                                    protected void onSuccess(Object json) {
                                        JSONObject jsonObject = (JSONObject) json;
                                        if (!jsonObject.isNull("ticket")) {
                                            try {
                                                // Falls back to 7200 seconds when the response has
                                                // no expires_in value.
                                                if (!jsonObject.isNull("expires_in")) {
                                                    expiresIn = jsonObject.getInt("expires_in");
                                                } else {
                                                    expiresIn = 7200;
                                                }
                                                sdkTicket = jsonObject.getString("ticket");
                                                // The cache fields are written only after the ticket
                                                // string was read, so a failed parse leaves the
                                                // previous cache untouched.
                                                ticketTime = System.currentTimeMillis();
                                                listener.onSuccess(0, sdkTicket);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                listener.onFailure(0, "微信ticket获取失败");
                                            }
                                        } else {
                                            listener.onFailure(0, "微信ticket获取失败");
                                        }
                                    }

                                    @Override
                                    protected void onResponse(Response response) {
                                        try {
                                            // The OkHttp response body can be read only once, so
                                            // it is read here, parsed into a JSONObject and passed
                                            // to deliverSuccess; an empty body, an IO error or
                                            // invalid JSON all end in deliverError.
                                            String body = response.body().string();
                                            if (Logger.debugEnabled) {
                                                Logger.logDebug(response.request().url().encodedPath() + "请求结果已返回");
                                            }
                                            if (!TextUtils.isEmpty(body)) {
                                                try {
                                                    deliverSuccess(new JSONObject(body));
                                                    return;
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        deliverError("服务器返回数据异常，请重试");
                                    }

                                    // Returns null, and parseData returns the same value; the
                                    // decoded JSON travels through onResponse and deliverSuccess
                                    // instead.
                                    protected JSONObject parseResult(JSONObject jsonObject) {
                                        return null;
                                    }

                                    @Override
                                    protected void onJsonResult(JSONObject jsonObject) {
                                    }

                                    @Override
                                    protected void onError(String errorMessage) {
                                        // Every outcome of getWxTicket reports code 0; callers
                                        // tell success from failure only by which callback fires.
                                        listener.onFailure(0, errorMessage);
                                    }

                                    @Override
                                    protected void onFinish() {
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onFailure(0, "微信access_token获取失败");
                            }
                        }
                    }

                    @Override
                    protected void onResponse(Response response) {
                        try {
                            String body = response.body().string();
                            if (Logger.debugEnabled) {
                                Logger.logDebug(response.request().url().encodedPath() + "请求结果已返回");
                            }
                            if (!TextUtils.isEmpty(body)) {
                                try {
                                    deliverSuccess(new JSONObject(body));
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        deliverError("服务器返回数据异常，请重试");
                    }

                    protected JSONObject parseResult(JSONObject jsonObject) {
                        return null;
                    }

                    @Override
                    protected void onJsonResult(JSONObject jsonObject) {
                    }

                    @Override
                    protected void onError(String errorMessage) {
                        listener.onFailure(0, errorMessage);
                    }

                    @Override
                    protected void onFinish() {
                    }
                });
            } else {
                // Cache hit: the stored ticket is returned synchronously without any network call.
                Logger.logDebug("wx_sdk_ticket没有过期");
                listener.onSuccess(0, sdkTicket);
            }
        }
    }

    private static String buildUrl(String url, Map<String, String> params) {
        // Builds "url?k1=v1&k2=v2&" and drops the last character; for example {appid=a} gives
        // "url?appid=a", and an empty map drops the "?" and returns the bare url.
        StringBuffer parambuffer = new StringBuffer();
        parambuffer.append(url).append("?");
        // HashMap iteration order decides the parameter order, so it can differ from the order of
        // the put calls.
        for (String key : params.keySet()) {
            parambuffer.append(key).append("=").append(params.get(key)).append("&");
        }
        return parambuffer.toString().substring(0, parambuffer.toString().length() - 1);
    }

    public String buildAccessTokenUrl(String code) {
        Map<String, String> params = new HashMap<>();
        // Exchanges the authorization code from a SendAuth.Resp for a user access token; the app
        // id and secret come from the loaded settings.
        params.put("appid", wxAppId);
        params.put("secret", wxAppSecret);
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        return buildUrl("https://api.weixin.qq.com/sns/oauth2/access_token", params);
    }

    public String buildUserInfoUrl(JSONObject jsonObject) {
        String userInfoUrl = null;
        try {
            // Returns null when the token response is missing, carries an errcode, or lacks openid
            // or access_token; fetchWxUserInfo treats null or empty as a failure.
            if (jsonObject != null && jsonObject.isNull("errcode")) {
                Map<String, String> params = new HashMap<>();
                params.put("openid", jsonObject.getString("openid"));
                params.put("access_token", jsonObject.getString("access_token"));
                params.put("lang", "zh-CN");
                userInfoUrl = buildUrl("https://api.weixin.qq.com/sns/userinfo", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfoUrl;
    }

    public String buildClientTokenUrl() {
        // Client-credential grant used by getWxTicket; it needs only the app id and secret, with
        // no user code.
        Map<String, String> params = new HashMap<>();
        params.put("appid", wxAppId);
        params.put("secret", wxAppSecret);
        params.put("grant_type", "client_credential");
        return buildUrl("https://api.weixin.qq.com/cgi-bin/token", params);
    }

    public String buildTicketUrl(String access_token) {
        Map<String, String> params = new HashMap<>();
        // Passes the client access token from the first request of getWxTicket to the ticket
        // endpoint.
        params.put("type", "2");
        params.put("access_token", access_token);
        return buildUrl("https://api.weixin.qq.com/cgi-bin/ticket/getticket", params);
    }

    /**
     * 分享内容到微信好友
     *
     * @param webUrl      分享的网页链接
     * @param title       分享的标题
     * @param description 分享的描述
     * @param thumbData   分享的小图
     * @param listener    回调监听
     */
    public void shareWxWebpage(Context context, String webUrl, String title, String description, byte[] thumbData, final LoginListener listener) {
        // Registers the listener for onResp, where a SendMessageToWX.Resp with ERR_OK is reported
        // as a share success.
        this.loginListener = listener;
        initWxApi(context);
        if (wxApi == null) {
            if (listener != null) {
                listener.onError("微信初始化失败，请检查微信是否正常");
            }
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;// 标题
        msg.description = description;// 描述
        msg.thumbData = thumbData;// 缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp gives each request its own transaction string.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = 0; // 0为好友
        // True only means WeChat accepted the request; the share result arrives later through
        // handleIntent and onResp.
        boolean sent = wxApi.sendReq(req);
        if (!sent) {
            if (listener != null)
                listener.onError("调用微信失败");
        }
    }


    /**
     * 微信支付
     *
     * @param jsonObject 请求参数 [服务器生成的支付参数]
     * @param listener   请求监听
     */
    public void payWx(Context context, JSONObject jsonObject, LoginListener listener) {
        // A null parameter object is reported before the listener is stored or the API is
        // initialized.
        if (jsonObject == null) {
            listener.onError("支付参数异常");
        } else {
            Logger.logDebug("调用微信支付" + jsonObject.toString());
            this.loginListener = listener;
            initWxApi(context);
            if (wxApi == null) {
                listener.onError("微信初始化失败，请检查微信是否正常");
            } else {
                try {
                    PayReq payReq = new PayReq();
                    // All seven fields are required; if any key is missing getString throws and
                    // the catch reports a parameter error without sending anything.
                    payReq.appId = jsonObject.getString("appid");
                    payReq.partnerId = jsonObject.getString("partnerid");
                    payReq.prepayId = jsonObject.getString("prepayid");
                    payReq.nonceStr = jsonObject.getString("noncestr");
                    payReq.timeStamp = jsonObject.getString("timestamp");
                    payReq.packageValue = jsonObject.getString("package");
                    payReq.sign = jsonObject.getString("sign");
                    // Once sent, the payment result comes back through onResp, where the
                    // COMMAND_PAY_BY_WX branch handles it.
                    boolean sent = wxApi.sendReq(payReq);
                    if (!sent) {
                        if (listener != null)
                            listener.onError("调用微信失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("微信支付参数有误");
                }
            }
        }
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses with no stored listener, such as one arriving after the listener was already
        // cleared, are ignored entirely.
        if (loginListener != null) {
            // onStart fires for every response before its outcome is known, including payment and
            // share results.
            loginListener.onStart();
            // Payment responses are recognized by type and handled before the generic error-code
            // switch, so they always get the payment messages.
            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {// 微信支付返回的数据
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    loginListener.onSuccess("支付成功");
                } else if (resp.errCode == -1) {
                    loginListener.onError("配置错误");
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    loginListener.onError("已取消支付");
                } else {
                    loginListener.onError("未知异常");
                }
                // Clearing the listener makes sure a later response cannot resolve this payment a
                // second time.
                loginListener = null;
                return;
            }
            // Non-payment responses are resolved by error code first and by response class only in
            // the ERR_OK case.
            switch (resp.errCode) {

                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    loginListener.onError("不支持的错误");
                    loginListener = null;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    loginListener.onError("已拒绝");
                    loginListener = null;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    loginListener.onError(null);
                    loginListener = null;
                    break;

                case BaseResp.ErrCode.ERR_OK:
                    // Only a successful authorization goes on to the network user-info fetch;
                    // share and other successful responses finish here.
                    if (resp instanceof SendAuth.Resp) {
                        switch (resp.errCode) {
                            case BaseResp.ErrCode.ERR_AUTH_DENIED:// 用户拒绝授权
                                loginListener.onError("用户拒绝授权");
                                loginListener = null;
                                return;
                            case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消
                                loginListener.onError("已取消授权");
                                loginListener = null;
                                return;
                            case BaseResp.ErrCode.ERR_OK:
                                // The authorization code starts fetchWxUserInfo, which reports to
                                // the same listener later; the loginListener field is not cleared
                                // on this path.
                                fetchWxUserInfo(((SendAuth.Resp) resp).code, loginListener);
                                break;
                            default:
                                loginListener.onError(null);
                                loginListener = null;
                                break;
                        }
                    } else if (resp instanceof SendMessageToWX.Resp) {
                        loginListener.onSuccess("微信分享成功");
                        loginListener = null;
                    } else {
                        loginListener.onSuccess("成功");
                        loginListener = null;
                    }
                    break;
                default:
                    loginListener.onError(null);
                    loginListener = null;
                    break;
            }
        }

    }

    /**
     * The IUiListener methods on this class intentionally do nothing; QQ results are handled by
     * the anonymous listeners built in each QQ method.
     */
    @Override
    public void onComplete(Object object) {

    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }

    /**
     * Two-step fetch: the code is exchanged for an access token, then that token's openid and
     * access_token build the user-info request whose JSON is passed to the listener as a string.
     */
    public void fetchWxUserInfo(String code, final LoginListener listener) {
        ApiService.API.requestGet(buildAccessTokenUrl(code), new JsonResponseCallback() {
            @Override
            protected Object parseData(JSONObject jsonObject) {
                return parseResult(jsonObject);
            }

            @Override
            protected void onSuccess(Object json) {
                JSONObject jsonObject = (JSONObject) json;
                // A token response carrying errcode or missing fields yields a null URL, which
                // stops the flow with an error instead of making the second request.
                String userInfoUrl = buildUserInfoUrl(jsonObject);
                if (TextUtils.isEmpty(userInfoUrl)) {
                    listener.onError("获取微信用户信息失败，请重试");
                } else {
                    ApiService.API.requestGet(userInfoUrl, new JsonResponseCallback() {
                        @Override
                        protected Object parseData(JSONObject jsonObject) {
                            return parseResult(jsonObject);
                        }

                        @Override
                        protected void onSuccess(Object json) {
                            JSONObject userInfo = (JSONObject) json;
                            // The raw user-info JSON is passed on unchanged, with no check for an
                            // errcode in it.
                            listener.onSuccess(userInfo.toString());
                        }

                        @Override
                        protected void onResponse(Response response) {
                            try {
                                String body = response.body().string();
                                if (!TextUtils.isEmpty(body)) {
                                    try {
                                        deliverSuccess(new JSONObject(body));
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            deliverError("服务器返回数据异常，请重试");
                        }

                        protected JSONObject parseResult(JSONObject jsonObject) {
                            return null;
                        }

                        @Override
                        protected void onJsonResult(JSONObject jsonObject) {
                        }

                        @Override
                        protected void onError(String errorMessage) {
                            listener.onError(errorMessage);
                        }

                        @Override
                        protected void onFinish() {
                        }
                    });
                }
            }

            @Override
            protected void onResponse(Response response) {
                // Same body handling as in getWxTicket, minus the debug log: one read of the body,
                // JSON parse, then deliverSuccess or a generic deliverError.
                try {
                    String body = response.body().string();
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            deliverSuccess(new JSONObject(body));
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                deliverError("服务器返回数据异常，请重试");
            }

            protected JSONObject parseResult(JSONObject jsonObject) {
                return null;
            }

            @Override
            protected void onJsonResult(JSONObject jsonObject) {
            }

            @Override
            protected void onError(String errorMessage) {
                listener.onError(errorMessage);
            }

            @Override
            protected void onFinish() {
            }
        });
    }

    //**************************************************广告上报******************************************
    /**
     * 用户登录或注册
     *
     * @param activity
     * @param loginType  登录方式
     * @param isRegister true为注册，false为登录
     */
    public void reportLoginResult(Activity activity, String loginType, boolean isRegister) {
        // Registration reports both the register event and the sign-up event, while a plain login
        // reports only the sign-in event; each call is dropped unless prepare initialized its SDK.
        if (isRegister) {
            Logger.logDebug("注册成功====******************" + loginType);
            reportRegisterEvent(activity, loginType, true);
            reportAdSignup(activity);
        } else {
            Logger.logDebug("登录成功====*******************" + loginType);
            reportAdSignin();
        }
    }

    /**
     * 支付结果上报
     *
     * @param activity
     * @param payType
     * @param isSuccess
     * @param amount
     * @param transactionId
     */
    public void reportPayResult(Activity activity, String payType, boolean isSuccess, int amount, String transactionId) {
        // Purchases reported through this method always use sales type 1.
        reportPurchaseEvent(activity, 1, payType, isSuccess, amount, transactionId);
    }

    /**
     * 广告上报页面失去焦点调用
     *
     * @param activity
     */
    public void onPause(Activity activity) {
        // Lifecycle forwarding runs only after prepare initialized TeaAgent and only for a
        // non-null activity.
        if (teaInitialized && activity != null) {
            TeaAgent.onPause(activity);
            Logger.logDebug("头条sdk调用了onPause***************");
        }
    }

    /**
     * 广告上报页面得到焦点调用
     *
     * @param activity
     */
    public void onResume(Activity activity) {
        if (teaInitialized && activity != null) {
            TeaAgent.onResume(activity);
            Logger.logDebug("头条sdk调用了onResume***************");
        }
    }


    /**
     * 内购结果
     *
     * @param activity
     * @param salesType
     * @param payType       支付类型
     * @param isSuccess     是否成功
     * @param price         支付价格
     * @param transactionId 订单信息，包含order_id的JSON
     */
    public void reportPurchaseEvent(Activity activity, int salesType, String payType, boolean isSuccess, int price, String transactionId) {
        // The purchase event is sent whether or not the payment succeeded; the server conversion
        // report below runs only for successful payments with a non-null activity.
        if (teaInitialized) {
            EventUtils.setPurchase(null, null, null, salesType, payType, null, isSuccess, price);
            Logger.logDebug("调用了头条支付事件setPurchase******" + isSuccess + payType + price + transactionId);
            if (activity != null && isSuccess) {
                try {
                    // transactionId must be a JSON string with an order_id field; if parsing or
                    // the lookup fails, the local event has already been sent and only the server
                    // conversion report is skipped.
                    JSONObject jsonObject = new JSONObject(transactionId);
                    ApiService.API.reportConvert(activity.getApplicationContext(), "toutiao", 2, jsonObject.getString("order_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logDebug("上报头条支付事件失败******" + isSuccess + payType + price + transactionId);
                }
            }
        }
    }

    /**
     * 用户注册结果
     *
     * @param activity
     * @param registerType 注册类型
     * @param isSuccess    是否成功
     */
    public void reportRegisterEvent(Activity activity, String registerType, boolean isSuccess) {
        // The register event is sent regardless of the activity; the server conversion report
        // needs a non-null activity for its context.
        if (teaInitialized) {
            EventUtils.setRegister(registerType, isSuccess);
            Logger.logDebug("调用了头条注册事件setRegister******" + registerType);
            if (activity != null)
                ApiService.API.reportConvert(activity.getApplicationContext(), "toutiao", 1, null);
        }
    }

    public void reportAdSignup(Activity activity) {
        // Sends the sign-up event and, given an activity, a matching server conversion report
        // under the "adword" tag with type 1.
        if (sydaNiaInitialized) {
            SydaNia.getInstance().sendSignupEvent();
            Logger.logDebug("调用了国内谷歌注册事件******");
            if (activity != null)
                ApiService.API.reportConvert(activity.getApplicationContext(), "adword", 1, null);
        }
    }

    public void reportAdSignin() {
        // Sign-in sends only the SDK event; unlike sign-up there is no server conversion report.
        if (sydaNiaInitialized) {
            SydaNia.getInstance().sendSigninEvent();
            Logger.logDebug("调用了国内谷歌登录事件******");
        }
    }

    /**
     * 初始化广告跟踪sdk
     *
     * @param context
     */
    public void prepare(Context context) {
        // The stored settings array picks at most one tracker per call: element 0 names it, and
        // for "toutiao" elements 1 and 2 hold the numeric aid and the app name.
        String[] adSdkSettings = SdkPreferences.getInstance().getAdSdkSettings(context);
        if (adSdkSettings != null) {
            // The toutiao branch needs at least three elements; with fewer it does not match and
            // falls through to the "adword" check, which fails too, leaving both flags false.
            if (adSdkSettings[0].equals("toutiao") && adSdkSettings.length > 2) {// 头条广告跟踪
                try {
                    // A non-numeric aid throws before init, so teaInitialized stays false and
                    // later toutiao reports are skipped.
                    int aid = Integer.parseInt(adSdkSettings[1]);
                    TeaConfigBuilder builder = TeaConfigBuilder.create(context)
                            .setAppName(adSdkSettings[2])
                            .setChannel(SdkPreferences.getInstance().getString(context, "channel_id"))
                            .setAid(aid);
                    TeaAgent.init(builder.createTeaConfig());
                    teaInitialized = true;
                    Logger.logDebug("使用了头条广告统计*************" + adSdkSettings[0] + "=" + adSdkSettings[1] + "=" + adSdkSettings[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if (adSdkSettings[0].equals("adword")) {//谷歌广告
                // The "adword" branch initializes SydaNia and sends its open event right away,
                // then enables sign-up and sign-in reporting.
                SydaNia.getInstance().init(context).sendOpenEvent();
                sydaNiaInitialized = true;
                Logger.logDebug("使用了国内谷歌统计SDK************" + adSdkSettings[0]);
            }
        }
    }

}
