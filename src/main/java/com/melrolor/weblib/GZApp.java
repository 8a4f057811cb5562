/*
 * Application subclass that keeps a static reference to itself and starts the Tencent X5 web core
 * unless EnvUtil reports it disabled. It also offers a private SharedPreferences file and a static
 * toast helper, both of which depend on that reference being set.
 */
package com.melrolor.weblib;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.melrolor.weblib.util.EnvUtil;
import com.tencent.smtt.sdk.QbSdk;

public class GZApp extends Application {

    private static GZApp instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate; application() returns null before this point, and showToast would
        // then have no context.
        instance = this;

        if (!EnvUtil.isX5Disabled()) {
            initX5();
        }
    }

    public static synchronized GZApp application() {
        return instance;
    }

    private void initX5() {
        // Both callbacks only log the initialization progress and do not change any state.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean is) {
                Log.e("YXActivity", "腾讯x5内核 onViewInitFinished is ==" + is);
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("YXActivity", "腾讯x5内核 onCoreInitFinished");
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    public SharedPreferences getDevicePreferences() {
        // Opens the same named private preferences file on every call.
        return getApplicationContext().getSharedPreferences(
                "game_user_gzyx", MODE_PRIVATE);
    }

    public static void showToast(String msg) {
        Toast.makeText(GZApp.application(), msg, Toast.LENGTH_SHORT).show();
    }
}
