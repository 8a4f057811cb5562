/*
 * Hosts the web game in an X5WebActivity and connects it to an SdkLifecycle instance. initViews
 * creates the SDK from config values, but only in the single instance recorded as active. initData
 * then posts a delayed message that makes loginHandler start login. Activity lifecycle events and
 * onActivityResult are forwarded to the SDK. Calls from the page (pay, submitGameInfo, upGameInfo)
 * arrive as JSON strings, are parsed and passed on. SdkCallback results come back here: a
 * successful login loads the user's game URL, and exitGame with status 0 ends the process.
 */
package com.melrolor.web.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.launch.SdkCallback;
import com.melrolor.sdk.launch.SdkLauncher;
import com.melrolor.sdk.launch.SdkLifecycle;
import com.melrolor.weblib.util.ConfigReader;
import com.melrolor.weblib.ui.X5WebActivity;
import com.melrolor.xcqdjb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends X5WebActivity implements SdkCallback {

    /**
     * Null when initViews finished a duplicate instance; every use checks for null, so such an
     * instance forwards nothing.
     */
    private SdkLifecycle sdk;

    /**
     * Static, so it is shared by all instances; it lets only one instance create the SDK and is
     * cleared in onDestroy.
     */
    private static Activity activeActivity = null;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity; only what == 1 does anything.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    login();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Login here means calling sdk.onCreate(this); switchAccountNotify uses the same call to log
     * in again.
     */
    public void login() {
        if (sdk != null) {
            sdk.onCreate(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sdk != null) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void pay(String payInfo) {
        //发起支付
        try {
            if (sdk != null) {
                // Malformed payInfo shows a toast containing the raw string; when sdk is null the
                // string is not parsed at all.
                JSONObject json = new JSONObject(payInfo);
                sdk.pay(this, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            toast("请求参数错误" + payInfo);
        }
    }

    @Override
    public void submitGameInfo(String submitInfo) {

        //示例参数，未被使用

        Map<String, String> submitMap = new HashMap<>();
        submitMap.put("role_id", "1022202216459");
        submitMap.put("user_id", "6554570566");
        submitMap.put("role_name", "测试角色");
        submitMap.put("op_ip", "203.0.113.23");
        submitMap.put("cur_channel", "demochannel");
        submitMap.put("game_server", "238");
        submitMap.put("attach", "");
        submitMap.put("op_time", "201801101000");

        submitMap.put("game_id", "626526");
        submitMap.put("nonce_str", "AcSSmCFwoRdPgIlE");

        submitMap.put("sign", "3D099E4FB816311C68453CB0071906AB");
        try {
            if (sdk != null) {
                // A parse failure is only printed, and the page gets no result.
                JSONObject json = new JSONObject(submitInfo);
                sdk.payWithContext(getApplicationContext(), json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void upGameInfo(String upDataInfo) {

        //示例参数，未被使用

        Map<String, String> submitMap = new HashMap<>();
        submitMap.put("game_id", "626526");
        submitMap.put("user_id", "5585995051");
        submitMap.put("is_new", "0");

        submitMap.put("role_id", "1022202216459");
        submitMap.put("role_level", "66");
        submitMap.put("role_name", "测试角色");
        submitMap.put("server_id", "123");
        submitMap.put("power", "666");

        submitMap.put("login_time", "");
        submitMap.put("member_level", "1");
        submitMap.put("currency", "22");
        submitMap.put("bind_currency", "11");
        submitMap.put("point", "1");
        submitMap.put("role_create_time", "");
        submitMap.put("last_upgrade_time", "");
        submitMap.put("is_new", "");
        submitMap.put("req_type", "enter_game_data");

        try {
            if (sdk != null) {
                // Same pattern as submitGameInfo: parse, forward with the application context, and
                // only print on a JSON error.
                JSONObject json = new JSONObject(upDataInfo);
                sdk.login(getApplicationContext(), json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View createContentView() {
        // Inflated with a null parent; the base class decides where the view is attached.
        return LayoutInflater.from(this).inflate(R.layout.activity_main, null);
    }

    @Override
    protected void initViews() {
        // A second instance that appears while another is active finishes without creating the
        // SDK. The registered instance itself, or the first one when none is registered, becomes
        // the active one.
        if (!(activeActivity == null || activeActivity.equals(this))) {
            finish();
        } else {
            activeActivity = this;

            // The three arguments are read from config by key; values that are absent are passed
            // on as ConfigReader returns them.
            sdk = SdkLauncher.create(
                    this,
                    ConfigReader.getValue(getApplicationContext(), "game_id"),
                    ConfigReader.getValue(getApplicationContext(), "channel_id"),
                    ConfigReader.getValue(getApplicationContext(), "game_scret")
            );
        }
    }

    @Override
    protected void initData() {
        // Posts what == 1 after 500 ms, which loginHandler maps to login().
        loginHandler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * super is not called, so Back does not close the activity; it only calls sdk.onStart(this).
     */
    @Override
    public void onBackPressed() {
        if (sdk != null) {
            sdk.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sdk != null) {
            sdk.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("MainActivity", "onPause");

        if (sdk != null) {
            sdk.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("MainActivity", "onDestroy");
        // Cleared only when this instance is the registered one, so a finished duplicate cannot
        // unregister the active instance.
        if (activeActivity == this) activeActivity = null;
        if (sdk != null) {
            sdk.onDestroy(this);
        }
    }

    /**
     * status is ignored, and the page is loaded from the game URL carried by user.
     */
    @Override
    public void loginNotify(int status, Users user) {

        //登录成功回调
        loadPage(user.getGameUrl());
    }

    @Override
    public void switchAccountNotify(int status) {
        //账号切换回调

        if (sdk != null) {
            sdk.onCreate(this);
        }
    }

    @Override
    public void payNotify(int status, String msg) {
        Log.d("MainActivity", status + "支付通知" + msg);
    }

    @Override
    public void submitDataNotify(int status, String msg) {
        Log.d("MainActivity", status + "提交用户信息" + msg);
    }

    @Override
    public void createRoleNotify(int status, String msg) {
        Log.d("MainActivity", status + "创建角色" + msg);
    }

    /**
     * Only status 0 exits: finish() followed by System.exit(0) ends the process, and every other
     * status is ignored.
     */
    @Override
    public void exitGame(int status) {
        //0 退出游戏
        if (status == 0) {
            finish();
            System.exit(0);
        }
    }
}
