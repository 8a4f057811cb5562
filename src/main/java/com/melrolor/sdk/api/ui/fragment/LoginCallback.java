/*
 * Turns a login response into a Users object and reports the result to a UiCallback. The
 * constructor shows loading at once, parseData builds the user, and onSuccess copies its source
 * into the UserLogin and sends both on. onFinish hides loading and drops both references, so an
 * instance serves a single request.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCallback extends JsonResponseCallback {

    private UiCallback listener;
    protected UserLogin loginInfo;

    @Override
    protected Users parseData(JSONObject data) {
        return parseUser(data);
    }

    @Override
    protected void onSuccess(Object user) {
        onLoginSuccess((Users) user);
    }

    public LoginCallback(UiCallback listener, UserLogin loginInfo) {
        this.listener = listener;
        this.loginInfo = loginInfo;
        listener.showLoading();
    }

    /**
     * Only user_id is required: without it a JSONException makes the result null. Every other
     * field is set only when present and not JSON null, so absent fields keep the Users defaults.
     */
    protected Users parseUser(JSONObject data) {
        Users user = null;
        try {
            user = new Users();
            user.setUserId(data.getString("user_id"));
            if (!data.isNull("nickname")) {
                user.setNickname(data.getString("nickname"));
            }
            if (!data.isNull("headimgurl")) {
                user.setHeadimgurl(data.getString("headimgurl"));
            }
            if (!data.isNull("game_url")) {
                user.setGameUrl(data.getString("game_url"));
            }
            if (!data.isNull("source")) {
                user.setSource(data.getString("source"));
            }
            if (!data.isNull("is_register")) {
                user.setRegister(data.getBoolean("is_register"));
            }
            if (!data.isNull("unionid")) {
                user.setUnionid(data.getString("unionid"));
            }
            if (!data.isNull("sign")) {
                user.setSign(data.getString("sign"));
            }
            if (!data.isNull("timestamp")) {
                user.setTimestamp(data.getString("timestamp"));
            }
            if (!data.isNull("verifytime")) {
                user.setVerifytime(data.getString("verifytime"));
            }
            if (!data.isNull("verifysign")) {
                user.setVerifysign(data.getString("verifysign"));
            }
            if (!data.isNull("idcard_status")) {
                user.setIdcardStatus(data.getString("idcard_status"));
            }
            if (!data.isNull("idcard_force_verify")) {
                user.setIdcardForceVerify(data.getString("idcard_force_verify"));
            }
            if (!data.isNull("reg_id")) {
                user.setRegId(data.getString("reg_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            user = null;
        }
        return user;
    }

    protected void onLoginSuccess(Users user) {
        // A non-empty source from the server overrides the one in loginInfo; the unionid is copied
        // over only when that source is "QQ".
        if (!CommonUtils.isNullOrEmpty(user.getSource())) {
            loginInfo.setSource(user.getSource());
            if (user.getSource().equals("QQ")) {
                loginInfo.setUnionid(user.getUnionid());
            }
        }
        // The login record is reported before the user details.
        listener.onLoginSuccess(loginInfo);
        listener.onUserInfo(user);
    }

    @Override
    protected void onJsonResult(JSONObject jsonResult) {
        // For an automatic login, server and network failures open the login page instead of
        // showing an error.
        if (loginInfo.isAutLogin()) {
            listener.showLogin();
            return;
        }
        // An empty err_msg shows nothing, and a missing one throws and is only logged.
        try {
            String msg = jsonResult.getString("err_msg");
            if (!TextUtils.isEmpty(msg)) {
                listener.showError(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onError(String message) {
        if (loginInfo.isAutLogin()) {
            listener.showLogin();
        } else {
            listener.showError(message);
        }
    }

    @Override
    protected void onFinish() {
        listener.hideLoading();
        // With both references cleared, the instance must not be reused after its request ends.
        listener = null;
        loginInfo = null;
    }
}
