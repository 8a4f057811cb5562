/*
 * Builds and sends every HTTP request the SDK makes, using one shared OkHttp client with 30-second
 * timeouts. Most methods start from buildBaseParams, which parses a device-params string cached
 * for the whole process and adds the current game_id, channel_id, gzyx_sign and a fresh timestamp.
 * They then add call-specific fields and a sign, drop gzyx_sign so it is not sent, and POST the
 * JSON to a path that buildUrl maps onto a host. Some methods return cached data at once and
 * refresh it from the network, and several account methods first run loadUserInfo to get a
 * user_key. Request outcomes reach the caller only through JsonResponseCallback or LoginCallback.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.text.TextUtils;

import com.melrolor.sdk.api.bean.AccountInfo;
import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-constant enum used as a process-wide singleton, so the HTTP client and its dispatcher are
 * created once and shared by all callers.
 */
public enum ApiService
{
	/**
	 * The only instance; every request in the SDK goes through API and its one httpClient.
	 */
	API;

	/**
	 * Static and set only once, on the first buildBaseParams call that finds it null, so device
	 * params are computed once per process and later changes to device data are not picked up
	 * until restart.
	 */
	private static String cachedBaseParams;
	/**
	 * Content type of every JSON POST body built here.
	 */
	private static final MediaType jsonMediaType = MediaType
			.parse("application/json; charset=utf-8");
	/**
	 * Used only by uploadImage, as the content type of the file part.
	 */
	private final MediaType textMediaType = MediaType
			.parse("text/plain; charset=utf-8");
	/**
	 * Shared by every call, so cancelAll stops requests started by any caller, not only the
	 * current screen's.
	 */
	private final OkHttpClient httpClient;
	/**
	 * Runs once when API is first touched; Logger.debugEnabled is read only here, so switching
	 * debug logging on later does not add the body logger.
	 */
	private ApiService()
	{
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// BODY level logs full request and response bodies, including the sign fields, whenever
		// the interceptor is added.
		logging.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient.Builder clientBuilder = createClientBuilder();

		// Read, write and connect each allow 30 000 ms, which is also how long the blocking
		// uploadImage and executeGet can hold their thread per stage.
		clientBuilder.readTimeout(30000L, TimeUnit.MILLISECONDS);
		clientBuilder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
		clientBuilder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
		// The interceptor is created either way but attached only when debug logging is on.
		if (Logger.debugEnabled)
		{
			clientBuilder.addInterceptor(logging);
		}

		httpClient = clientBuilder.build();
	}

	private OkHttpClient.Builder createClientBuilder()
	{
		return new OkHttpClient.Builder();
	}

    /**
     * Maps a path whose first segment picks a host: the prefix is stripped and the rest appended.
     * For example "/login/Sms/smsSend" becomes the login host plus "/Sms/smsSend"; any other path,
     * such as "/upload", is appended whole to the app host. url must not be null.
     */
    public String buildUrl(String url)
    {
        // Plain prefix tests checked in this order, so a path such as "/adx/y" also matches "/ad";
        // "/app" never reaches the "/ad" test because it does not start with "/ad".
        if (url.startsWith("/app")) {

            return "https://app.gamesdk.example" + url.substring("/app".length(), url.length());

        } else if (url.startsWith("/login")) {

            return "https://login.gamesdk.example" + url.substring("/login".length(), url.length());

        } else if (url.startsWith("/pay")) {

            return "https://pay.gamesdk.example" + url.substring("/pay".length(), url.length());

        } else if (url.startsWith("/h5api")) {

            return "https://h5api.gamesdk.example" + url.substring("/h5api".length(), url.length());

        } else if (url.startsWith("/ad")) {

            return "https://ad.gamesdk.example" + url.substring("/ad".length(), url.length());

        } else {

            // Fallback keeps the full path, unlike the branches above, which drop their prefix.
            return "https://app.gamesdk.example" + url;
        }
    }

    /**
     * Returns a new JSONObject on each call, so callers can add and remove keys freely without
     * touching the cached string. Returns null when the cached text cannot be parsed or a put
     * fails, and almost every caller stops without sending in that case.
     */
    public JSONObject buildBaseParams(Context context)
    {
        // Lazy, unsynchronised init; two threads arriving together may each build the string, and
        // the last write wins.
        if (cachedBaseParams == null) {
            SdkPreferences prefs = SdkPreferences.getInstance();
            cachedBaseParams = prefs.buildDeviceParams(context);
        }
        JSONObject params = null;
        try
        {
            // Parsing the cached string gives a fresh copy; game_id, channel_id and gzyx_sign are
            // read from preferences on every call, so they reflect the latest stored values even
            // though the device part is frozen.
            params = new JSONObject(cachedBaseParams);
            params.put("game_id", SdkPreferences.getInstance().getString(
                    context, "game_id"));
            params.put("channel_id", SdkPreferences.getInstance().getString(
                    context, "channel_id"));
            params.put("gzyx_sign", SdkPreferences.getInstance().getString(
                    context, "gzyx_sign"));
            // A new timestamp per call; several methods fold it into their sign, so sign and
            // timestamp must come from the same params object.
            params.put("timestamp", CommonUtils.getTimestamp());
        }
        catch (JSONException e)
        {
            // Discards any partly built object so callers see only null or a complete set.
            e.printStackTrace();
            params = null;
        }
        return params;
    }

