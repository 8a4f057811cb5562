/*
 * Exposes methods that a page's script can call and moves each call onto the main thread. Each
 * annotated method logs its string argument, wraps it in a Message with a fixed code from 11 to 15
 * and sends it to CallbackHandler. CallbackHandler.handleMessage maps the code back to the
 * same-named JsBridgeListener method. Script calls arrive on a WebView background thread, so
 * passing them through the main-looper Handler is what lets listener code touch views.
 */
package com.melrolor.weblib.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.melrolor.weblib.util.Logger;

import java.lang.ref.WeakReference;

public class JsBridge {
    // The name the page's script calls the bridge by, e.g. gzyx.pay(json).
    public static final String NAME = "gzyx";
    /**
     * Created once in the constructor; all five bridge methods send through it.
     */
    private CallbackHandler  handler;

    public JsBridge(JsBridgeListener listener) {
        handler = new CallbackHandler(listener);
    }

    @JavascriptInterface
    public void pay(String gamejson){
        Logger.debug("YXJavascriptInterface", "pay***************************" + gamejson);
        // Message.obtain reuses a pooled message; the code set in what must match its case in
        // CallbackHandler.handleMessage, e.g. 11 dispatches to pay.
        Message msg = Message.obtain();
        msg.what = 11;
        msg.obj = gamejson;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void submitGameInfo(String gamejsonStr) {
        Logger.debug("YXJavascriptInterface", "submitGameInfo***************************" + gamejsonStr);
        Message msg = Message.obtain();
        msg.what = 12;
        msg.obj = gamejsonStr;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void upGameInfo(String gamejsonStr) {
        Logger.debug("YXJavascriptInterface", "upGameInfo***************************" + gamejsonStr);
        Message msg = Message.obtain();
        msg.what = 13;
        msg.obj = gamejsonStr;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void toast(String rt){
        Logger.debug("YXJavascriptInterface", "toast***************************" + rt);
        Message msg = Message.obtain();
        msg.what = 14;
        msg.obj = rt;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openUrl(String rt){
        Logger.debug("YXJavascriptInterface", "openUrl***************************" + rt);
        Message msg = Message.obtain();
        msg.what = 15;
        msg.obj = rt;
        handler.sendMessage(msg);
    }

    private static class CallbackHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep the listener, such as an X5WebActivity,
         * alive; once it is collected, messages are dropped.
         */
        private WeakReference<JsBridgeListener> listener;

        CallbackHandler(JsBridgeListener listener) {
            // Bound to the main looper whatever thread builds the bridge, so every listener
            // callback runs on the UI thread.
            super(Looper.getMainLooper());
            this.listener = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener.get() != null) {
                switch (msg.what) {
                    case 11:
                        listener.get().pay((String)msg.obj);
                        break;
                    case 12:
                        listener.get().submitGameInfo((String)msg.obj);
                        break;
                    case 13:
                        listener.get().upGameInfo((String)msg.obj);
                        break;
                    case 14:
                        listener.get().toast((String)msg.obj);
                        break;
                    case 15:
                        listener.get().openUrl((String)msg.obj);
                        break;
                    // Codes other than 11 to 15 fall back to the default Handler behaviour.
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

    }
}
