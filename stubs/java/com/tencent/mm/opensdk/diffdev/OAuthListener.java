// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): receives the QR image and then the auth code of a QR sign-in.
package com.tencent.mm.opensdk.diffdev;

public interface OAuthListener {

    void onAuthGotQrcode(String qrcodeImgPath, byte[] imgBuf);

    void onQrcodeScanned();

    void onAuthFinish(OAuthErrCode errCode, String authCode);
}
