// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a QR sign-in ("another device" sign-in).
package com.tencent.mm.opensdk.diffdev;

public interface IDiffDevOAuth {

    boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener listener);

    boolean stopAuth();

    void removeAllListeners();
}
