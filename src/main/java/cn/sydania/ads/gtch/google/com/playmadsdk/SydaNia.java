/*
 * Lazily created singleton that sends open, signup and signin events through an EventTracker after
 * init. Each send first checks that init ran and that the tracker's required permissions are
 * granted. If either check fails, it logs an error and drops the event. The class also serves as
 * the tracker's Logger, so the tracker's messages reach Android's log through outputToConsole.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk;

import android.content.Context;
import android.util.Log;

import cn.sydania.ads.gtch.google.com.playmadsdk.log.Logger;
import cn.sydania.ads.gtch.google.com.playmadsdk.tracking.EventTracker;

/**
 * 跟踪SDK的入口：init 之后上传打开、注册、登录事件
 */
public final class SydaNia implements Logger {
    private static final String TAG = "SydaNia";
    private static SydaNia instance;

    private EventTracker tracker;
    private Context context;

    private SydaNia() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SydaNia getInstance() {
        if (instance == null) {
            instance = new SydaNia();
        }
        return instance;
    }

    /**
     * 初始化；每个事件在发送时检查所需权限，缺少时不上传
     */
    public SydaNia init(Context context) {
        // Stores the application context rather than the one passed in; every later init call
        // replaces it.
        this.context = context.getApplicationContext();
        // The tracker is created only on the first init and keeps the context of that call, even
        // if init runs again.
        if (tracker == null) {
            tracker = new EventTracker(this.context, this);
        }
        return this;
    }

    public void sendOpenEvent() {
        sendEvent(Constants.EventActions.OPEN);
    }

    public void sendSignupEvent() {
        sendEvent(Constants.EventActions.SIGNUP);
    }

    public void sendSigninEvent() {
        sendEvent(Constants.EventActions.SIGNIN);
    }

    private void sendEvent(Constants.EventActions action) {
        if (tracker == null) {
            outputToConsole(Constants.LogLevel.ERROR, "not initialized, " + action.name() + " is not sent");
            return;
        }
        // The permission check uses the context stored by the most recent init.
        if (!tracker.hasRequiredPermissions(context)) {
            outputToConsole(Constants.LogLevel.ERROR, "missing permission, " + action.name() + " is not sent");
            return;
        }
        // The event goes out under its enum name, e.g. OPEN is sent as "OPEN".
        tracker.trackEvent(null, action.name(), null, null);
    }

    @Override
    public void outputToConsole(Constants.LogLevel logLevel, String message) {
        // ERROR goes to Log.e; INFO and any other level go to Log.i.
        if (logLevel == Constants.LogLevel.ERROR) {
            Log.e(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }
}