    /**
     * Reports the first install once: the flag is set to "0" before the request goes out, so the
     * request is made at most once no matter whether it then succeeds or fails.
     */
    public void reportUserInstall(Context context, JsonResponseCallback callback) {

        String userInstall =  SdkPreferences.getInstance().getString(context, "userInstall");

        // "0" means an earlier call already ran; any other value, including a missing one, lets
        // the report go ahead.
        if ("0".equals(userInstall)) {

            Logger.logDebug("/app/InstallData/userInstall请求已调用过-----");
            return;
        }

        // Written before buildBaseParams, so even when params turn out null and nothing is sent,
        // no later call will try again.
        SdkPreferences.getInstance().saveString(context, "userInstall", "0");

        JSONObject params = buildBaseParams(context);
        if (params == null) return;
        try {
            String ip = DeviceInfo.getIpAddress();
            // Sign is the MD5 of game_id, channel_id, device_id and gzyx_sign joined with no
            // separator; device_id must already be in the cached device params, otherwise
            // getString throws and the request goes out without ip and sign.
            String sign = CommonUtils.md5(params.getString("game_id") + params.getString("channel_id") + params.getString("device_id") + params.getString("gzyx_sign"));

            params.put("ip", ip);
            params.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Removed after signing because the sign needs it; the value itself is never part of the
        // request body.
        params.remove("gzyx_sign");
        Logger.logDebug("/app/InstallData/userInstall请求==" + params.toString());
        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
        Request request = new Request.Builder()
                .url(buildUrl("/app/InstallData/userInstall"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

	/**
	 * Asks for the newest version with a fresh JSON object rather than buildBaseParams, so the
	 * cached device params and gzyx_sign are not included and no sign is sent.
	 */
	public void checkLatestVersion(Context context,
			JsonResponseCallback callback)
	{
		try
		{
			JSONObject params = new JSONObject();
			params.put("game_id", SdkPreferences.getInstance().getString(
					context, "game_id"));
			params.put("channel_id", SdkPreferences.getInstance().getString(
					context, "channel_id"));
			params.put("timestamp", CommonUtils.getTimestamp());
			params.put("os_version", DeviceInfo.getOsVersion());
			params.put("device_model", DeviceInfo.getModel());
			params.put("device_type", "android");
			params.put("app_bundle_identifier",
					context.getPackageName());
			params
					.put("sdk_version", "2.02");
			params.put("sdk_type", "android_sy");
			params.put("app_version",
					DeviceInfo.getAppVersionName(context));
            Logger.logDebug("/app/Version/lastest请求==" + params.toString());
			RequestBody body = RequestBody.create(jsonMediaType, params.toString());
			Request request = new Request.Builder().url(
					buildUrl("/app/Version/lastest")).post(body)
					.build();
			httpClient.newCall(request).enqueue(callback);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cache-then-network: stored init data is handed to the callback at once with code 0, and with
	 * isRefresh false no request is made. With no cache, or isRefresh true, the same device fields
	 * as checkLatestVersion are posted and the reply is stored.
	 */
	public void fetchDynamicInit(final Context context,boolean isRefresh,final LoginCallback loginCallback)
	{
		SdkPreferences prefrences = SdkPreferences.getInstance();
		final JSONObject cachedInfo = prefrences.getDynamicInitData(context);
		// With a cache present the caller has already been answered, so the network branch below
		// stays silent on failure and on success.
		if (cachedInfo != null)
		{
			loginCallback.onSuccess(0, cachedInfo.toString());
			// isRefresh only matters when a cache exists; without one the request is always sent.
			if (!isRefresh){
				return;
			}
		}
		// Built by hand rather than through buildBaseParams, so this request works even before any
		// base params can be formed.
		JSONObject params = new JSONObject();
		try
		{
			params.put("game_id", SdkPreferences.getInstance().getString(
					context, "game_id"));
			params.put("channel_id", SdkPreferences.getInstance().getString(
					context, "channel_id"));
			params.put("timestamp", CommonUtils.getTimestamp());
			params.put("os_version", DeviceInfo.getOsVersion());
			params.put("device_model", DeviceInfo.getModel());
			params.put("device_type", "android");
			params.put("app_bundle_identifier",
					context.getPackageName());
			params.put("sdk_version", "2.02");
			params.put("sdk_type", "android_sy");
			params.put("app_version",
					DeviceInfo.getAppVersionName(context));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
        Logger.logDebug("/app/AppInit/dynamicInitData请求==" + params.toString());
		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(
				buildUrl("/app/AppInit/dynamicInitData")).post(body)
				.build();
		// Inline callback; parseData passes the raw JSON through unchanged so onSuccess receives
		// the whole response object.
		httpClient.newCall(request).enqueue(new JsonResponseCallback()
		{

			@Override
			protected void onFinish()
			{
			}

			@Override
			protected void onSuccess(Object data)
			{
				handleResult((JSONObject) data);
			}

			@Override
			protected Object parseData(JSONObject in)
			{
				return wrapResult(in);
			}

			protected JSONObject wrapResult(JSONObject result)
			{
				return result;
			}

			protected void handleResult(JSONObject data)
			{
				try
				{
					// getJSONObject throws when "data" is missing or not an object, which lands in
					// the catch below and reports failure.
					data = data.getJSONObject("data");
	                // Requires data.app_setting to be a non-null object before anything is stored,
	                // so a reply without it never replaces the cache.
	                if (data == null || data.isNull("app_setting") || data.getJSONObject("app_setting") == null) {
	                	loginCallback.onFailure(-1,"数据异常");
                		return;
	                }
	                SdkPreferences prefrences = SdkPreferences.getInstance();
	                prefrences.setDynamicInitData(context, data.toString());
                    // Code -1 marks a result that came from the network; a caller with a cache was
                    // already given code 0 and is not called a second time.
                    if (cachedInfo == null){
                    	loginCallback.onSuccess(-1,data.toString());
                    }
				}
				catch (JSONException e)
				{
					e.printStackTrace();
			        loginCallback.onFailure(-1,"数据异常");
				}
			}

			@Override
			protected void onJsonResult(JSONObject result)
			{
				try
				{
					// Server-side refusals reach the caller only when there was no cache to fall
					// back on; the reply's msg field is passed on as the message.
					if (cachedInfo == null)
					{
						loginCallback.onFailure(-1,
								result.getString("msg"));	
				    }
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
			}

			@Override
			protected void onError(String errMsg)
			{
				// Transport errors follow the same rule: silent when a cached answer was already
				// delivered.
				if (cachedInfo == null)
				{
					loginCallback.onFailure(-1, errMsg);
		        }
			}

		});
	}

    /**
     * Fire-and-forget click report; the response handlers below are all empty, so the caller never
     * learns the result.
     */
    public void reportAdClick(Context context, String controlCode, String userId) {

        // Once the register flag has been set, no further clicks are reported.
        if (SdkPreferences.getInstance().getBoolean(context, "gzyx_sdk_isRegister")) { return;}
        JSONObject params = buildBaseParams(context);
        if (params == null) return;
        try {
            params.put("control_code",controlCode);
            params.put("click_num",1);
            params.put("click_time",CommonUtils.getCurrentDateTime());
            // user_id is chosen in three steps: the caller's userId when non-empty; for one of the
            // seven login, register or password-reset buttons, the stored user id or "-1"; for any
            // other control, "0". For example "login_btn_wx" with a stored user "123" gives
            // user_id "123".
            if (!TextUtils.isEmpty(userId)) {
                params.put("user_id",userId);
            } else if ("reg_btn_confirm_reg".equals(controlCode)||"reg_btn_wx".equals(controlCode)||"reg_btn_qq".equals(controlCode)
                    ||"login_btn_login".equals(controlCode)||"login_btn_wx".equals(controlCode)||"login_btn_qq".equals(controlCode)
                    ||"forget_btn_confirm_modify".equals(controlCode)
                    ) {

                // Only these account buttons look at the stored user, because a user is expected
                // to exist right after such an action.
                Users user = SdkPreferences.getInstance().getUser(context);
                if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                    params.put("user_id", user.getUserId());
                    // Setting the flag here makes the early return above skip every later report,
                    // including clicks on other controls.
                    SdkPreferences.getInstance().saveBoolean(context, "gzyx_sdk_isRegister", true);
                } else {
                    params.put("user_id","-1");
                }
            } else {
                // "0" marks a click not tied to any user.
                params.put("user_id","0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.remove("gzyx_sign");
        Logger.logDebug("/ad/appClick/click请求==" + params.toString());
        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
        Request request = new Request.Builder()
                .url(buildUrl("/ad/appClick/click"))
                .post(body)
                .build();
        // Enqueued even though nothing is done with the reply; the empty onSuccess chain only
        // unwraps and discards it.
        httpClient.newCall(request).enqueue(new JsonResponseCallback() {
            @Override
            protected void onFinish() {

            }

            @Override
            protected void onSuccess(Object data) {
                handleResult((JSONObject) data);
            }

            @Override
            protected Object parseData(JSONObject data) {
                return wrapResult(data);
            }

            protected JSONObject wrapResult(JSONObject result) {
                return result;
            }

            protected void handleResult(JSONObject data) {
            }

            @Override
            protected void onJsonResult(JSONObject object) {

            }

            @Override
            protected void onError(String errMsg) {

            }
        });

    }

    /**
     * Reports a conversion event for the stored user and, like reportAdClick, ignores the reply.
     */
    public void reportConvert(Context context, String source, int type, String identify) {

        JSONObject params = buildBaseParams(context);
        if (params == null) return;
        try {
            Users user = SdkPreferences.getInstance().getUser(context);
            // Returning inside try stops the method, so no request is made without a stored user.
            if (user == null) return;
            params.put("user_id",user.getUserId());
            // type 1 ignores the identify argument and uses the user's registration id instead;
            // any other type sends the argument as given.
            if (type == 1) {
                params.put("identify", user.getRegId());
            } else {
                params.put("identify", identify);
            }
            params.put("convert_type", type);
            params.put("source",source);
            // Fixed value 2 for every report sent from here.
            params.put("notify_status",2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.remove("gzyx_sign");
        Logger.logDebug("/ad/promotion/convert_log请求==" + params.toString());
        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
        Request request = new Request.Builder()
                .url(buildUrl("/ad/promotion/convert_log"))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new JsonResponseCallback() {
            @Override
            protected void onFinish() {

            }

            @Override
            protected void onSuccess(Object data) {
                handleResult((JSONObject) data);
            }

            @Override
            protected Object parseData(JSONObject data) {
                return wrapResult(data);
            }

            protected JSONObject wrapResult(JSONObject result) {
                return result;
            }

            protected void handleResult(JSONObject data) {
            }

            @Override
            protected void onJsonResult(JSONObject object) {

            }

            @Override
            protected void onError(String errMsg) {

            }
        });
    }

	/**
	 * Third-party login: the user's profile fields from UserLogin are added to the base params and
	 * signed. The caller's callback gets the raw response.
	 */
	public void loginByAuth(Context context, UserLogin userLogin,
			JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.put("openid", userLogin.getOpenid());
			params.put("unionid", userLogin.getUnionid());
            params.put("access_token", userLogin.getAccessToken());
            params.put("nickname", userLogin.getNickname());
            params.put("sex", userLogin.getSex());
            params.put("country", userLogin.getCountry());
            params.put("province", userLogin.getProvince());
            params.put("headimgurl", userLogin.getHeadimgurl());
            params.put("source", userLogin.getSource());

            // Sign is the MD5 of openid, game_id, channel_id, source and gzyx_sign with no
            // separators; a null openid or source is joined as the text "null", which the server
            // must match.
            String sign = CommonUtils.md5(userLogin.getOpenid() + params.getString("game_id") + params.getString("channel_id") +
                    userLogin.getSource() + params.getString("gzyx_sign"));

            params.put("sign", sign);

		}
        catch (JSONException e)
		{
			e.printStackTrace();
		}
        // Removed outside the try so it is never sent, even if signing failed.
        params.remove("gzyx_sign");
        Logger.logDebug("/login/AuthLogin/login请求==" + params.toString());

		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(
				buildUrl("/login/AuthLogin/login")).post(body).build();
		httpClient.newCall(request).enqueue(callback);
	}

	/**
	 * Account login or registration with user name, password and verify code, signed with the same
	 * layout as loginByAuth but with the user name in place of openid.
	 */
	public void loginByAccount(Context context, UserLogin userLogin,
			JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.put("user_name", userLogin.getUserName());
			params.put("user_password", userLogin.getUserPassword());
            params.put("verify_code", userLogin.getVerifyCode());
            String source = userLogin.getSource();
            // is_login "1" blanks source; getIsLogin must not be null, since equals is called on
            // it.
            if (userLogin.getIsLogin().equals("1")) {
                source = null;
            }
            params.put("source",source);
            params.put("is_login", userLogin.getIsLogin());
            params.put("ad_url_id", SdkPreferences.getInstance().getString(context, "ad_url_id"));

            // When source was blanked, putting null removed the key from params, yet the sign text
            // still contains the literal "null", for example name + game + channel + "null" + key.
            String sign = CommonUtils.md5(userLogin.getUserName() + params.getString("game_id") + params.getString("channel_id") +
                    source + params.getString("gzyx_sign"));

            params.put("sign", sign);

        }
        catch (JSONException e)
		{
			e.printStackTrace();
		}
        params.remove("gzyx_sign");
        Logger.logDebug("/login/AccountLogin/login请求==" + params.toString());
		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(
				buildUrl("/login/AccountLogin/login")).post(body)
				.build();
		httpClient.newCall(request).enqueue(callback);
	}
	
	/**
	 * Sends an SMS code request; the caller's timeStamp replaces the one from buildBaseParams, so
	 * the server sees the same value that went into the sign.
	 */
	public void sendSms(Context context,String userName,String timeStamp,JsonResponseCallback callback){
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.put("user_name", userName);
			params.put("timestamp", timeStamp);
            // Sign covers userName, timeStamp, game_id and gzyx_sign in that order, without
            // channel_id.
            String sign = CommonUtils.md5(userName + timeStamp + params.getString("game_id") +
                    params.getString("gzyx_sign"));
            params.put("sign", sign);
        }
        catch (JSONException e)
		{
			e.printStackTrace();
		}
        params.remove("gzyx_sign");
        Logger.logDebug("/login/Sms/smsSend请求==" + params.toString());
        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(
				buildUrl("/login/Sms/smsSend")).post(body)
				.build();
		httpClient.newCall(request).enqueue(callback);
	}

    /**
     * Resets a password using a verify code; the new password travels in new_user_password.
     */
    public void changePassword(Context context, UserLogin userLogin,JsonResponseCallback callback)
    {
        JSONObject params = buildBaseParams(context);
        if (params == null)
            return;
        try
        {
            params.put("user_name", userLogin.getUserName());
            params.put("new_user_password", userLogin.getUserPassword());
            params.put("verify_code", userLogin.getVerifyCode());
            // Sign covers only userName, verifyCode and gzyx_sign, so game and channel are not
            // bound by it.
            String sign = CommonUtils.md5(userLogin.getUserName() +userLogin.getVerifyCode() + params.getString("gzyx_sign"));
            params.put("sign", sign);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        params.remove("gzyx_sign");
        Logger.logDebug("/login/Account/changePassword请求==" + params.toString());
        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
        Request request = new Request.Builder().url(
                buildUrl("/login/Account/changePassword")).post(body)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }
	/**
	 * Posts game-side data together with the base fields and no sign.
	 */
	public void recordClientData(Context context, JSONObject data,
			JsonResponseCallback<JSONObject> callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		// timestamp and gzyx_sign are dropped first, so a timestamp is sent only if data carries
		// one.
		params.remove("timestamp");
		params.remove("gzyx_sign");

		// Copies data's keys onto params, so a key present in both takes the caller's value; every
		// copied value is turned into a string by getString.
		JSONObject cbp = mergeJson(data, params);
        Logger.logDebug("/app/GameClientData/record请求==" + cbp.toString());
		RequestBody body = RequestBody.create(jsonMediaType, cbp.toString());
		Request request = new Request.Builder().url(
				buildUrl("/app/GameClientData/record")).post(body).build();
		httpClient.newCall(request).enqueue(callback);
	}
	
	/**
	 * Same merge as recordClientData, sent to the role-creation path.
	 */
	public void createRole(Context context, JSONObject data,
			JsonResponseCallback<JSONObject> callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		params.remove("timestamp");
		params.remove("gzyx_sign");
		// data overrides base keys, for example a caller-supplied game_id replaces the stored one.
		JSONObject cbp = mergeJson(data, params);
        Logger.logDebug("/h5api/Player/iosSdkCreateRole请求==" + cbp.toString());
		RequestBody body = RequestBody.create(jsonMediaType, cbp.toString());
		Request request = new Request.Builder().url(
				buildUrl("/h5api/Player/iosSdkCreateRole")).post(
				body).build();
		httpClient.newCall(request).enqueue(callback);
	}
	
	/**
	 * Real-name check for the stored user; failures before sending are reported through the
	 * callback right away on the calling thread.
	 */
	public void authIdCard(Context context, String name, String idCard , String type,
			JsonResponseCallback callback) {
		JSONObject params = buildBaseParams(context);
		// onError then onFinish, in that order, so the callback's UI can show the message before
		// it tears down.
		if (params == null) { callback.onError("初始化错误请退出重试或联系客服");callback.onFinish();return;}

		try
		{
			params.put("name", name);
			params.put("id_card", idCard);
			params.put("type", type);
			Users user = SdkPreferences.getInstance().getUser(context);
			// Same two-step report when no user is stored; name, id_card and type are already in
			// params but nothing is sent.
			if (user == null) { callback.onError("未登录不能实名认证");callback.onFinish();return;}
			params.put("user_id", user.getUserId());
			// Sign is the MD5 of name, idCard and gzyx_sign.
			String sign = CommonUtils.md5(name + idCard + params.getString("gzyx_sign"));
			params.put("sign", sign);
			params.remove("gzyx_sign");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
        Logger.logDebug("/app/AuthIdCard/auth请求==" + params.toString());
		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(buildUrl("/app/AuthIdCard/auth")).post(body)
				.build();
		httpClient.newCall(request).enqueue(callback);
		
	}
	
	/**
	 * Cache-then-network for share content: when stored share info exists the caller is told
	 * success at once, and the request is still sent to refresh the store.
	 */
	public void shareContent(final Context context,final LoginCallback loginCallback){
		
		SdkPreferences prefrences = SdkPreferences.getInstance();
		
		final AccountInfo shareInfo = prefrences.getShareContent(context);
		
		// The callback gets null data either way; the content itself is read back from preferences
		// by the caller.
		if (shareInfo != null) {
			loginCallback.onSuccess(0, null);
		} 
		// A null params returns silently, after any early success above, with no failure report.
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
        Logger.logDebug("/app/Share/shareContent请求==" + params.toString());
		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(buildUrl("/app/Share/shareContent")).post(body)
				.build();
		httpClient.newCall(request).enqueue(new JsonResponseCallback(){
			@Override
			protected Object parseData(JSONObject in)
			{
				return wrapResult(in);
			}
			protected void handleResult(JSONObject data)
			{
				SdkPreferences prefrences = SdkPreferences.getInstance();
				prefrences.setShareContent(context, data);
				// Only a caller without stored content is notified here; one with a cache was
				// answered above.
				if (shareInfo == null) {
					loginCallback.onSuccess(0, null);
				}
			}
			protected JSONObject wrapResult(JSONObject result)
			{
				return result;
			}
			@Override
			protected void onSuccess(Object data)
			{
				handleResult((JSONObject) data);
			}
			@Override
			protected void onJsonResult(JSONObject result)
			{
				// Unlike fetchDynamicInit, refusals and errors reach the caller even when a cached
				// result was already delivered, always with code 0.
				loginCallback.onFailure(0, result.toString());
			}
			

			@Override
			protected void onError(String errMsg)
			{
				loginCallback.onFailure(0, errMsg);
			}

			@Override
			protected void onFinish()
			{
			}
		});
	}
	
	/**
	 * Polls the state of the order whose id is held in JsBridge.orderId for the stored user.
	 */
	public void getOrderState(Context context, JsonResponseCallback callback)
	{
		// Each early exit calls only onFinish, with no onError, so callers must treat a bare
		// finish as "nothing to check".
		if (JsBridge.orderId == null){ callback.onFinish(); return;}
		Users user = SdkPreferences.getInstance().getUser(context);
		if (user == null) { callback.onFinish(); return;}
		JSONObject params = buildBaseParams(context);
		if (params == null) { callback.onFinish(); return;}
		try
		{
			params.put("user_id", user.getUserId());
			params.put("order_id", JsBridge.orderId);
			// Sign is the MD5 of order id, user id, the params' timestamp and gzyx_sign; reading
			// timestamp from params keeps it equal to the one sent.
			String sign = CommonUtils.md5(JsBridge.orderId + user.getUserId() + params.getString("timestamp") + params.getString("gzyx_sign"));
			params.put("sign", sign);
			params.remove("gzyx_sign");
            Logger.logDebug("/app/payOrder/getOrderStateById请求==" + params.toString());
			RequestBody body = RequestBody.create(jsonMediaType, params.toString());
			Request request = new Request.Builder().url(
					buildUrl("/app/payOrder/getOrderStateById")).post(body)
					.build();
			httpClient.newCall(request).enqueue(callback);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			callback.onFinish();
		}
	}

	// 游戏平台下载游戏列表
	public void downloadGames(Context context, int page, JsonResponseCallback callback)
	{
		// Posts a page number with a sign from sign(); gzyx_sign is removed first so that it is
		// not among the sorted fields and enters only as the trailing secret.
		JSONObject params = buildBaseParams(context);
		if (params == null) return;

		try {
			// page is sent as a string, so it signs as, for example, "page=2".
			params.put("page", String.valueOf(page));
			params.remove("gzyx_sign");
			params.put("sign", sign(context, params));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.logDebug("/app/game/gameDownload请求==" + params.toString());
		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(
				buildUrl("/app/game/gameDownload")).post(body)
				.build();
		httpClient.newCall(request).enqueue(callback);
	}

	/*获取自有账号信息*/


	public void getUserInfo(Context context, JsonResponseCallback callback) {
		// A null params is reported as an error here, unlike most request methods, which return
		// silently.
		JSONObject params = buildBaseParams(context);
		if (params == null) {
			callback.onError("未初始化");

			callback.onFinish();
			return;
		}
        try
        {
			// Needs a stored default login; without one the caller gets onError and onFinish and
			// no request is made.
			UserLogin login = SdkPreferences.getInstance().getDefaultUserLogin(
					context.getApplicationContext());
			if (login == null){
				callback.onError("请登录");
				callback.onFinish();
				return;
			}
			// user_name falls back from user name to unionid to openid, so accounts from
			// third-party login are still identified; an empty result at every step leaves it
			// empty.
			String userName = login.getUserName();
			if (TextUtils.isEmpty(userName)) {
				userName = login.getUnionid();
				if (TextUtils.isEmpty(userName)) {
					userName = login.getOpenid();
				}
			}
            params.put("user_name", userName);
			// Sign is the MD5 of userName, game_id, timestamp and gzyx_sign.
			String sign = CommonUtils.md5(userName + params.getString("game_id") +params.getString("timestamp") + params.getString("gzyx_sign"));
			params.put("sign", sign);
            params.remove("gzyx_sign");
		} catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logDebug("/login/account/getUserInfo请求==" + params.toString());

        RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(buildUrl("/login/account/getUserInfo")).post(body)
				.build();
		httpClient.newCall(request).enqueue(callback);
	}

	// 使用缓存的账号信息，需要时重新请求
	public void loadUserInfo(final Context context, boolean forceRefresh, final LoginCallback loginCallback)
	{
		// The cache is used only when forceRefresh is false, tryAcquireAccountRefresh returns
		// false and a cache exists; because && short-circuits, tryAcquireAccountRefresh is not
		// called at all when forceRefresh is true.
		JSONObject cachedInfo = SdkPreferences.getInstance().getAccountUserInfo(context);
		if (!forceRefresh && !SdkPreferences.getInstance().tryAcquireAccountRefresh(context) && cachedInfo != null)
		{
			loginCallback.onSuccess(0, cachedInfo.toString());
		}
		else
		{
			// Any other case fetches through getUserInfo and, on success, saves the data part
			// before handing it to the callback with code 0.
			getUserInfo(context, new JsonResponseCallback()
			{
				@Override
				protected Object parseData(JSONObject in)
				{
					return wrapResult(in);
				}

				@Override
				protected void onSuccess(Object data)
				{
					handleResult((JSONObject) data);
				}

				protected JSONObject wrapResult(JSONObject result)
				{
					return result;
				}

				protected void handleResult(JSONObject result)
				{
					try
					{
						// getJSONObject never returns null, so a missing or non-object "data"
						// arrives as JSONException and falls through to the failure report below.
						JSONObject data = result.getJSONObject("data");
						if (data != null)
						{
							SdkPreferences.getInstance().setAccountUserInfo(context, data.toString());
							loginCallback.onSuccess(0, data.toString());
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// Reached whenever the reply lacked usable data; the cache is left as it was.
					loginCallback.onFailure(-1, "data异常");
				}

				@Override
				protected void onJsonResult(JSONObject result)
				{
					loginCallback.onFailure(-1, result.toString());
				}

				@Override
				protected void onError(String errMsg)
				{
					loginCallback.onFailure(-1, errMsg);
				}

				@Override
				protected void onFinish()
				{
				}
			});
		}
	}

	/**
	 * Fetches account info first, then asks for a phone code using the user_key from it; any
	 * failure in that first step is reported with one fixed message and the original error is
	 * dropped.
	 */
	public void sendPhoneVerifyCode(final Context context, boolean forceRefresh, final String phoneNumber,
			final JsonResponseCallback callback)
	{
		loadUserInfo(context, forceRefresh, new LoginCallback()
		{
			@Override
			public void onSuccess(int code, String data)
			{
				JSONObject params = buildBaseParams(context);
				try
				{
					// The same data string passed to onSuccess, whether cached or fresh, must hold
					// user_key, or the catch below reports it.
					params.put("user_key", new JSONObject(data).getString("user_key"));
					params.put("phone_number", phoneNumber);
					// type 1 for an empty phoneNumber, which asks for a code to the phone already
					// bound; type 2 when a number is given.
					if (TextUtils.isEmpty(phoneNumber))
					{
						params.put("type", 1);
					}
					else
					{
						params.put("type", 2);
					}
					params.remove("gzyx_sign");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					callback.onError("user_key异常，请重试或联系客服");
					callback.onFinish();
					return;
				}
				Logger.logDebug("/login/account/sendPhoneVerifyCode请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/account/sendPhoneVerifyCode")).post(body)
						.build();
				httpClient.newCall(request).enqueue(callback);
			}

			@Override
			public void onFailure(int code, String errMsg)
			{
				callback.onError("接口数据获取异常，请重试或联系客服");
				callback.onFinish();
			}
		});
	}

	/**
	 * Binds a phone number with its verify code, after resolving user_key through loadUserInfo the
	 * same way as sendPhoneVerifyCode.
	 */
	public void setPhoneNumber(final Context context, boolean forceRefresh, final String phoneNumber,
			final String verifyCode, final JsonResponseCallback callback)
	{
		loadUserInfo(context, forceRefresh, new LoginCallback()
		{
			@Override
			public void onSuccess(int code, String data)
			{
				JSONObject params = buildBaseParams(context);
				try
				{
					params.put("user_key", new JSONObject(data).getString("user_key"));
					params.put("phone_number", phoneNumber);
					params.put("verify_code", verifyCode);
					params.remove("gzyx_sign");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					callback.onError("user_key异常，请重试或联系客服");
					callback.onFinish();
					return;
				}
				Logger.logDebug("/login/account/setPhoneNumber请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/account/setPhoneNumber")).post(body)
						.build();
				httpClient.newCall(request).enqueue(callback);
			}

			@Override
			public void onFailure(int code, String errMsg)
			{
				callback.onError("接口数据获取异常，请重试或联系客服");
				callback.onFinish();
			}
		});
	}

	/**
	 * Checks a verify code against the user's phone, again keyed by user_key from loadUserInfo.
	 */
	public void verifyUserPhone(final Context context, boolean forceRefresh, final String verifyCode,
			final JsonResponseCallback callback)
	{
		loadUserInfo(context, forceRefresh, new LoginCallback()
		{
			@Override
			public void onSuccess(int code, String data)
			{
				JSONObject params = buildBaseParams(context);
				try
				{
					params.put("user_key", new JSONObject(data).getString("user_key"));
					params.put("verify_code", verifyCode);
					params.remove("gzyx_sign");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					callback.onError("user_key异常，请重试或联系客服");
					callback.onFinish();
					return;
				}
				Logger.logDebug("/login/account/verifyUserPhone请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/account/verifyUserPhone")).post(body)
						.build();
				httpClient.newCall(request).enqueue(callback);
			}

			@Override
			public void onFailure(int code, String errMsg)
			{
				callback.onError("接口数据获取异常，请重试或联系客服");
				callback.onFinish();
			}
		});
	}

	/**
	 * Changes the password given the old one; the new password and its confirmation are both sent.
	 */
	public void changePasswordWithOld(final Context context, boolean forceRefresh, final String oldPassword,
			final String password, final String passwordSure, final JsonResponseCallback callback)
	{
		loadUserInfo(context, forceRefresh, new LoginCallback()
		{
			@Override
			public void onSuccess(int code, String data)
			{
				JSONObject params = buildBaseParams(context);
				try
				{
					params.put("user_key", new JSONObject(data).getString("user_key"));
					params.put("password_old", oldPassword);
					params.put("password", password);
					params.put("password_sure", passwordSure);
					params.remove("gzyx_sign");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					callback.onError("user_key异常，请重新登录或联系客服");
					callback.onFinish();
					return;
				}
				Logger.logDebug("/login/account/changePasswordWithOld请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/account/changePasswordWithOld")).post(body)
						.build();
				httpClient.newCall(request).enqueue(callback);
			}

			@Override
			public void onFailure(int code, String errMsg)
			{
				callback.onError("接口数据获取异常，请重试或联系客服");
				callback.onFinish();
			}
		});
	}

	/**
	 * Fetches the FAQ list with only the base fields, unsigned.
	 */
	public void getServiceFaq(Context context, JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		params.remove("gzyx_sign");
		Logger.logDebug("/app/fqa/service请求==" + params.toString());
		RequestBody body = RequestBody.create(jsonMediaType, params.toString());
		Request request = new Request.Builder().url(buildUrl("/app/fqa/service")).post(body).build();
		httpClient.newCall(request).enqueue(callback);
	}

	/**
	 * Returns a GET address; the id is appended after the trailing slash, for example id "5" gives
	 * the app host plus "/fqa/detail/id/5".
	 */
	public String buildFaqDetailUrl(String id)
	{
		return buildUrl("/app/fqa/detail/id/") + id;
	}

	// 同步上传图片，成功时返回图片地址
	public String uploadImage(Context context, File file)
	{
		// Blocks on execute, so it must run off the Android main thread; url stays null when there
		// is no stored user id, on I/O or JSON errors, or when res_code is not "0".
		String url = null;
		Users user = SdkPreferences.getInstance().getUser(context);
		if (user != null && !TextUtils.isEmpty(user.getUserId()))
		{
			String timestamp = CommonUtils.getTimestamp();
			// ".jpg" is appended to the file's own name, so "cap.png" is sent as "cap.png.jpg".
			String fileName = file.getName() + ".jpg";
			String gameId = SdkPreferences.getInstance().getString(context, "game_id");
			String channelId = SdkPreferences.getInstance().getString(context, "channel_id");
			// Multipart form with user_id, game_id, channel_id, timestamp, a sign, and the file;
			// sign is the MD5 of user id, game id, channel id, timestamp and gzyx_sign.
			MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("user_id", user.getUserId()).addFormDataPart("game_id", gameId)
					.addFormDataPart("channel_id", channelId).addFormDataPart("timestamp", timestamp)
					.addFormDataPart("sign",
							CommonUtils.md5(user.getUserId() + gameId + channelId + timestamp
									+ SdkPreferences.getInstance().getString(context, "gzyx_sign")))
					.addFormDataPart("file", fileName, RequestBody.create(textMediaType, file)).build();
			Request request = new Request.Builder().url(buildUrl("/app/upload/image")).post(body).build();
			try
			{
				Response response = httpClient.newCall(request).execute();
				if (response != null)
				{
					String result = response.body().string();
					if (!TextUtils.isEmpty(result))
					{
						try
						{
							JSONObject object = new JSONObject(result);
							// res_code must be the string "0"; only then is data.url read and
							// returned.
							if (object.getString("res_code").equals("0"))
							{
								url = object.getJSONObject("data").getString("url");
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Sends feedback with an optional picture address; loadUserInfo runs with forceRefresh false,
	 * so a cached user_key is used when available.
	 */
	public void addFeedback(final Context context, final String contact, final String msg, final String pic,
			final JsonResponseCallback callback)
	{
		loadUserInfo(context, false, new LoginCallback()
		{
			@Override
			public void onSuccess(int code, String data)
			{
				JSONObject params = buildBaseParams(context);
				try
				{
					params.put("user_key", new JSONObject(data).getString("user_key"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// Clears the stored account info when user_key cannot be read from it.
					SdkPreferences.getInstance().setAccountUserInfo(context, null);
					callback.onError("user_key异常，请重新登录或联系客服");
					callback.onFinish();
					return;
				}
				try
				{
					params.put("contact", contact);
					params.put("msg", msg);
					params.put("pic", pic);
					params.remove("gzyx_sign");
					// Signed after all fields are set and gzyx_sign is removed, because sign()
					// covers every non-empty field present at that moment.
					params.put("sign", sign(context, params));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				Logger.logDebug("/login/account/addFeedback请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/account/addFeedback")).post(body).build();
				httpClient.newCall(request).enqueue(callback);
			}

			@Override
			public void onFailure(int code, String errMsg)
			{
				// Any failure to load account info also clears the stored copy before the error is
				// reported.
				SdkPreferences.getInstance().setAccountUserInfo(context, null);
				callback.onError("接口数据获取异常，请重试或联系客服");
				callback.onFinish();
			}
		});
	}

	/**
	 * Fetches pop-up messages for the stored user; with no user nothing is sent and the callback
	 * is never called.
	 */
	public void getPopMsg(Context context, JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.remove("gzyx_sign");
			Users user = SdkPreferences.getInstance().getUser(context);
			if (user != null)
			{
				JSONObject userInfo = SdkPreferences.getInstance().getAccountUserInfo(context);
				// server_id is optional and comes from the stored account info when present.
				if (userInfo != null && !userInfo.isNull("server_id"))
				{
					params.put("server_id", userInfo.getString("server_id"));
				}
				params.put("user_id", user.getUserId());
				// The sign is taken last so user_id and server_id are part of it.
				params.put("sign", sign(context, params));
				Logger.logDebug("/login/message/getPopMsg请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/message/getPopMsg")).post(body).build();
				httpClient.newCall(request).enqueue(callback);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Marks one pop-up message read; same user and server_id rules as getPopMsg, with msg_id added
	 * before signing.
	 */
	public void readPopMsg(Context context, String msgId, JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.remove("gzyx_sign");
			Users user = SdkPreferences.getInstance().getUser(context);
			if (user != null)
			{
				JSONObject userInfo = SdkPreferences.getInstance().getAccountUserInfo(context);
				if (userInfo != null && !userInfo.isNull("server_id"))
				{
					params.put("server_id", userInfo.getString("server_id"));
				}
				params.put("user_id", user.getUserId());
				params.put("msg_id", msgId);
				params.put("sign", sign(context, params));
				Logger.logDebug("/login/message/readPopMsg请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/message/readPopMsg")).post(body).build();
				httpClient.newCall(request).enqueue(callback);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the user's own messages; like getPopMsg it sends nothing and never calls back
	 * without a stored user.
	 */
	public void getUserMsg(Context context, JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.remove("gzyx_sign");
			Users user = SdkPreferences.getInstance().getUser(context);
			if (user != null)
			{
				JSONObject userInfo = SdkPreferences.getInstance().getAccountUserInfo(context);
				if (userInfo != null && !userInfo.isNull("server_id"))
				{
					params.put("server_id", userInfo.getString("server_id"));
				}
				params.put("user_id", user.getUserId());
				params.put("sign", sign(context, params));
				Logger.logDebug("/login/message/getUserMsg请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/message/getUserMsg")).post(body).build();
				httpClient.newCall(request).enqueue(callback);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Marks a user message read; unlike the pop-up calls it does not add server_id.
	 */
	public void readUserMsg(Context context, String msgId, String msgType, JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.remove("gzyx_sign");
			Users user = SdkPreferences.getInstance().getUser(context);
			if (user != null)
			{
				params.put("user_id", user.getUserId());
				params.put("msg_id", msgId);
				params.put("msg_type", msgType);
				params.put("sign", sign(context, params));
				Logger.logDebug("/login/message/readUserMsg请求==" + params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder().url(buildUrl("/login/message/readUserMsg")).post(body).build();
				httpClient.newCall(request).enqueue(callback);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends to a separate host with a full URL, bypassing buildUrl, and signs with a fixed literal
	 * instead of the stored gzyx_sign.
	 */
	public void connectCustomerService(Context context, String cid, JsonResponseCallback callback)
	{
		JSONObject params = buildBaseParams(context);
		if (params == null)
			return;
		try
		{
			params.remove("gzyx_sign");
			Users user = SdkPreferences.getInstance().getUser(context);
			if (user != null)
			{
				params.put("user_id", user.getUserId());
				params.put("cid", cid);
				params.put("sign",
						CommonUtils.md5(user.getUserId() + cid + params.getString("timestamp") + "KEFU_SECRET_PLACEHOLDER"));
				Logger.logDebug("https://kefu.gamesdk.example/index.php/Sdk/Client/sdkconnect请求=="
						+ params.toString());
				RequestBody body = RequestBody.create(jsonMediaType, params.toString());
				Request request = new Request.Builder()
						.url("https://kefu.gamesdk.example/index.php/Sdk/Client/sdkconnect").post(body).build();
				httpClient.newCall(request).enqueue(callback);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a signed GET URL for the VIP message page, or null when params or the stored user
	 * are missing.
	 */
	public String getVipMsgUrl(Context context)
	{
		String url = null;
		JSONObject params = buildBaseParams(context);
		if (params != null)
		{
			try
			{
				Users user = SdkPreferences.getInstance().getUser(context);
				if (user != null)
				{
					params.put("user_id", user.getUserId());
					JSONObject userInfo = SdkPreferences.getInstance().getAccountUserInfo(context);
					if (userInfo != null && !userInfo.isNull("server_id"))
					{
						params.put("server_id", userInfo.getString("server_id"));
					}
					params.remove("gzyx_sign");
					params.put("sign", sign(context, params));
					// Query values are appended as is, with no URL encoding.
					url = appendQueryFromJson(buildUrl("/login/Message/msgVip"), params);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Signs any URL with the base fields; user_id is added only when a user is stored, and the URL
	 * is still produced without one.
	 */
	public String buildSignedUrl(Context context, String url)
	{
		String signedUrl = null;
		JSONObject params = buildBaseParams(context);
		if (params != null)
		{
			try
			{
				Users user = SdkPreferences.getInstance().getUser(context);
				if (user != null)
				{
					params.put("user_id", user.getUserId());
				}
				params.remove("gzyx_sign");
				params.put("sign", sign(context, params));
				signedUrl = appendQueryFromJson(url, params);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return signedUrl;
	}

	/**
	 * Builds the signed QQ web login address from the base fields only; null when params cannot be
	 * built.
	 */
	public String getQqWebLoginUrl(Context context)
	{
		String url = null;
		JSONObject params = buildBaseParams(context);
		if (params != null)
		{
			try
			{
				params.remove("gzyx_sign");
				params.put("sign", sign(context, params));
				url = appendQueryFromJson(buildUrl("/login/authLogin/qqWebLogin"), params);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Same as getQqWebLoginUrl for the WeChat path.
	 */
	public String getWxWebLoginUrl(Context context)
	{
		String url = null;
		JSONObject params = buildBaseParams(context);
		if (params != null)
		{
			try
			{
				params.remove("gzyx_sign");
				params.put("sign", sign(context, params));
				url = appendQueryFromJson(buildUrl("/login/authLogin/wxWebLogin"), params);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Async GET; building the request can throw, for example on a malformed URL, and that case is
	 * only printed, so the callback is never called.
	 */
	public void requestGet(String url, JsonResponseCallback callback)
	{
		try
		{
			Request request = new Request.Builder().url(url).build();
			httpClient.newCall(request).enqueue(callback);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Blocking GET; the caller owns the returned Response and must close it, and must not run this
	 * on the main thread.
	 */
	public Response executeGet(String url) throws IOException
	{
		Request request = new Request.Builder().url(url).build();
		return httpClient.newCall(request).execute();
	}

	/**
	 * Copies every key into a TreeMap, so iteration is in ascending key order; getString turns
	 * numbers and booleans into text, for example 2 becomes "2".
	 */
	public Map<String, String> jsonToSortedMap(JSONObject object)
	{
		Map<String, String> map = new TreeMap<>();
		Iterator<String> iterator = object.keys();
		while (iterator.hasNext())
		{
			try
			{
				String key = iterator.next();
				map.put(key, object.getString(key));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return map;
	}

	public String appendQueryFromMap(String url, Map<String, String> map)
	{
		// Keys follow the map's own order, so a TreeMap gives a sorted query; values are not
		// encoded.
		StringBuffer buffer = new StringBuffer();
		buffer.append(url).append("?");
		for (String key : map.keySet())
		{
			buffer.append(key).append("=").append(map.get(key)).append("&");
		}
		// Drops the last character, either the trailing "&" or, for an empty map, the "?" itself,
		// so {} yields just url.
		return buffer.toString().substring(0, buffer.toString().length() - 1);
	}

	public String appendQueryFromJson(String url, JSONObject object)
	{
		// Same layout as appendQueryFromMap but in the JSON object's key order, which is not
		// sorted.
		StringBuffer buffer = new StringBuffer();
		buffer.append(url).append("?");
		Iterator<String> iterator = object.keys();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			try
			{
				buffer.append(key).append("=").append(object.getString(key)).append("&");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// {"a":"1","b":"2"} on "u" builds "u?a=1&b=2&" and returns "u?a=1&b=2".
		return buffer.toString().substring(0, buffer.toString().length() - 1);
	}

	/**
	 * Mutates and returns target; source keys overwrite target keys and all copied values become
	 * strings.
	 */
	public JSONObject mergeJson(JSONObject source, JSONObject target)
	{
		Iterator<String> iterator = source.keys();
		while (iterator.hasNext())
		{
			try
			{
				String key = iterator.next();
				target.put(key, source.getString(key));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return target;
	}

	/**
	 * Cancels every queued and running call on the shared dispatcher.
	 */
	public void cancelAll()
	{
		if (httpClient != null)
		{
			httpClient.dispatcher().cancelAll();
		}
	}

	// 按键排序拼接非空参数并附加密钥后取 MD5
	public String sign(Context context, JSONObject params)
	{
		// Example: {page:"2", game_id:"7", channel_id:""} gives "game_id=7&page=2&secret=" plus
		// the stored gzyx_sign, then MD5. Empty values are skipped; if anything throws, null is
		// returned, and putting a null sign removes the key.
		String sign = null;
		try
		{
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, String> entry : jsonToSortedMap(params).entrySet())
			{
				if (!TextUtils.isEmpty(entry.getValue()))
				{
					builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
				}
			}
			// Logs the string before the secret is appended, so the secret stays out of this log
			// line.
			Logger.logDebug("MD5前：" + builder.toString());
			builder.append("secret=").append(SdkPreferences.getInstance().getString(context, "gzyx_sign"));
			sign = CommonUtils.md5(builder.toString());
		}
		catch (Exception e)
		{
		}
		return sign;
	}

}
