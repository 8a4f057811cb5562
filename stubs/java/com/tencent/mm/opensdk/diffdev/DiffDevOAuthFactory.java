// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk) QR sign-in, with no network: auth hands the listener a
// placeholder QR image (one solid colour, made here), then, as if it had been scanned, an auth code (a plain string
// that the WeChat web API stand-in of stubs/server turns into an openid). Callbacks come on the main thread; stopAuth
// drops those not yet delivered.
package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;

public final class DiffDevOAuthFactory {

    private static IDiffDevOAuth oauth;

    private DiffDevOAuthFactory() {
    }

    public static synchronized IDiffDevOAuth getDiffDevOAuth() {
        if (oauth == null) {
            oauth = new IDiffDevOAuth() {
                private final Handler handler = new Handler(Looper.getMainLooper());
                private final Object token = new Object();
                private OAuthListener listener;
                private int codes;

                @Override
                public boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature, OAuthListener l) {
                    if (l == null) {
                        return false;
                    }
                    stopAuth();
                    listener = l;
                    Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    qr.eraseColor(Color.BLACK);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    qr.compress(Bitmap.CompressFormat.PNG, 100, png);
                    final byte[] image = png.toByteArray();
                    final String code = "wxqrcode" + System.currentTimeMillis() + "_" + (++codes);
                    long now = SystemClock.uptimeMillis();
                    // Both callbacks fall due at once, so the code follows the QR image with no
                    // wait, where the SDK waits for a phone to scan.
                    handler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onAuthGotQrcode(null, image);
                            }
                        }
                    }, token, now);
                    handler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onQrcodeScanned();
                                listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, code);
                            }
                        }
                    }, token, now);
                    return true;
                }

                @Override
                public boolean stopAuth() {
                    handler.removeCallbacksAndMessages(token);
                    return true;
                }

                @Override
                public void removeAllListeners() {
                    listener = null;
                }
            };
        }
        return oauth;
    }
}
