// Stands in for WeChat's web API (api.weixin.qq.com) as SdkManager calls it: an auth code becomes an openid and an
// access token (sns/oauth2/access_token), the token answers the user's profile (sns/userinfo), and the app's own
// token (cgi-bin/token) answers the QR-login ticket (cgi-bin/ticket/getticket). The app id and secret are those the
// SDK server hands out in its init data. The stand-in has one WeChat user; each auth code is good once.
package com.melrolor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class WeChatApi {
    private final JSONObject appSetting;
    private final String unionid = "oU" + UUID.randomUUID().toString().replace("-", "").substring(0, 26);
    private final Set<String> usedCodes = new HashSet<>();
    /** user access token -> openid */
    private final Map<String, String> userTokens = new HashMap<>();
    private final Set<String> appTokens = new HashSet<>();

    WeChatApi(JSONObject appSetting) {
        this.appSetting = appSetting;
    }

    synchronized MockResponse handle(Req r) throws JSONException {
        switch (r.path) {
            case "/sns/oauth2/access_token": {
                MockResponse refused = checkApp(r);
                if (refused != null) return refused;
                String code = r.get("code");
                if (!"authorization_code".equals(r.get("grant_type"))) return error(40002, "invalid grant_type");
                if (code.isEmpty() || code.equals("null")) return error(40029, "invalid code");
                if (!usedCodes.add(code)) return error(40163, "code been used");
                // Unlike WeChat's tokens, these never expire, whatever expires_in says. There is
                // no sns/oauth2/refresh_token route, so a refresh gets errcode 404.
                String token = token();
                String openid = openid(r.get("appid"));
                userTokens.put(token, openid);
                return Req.json(new JSONObject().put("access_token", token).put("expires_in", 7200)
                        .put("refresh_token", token()).put("openid", openid).put("scope", "snsapi_userinfo")
                        .put("unionid", unionid));
            }
            case "/sns/userinfo": {
                String openid = userTokens.get(r.get("access_token"));
                if (openid == null) return error(40001, "invalid credential, access_token is invalid or not latest");
                if (!openid.equals(r.get("openid"))) return error(40003, "invalid openid");
                return Req.json(new JSONObject().put("openid", openid).put("nickname", "微信玩家").put("sex", 1)
                        .put("language", "zh_CN").put("city", "Shenzhen").put("province", "Guangdong").put("country", "CN")
                        .put("headimgurl", "https://thirdwx.qlogo.cn/mmopen/" + openid + "/132")
                        .put("privilege", new JSONArray()).put("unionid", unionid));
            }
            case "/cgi-bin/token": {
                MockResponse refused = checkApp(r);
                if (refused != null) return refused;
                if (!"client_credential".equals(r.get("grant_type"))) return error(40002, "invalid grant_type");
                String token = token();
                appTokens.add(token);
                return Req.json(new JSONObject().put("access_token", token).put("expires_in", 7200));
            }
            case "/cgi-bin/ticket/getticket":
                // The type parameter that WeChat's getticket takes is ignored here; any app token
                // issued above gets a ticket.
                if (!appTokens.contains(r.get("access_token"))) return error(40001, "invalid credential, access_token is invalid or not latest");
                return Req.json(new JSONObject().put("errcode", 0).put("errmsg", "ok").put("ticket", token() + token())
                        .put("expires_in", 7200));
            default:
                return error(404, "invalid url");
        }
    }

    private MockResponse checkApp(Req r) throws JSONException {
        if (!appSetting.getString("wx_appid").equals(r.get("appid"))) return error(40013, "invalid appid");
        if (!appSetting.getString("wx_appsecret").equals(r.get("secret"))) return error(40125, "invalid appsecret");
        return null;
    }

    /** WeChat gives one user a different openid in each app. */
    private String openid(String appid) {
        return "o" + Req.md5(appid + unionid).substring(0, 27);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static MockResponse error(int code, String message) throws JSONException {
        return Req.json(new JSONObject().put("errcode", code).put("errmsg", message));
    }
}
