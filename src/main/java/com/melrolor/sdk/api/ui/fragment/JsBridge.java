/*
 * The WebView calls methods marked @JavascriptInterface on a thread other than the main one. So
 * every bridge method except setOrderId copies its arguments into final locals and posts a Call to
 * the main-looper handler, where the current callback, if any, receives them. setOrderId instead
 * writes the shared static orderId directly on the calling thread. The two login methods parse
 * their JSON before posting, so a malformed body is dropped without touching the page.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Script interface of the SDK web pages. Each call is posted to the main looper and handed to the
 * page's WebCallback, held weakly so a queued call does not keep a closed page alive. orderId holds
 * the order of an H5 payment the pay page started; GameSdkUiController.onResume asks for its state
 * when the game is back.
 */
public class JsBridge {
    /**
     * Static, so it is shared by every bridge instance; the latest setOrderId from any page
     * replaces the earlier value.
     */
    public static String orderId;

    /**
     * Bound to the main looper when the bridge is made, so posts land on the UI thread whatever
     * thread constructs it. Calls posted to it run in the order they were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<WebCallback> callbackRef;

    public JsBridge(WebCallback callback) {
        callbackRef = new WeakReference<>(callback);
    }

    /**
     * Runs the call on the main looper; it is dropped once the page is gone.
     */
    private abstract class Call implements Runnable {
        @Override
        public void run() {
            // The reference is checked when the call runs, not when it is posted, since the page
            // can close while the call waits in the queue.
            WebCallback callback = callbackRef.get();
            if (callback != null) {
                run(callback);
            }
        }

        /**
         * Implementations get a strong reference that stays valid for the whole call.
         */
        abstract void run(WebCallback callback);
    }

    @JavascriptInterface
    public void setOrderId(String id) {
        Logger.logDebug("H5支付订单" + id);
        // Stored on the calling thread rather than posted, unlike every other method.
        orderId = id;
    }

    @JavascriptInterface
    public void showRealNameView(final boolean registered, final boolean pay) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.showRealNameView(registered, pay);
            }
        });
    }

    @JavascriptInterface
    public void showBindPhone() {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.showBindPhone();
            }
        });
    }

    @JavascriptInterface
    public void onTitleClickCancel() {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.onTitleClickCancel();
            }
        });
    }

    @JavascriptInterface
    public void showLoading() {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.showLoading();
            }
        });
    }

    /**
     * The number is passed through unchanged; no range check is made here.
     */
    @JavascriptInterface
    public void setBadge(final int number) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.setBadge(number);
            }
        });
    }

    /**
     * The title and url are handed over unchecked; what a null does is up to the callback.
     */
    @JavascriptInterface
    public void showWindow(final String title, final String url) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.showWindow(title, url);
            }
        });
    }

    @JavascriptInterface
    public void closeWindow() {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.closeWindow();
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.switchAccount();
            }
        });
    }

    @JavascriptInterface
    public void payAlipay(final String body) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.payAlipay(body);
            }
        });
    }

    @JavascriptInterface
    public void payWx(final String body) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.payWx(body);
            }
        });
    }

    @JavascriptInterface
    public void payYsdk(final String body) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.payYsdk(body);
            }
        });
    }

    @JavascriptInterface
    public void onQqLogin(String json) {
        // Parsed here on the calling thread, and a null result ends the call before anything is
        // posted.
        final UserLogin login = toUserLogin(json);
        if (login == null) return;
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.onQqLogin(login);
            }
        });
    }

    @JavascriptInterface
    public void onWxLogin(String json) {
        final UserLogin login = toUserLogin(json);
        if (login == null) return;
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.onWxLogin(login);
            }
        });
    }

    @JavascriptInterface
    public void showToast(final String msg) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.showToast(msg);
            }
        });
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        handler.post(new Call() {
            void run(WebCallback callback) {
                callback.setTitle(title);
            }
        });
    }

    /**
     * The web login hands over the same user fields as the QQ and WeChat SDK logins. A body that
     * is not JSON gives null, and the call is dropped.
     */
    private static UserLogin toUserLogin(String json) {
        // openid and source are read with getString, so a body missing either one throws and
        // yields null. The other fields use optString and become empty strings when absent:
        // {"openid":"x","source":"y"} yields a login whose nickname and headimgurl are empty.
        try {
            JSONObject obj = new JSONObject(json);
            UserLogin login = new UserLogin();
            login.setOpenid(obj.getString("openid"));
            login.setUnionid(obj.optString("unionid"));
            login.setAccessToken(obj.optString("access_token"));
            login.setNickname(obj.optString("nickname"));
            login.setSex(obj.optString("sex"));
            login.setCountry(obj.optString("country"));
            login.setProvince(obj.optString("province"));
            login.setHeadimgurl(obj.optString("headimgurl"));
            login.setSource(obj.getString("source"));
            return login;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
