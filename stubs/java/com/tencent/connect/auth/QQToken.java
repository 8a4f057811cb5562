// Stand-in for the QQ connect SDK (com.tencent.connect.auth): the signed-in session; d() is the openid and c() the
// access token (the short names the code calls).
package com.tencent.connect.auth;

public class QQToken {

    private final String openId;
    private final String accessToken;

    public QQToken(String openId, String accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public String c() {
        return accessToken;
    }

    public String d() {
        return openId;
    }
}
