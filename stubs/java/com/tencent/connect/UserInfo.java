// Stand-in for the QQ connect SDK (com.tencent.connect), with no network: getUserInfo answers the
// profile of the stand-in's one QQ account when the token is that account's, and an error answer otherwise.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            if (AssistActivity.ACCESS_TOKEN.equals(token.getAccessToken()) && AssistActivity.OPENID.equals(token.getOpenId())) {
                response.put("ret", 0);
                response.put("msg", "");
                response.put("nickname", "QQ玩家");
                response.put("gender", "男");
                response.put("figureurl_qq_2", "https://thirdqq.qlogo.cn/qqapp/" + AssistActivity.OPENID + "/100");
            } else {
                response.put("ret", 100016);
                response.put("msg", "access token check failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
