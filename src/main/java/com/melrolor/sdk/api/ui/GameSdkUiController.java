/*
 * Drives an SDK's in-game screens from a host Activity. Each screen (login, payment, account menu,
 * update, exit, real-name check, web popup) is one SDK activity launched with a numeric tag, and
 * onActivityResult sends the returned results on to the GameCallback. A successful login shows the
 * floating menu and binds the WebSocket service, whose pushed counts feed the menu badge, then
 * reloads user info and queued popups. The host must forward its lifecycle: onResume reshows the
 * menu and polls any order left by the web payment bridge, onPause hides the menu, and onDestroy
 * removes it and unbinds. A forced update sets a flag that blocks every later screen launch.
 */
package com.melrolor.sdk.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.melrolor.sdk.api.callback.GameCallback;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.socket.MessageCallback;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.fragment.JsBridge;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.FloatingMenuView;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;
import com.melrolor.sdk.api.util.SdkInitializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkUiController implements MessageCallback {
    protected Activity activity;
    private GameCallback listener;
    /**
     * Guards onCreate against opening the login screen twice; every onResume clears it.
     */
    private boolean loginOpened;
    /**
     * Whole-unit amount from the last pay order, reported back by the order-state poll in
     * onResume.
     */
    private int payAmount;
    /**
     * True while an order-state query started by onResume is pending, so another resume doesn't
     * start a second one; the query's onFinish clears it.
     */
    private boolean payInProgress;
    /**
     * Once true, startGameActivity returns without launching anything for the rest of this
     * controller's life; nothing resets it.
     */
    private boolean forceUpdate;
    private FloatingMenuView floatMenu;
    /**
     * Set by showFloatMenu even when the activity was already destroyed and no view was made; only
     * dismissFloatMenu clears it.
     */
    private boolean menuShowing;
    /**
     * Held from connect until disconnect or binding death.
     */
    private WebSocketService.LocalBinder socketBinder;
    /**
     * Records that bindService was called, so unbindSocketService unbinds once per bind.
     */
    private boolean serviceBound;
    /**
     * On connect it registers this controller as the binder's message callback, which is how
     * pushed socket messages reach onMessage.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logDebug("----onServiceConnected---------");
            if (service != null && service instanceof WebSocketService.LocalBinder) {
                //获取到服务的Binder实例
                socketBinder = (WebSocketService.LocalBinder) service;
                socketBinder.setMessageCallback(GameSdkUiController.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug("----onServiceDisconnected---------");
            socketBinder = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Logger.logDebug("----onBindingDied---------");
            socketBinder = null;
        }
    };

    /**
     * Reads the log settings and initialises the SDK before any screen can open. Each of the two
     * log options starts the same service with SERVICE_TYPE 2, so with both set startService is
     * called twice.
     */
    public GameSdkUiController(Activity activity, GameCallback listener) {
        this.activity = activity;
        this.listener = listener;

        // Sets the baseline; the two branches below can only switch debug logging on, never off.
        Logger.debugEnabled = SdkPreferences.getInstance().isDebugMode(activity.getApplicationContext());

        SdkInitializer.getInstance().init(activity.getApplicationContext());

        if (SdkPreferences.getInstance().isSaveLog(activity.getApplicationContext())) {
            Logger.debugEnabled = true;
            Logger.fileLogEnabled = true;
            Intent intent = new Intent(activity, DownloadService.class);
            intent.putExtra("SERVICE_TYPE", 2);
            activity.startService(intent);
        }

        if (SdkPreferences.getInstance().isUpdateLogUser(activity.getApplicationContext())) {
            Logger.debugEnabled = true;
            Logger.uploadEnabled = true;
            Intent intent = new Intent(activity, DownloadService.class);
            intent.putExtra("SERVICE_TYPE", 2);
            activity.startService(intent);
        }

    }

    /**
     * Runs on every successful login. The intent uses the stored activity as its context, but the
     * binding goes through the activity passed in, and that activity is the one
     * unbindSocketService must be given.
     */
    private void bindSocketService(Activity activity) {
        if (activity != null) {
            // Set before binding so a later unbind still happens even if the connection hasn't
            // arrived yet.
            serviceBound = true;
            Intent intent = new Intent(GameSdkUiController.this.activity, WebSocketService.class);
            activity.bindService(intent, serviceConnection, Activity.BIND_AUTO_CREATE); //自动创建服务
            Logger.logDebug("******activity绑定了服务******");
        }
    }

    /**
     * Does nothing when not bound, so onSwitchAccount followed by onDestroy unbinds only once.
     */
    private void unbindSocketService(Activity activity) {
        if (serviceBound) {
            serviceBound = false;
            activity.unbindService(serviceConnection);
            Logger.logDebug("******activity解绑了服务******");
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject object = new JSONObject(message);
            String type = object.getString("msgtype");
            if (!TextUtils.isEmpty(type)) {
                int number = object.getInt("number");
                if (type.equals("kefu")) {
                    FloatingMenuView.sServiceCount = number;
                } else if (type.equals("message")) {
                    FloatingMenuView.sMessageCount = number;
                }
                refreshBadge();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the login screen (tag 31), whose result comes back through onActivityResult.
     */
    protected void onCreate(Activity activity) {
        if (loginOpened) {
            //防重复
            Logger.logDebug("*********重复打开果子登录界面***********");
        } else {
            loginOpened = true;
            Logger.logDebug("*********打开果子登录界面***********");
            startGameActivity(activity, 31, null);
        }

    }

    /**
     * Removes the floating menu, clears the saved login and drops the socket binding, then tells
     * the game with code 0.
     */
    protected void onSwitchAccount() {
        dismissFloatMenu();

        Logger.logDebug("*********调用了切换账号通知***********");
        if (activity != null) {
            SdkPreferences.getInstance().clearLoginInfo(activity.getApplicationContext());
            unbindSocketService(activity);
        }

        if (listener != null) {
            listener.switchAccountNotify(0);
        }
    }

    /**
     * user must be non-null, since it is logged with toString. The order is: game notified, menu
     * shown, real-name screen if needed, then binding and refresh.
     */
    protected void onLoginSuccess(int code, final Users user) {
        Logger.logDebug("*****登录成功**************" + user.toString());
        if (listener != null) {
            listener.loginNotify(code, user);
        }

        showFloatMenu();

        // Opens the real-name screen only when the server asks for it (idcard_status "1"). The
        // extra is "1" when it forces it (idcard_force_verify "1"), else "0".
        if (activity != null && !TextUtils.isEmpty(user.getIdcardStatus()) && user.getIdcardStatus().equals("1")) {
            if (!TextUtils.isEmpty(user.getIdcardForceVerify()) && user.getIdcardForceVerify().equals("1")) {
                startGameActivity(activity, 35, "1");
            } else {
                startGameActivity(activity, 35, "0");
            }
        }

        // Pushed badge counts can only arrive after a login, because the socket is bound here.
        if (activity != null) {
            bindSocketService(activity);
            refreshNotifications();
        }
    }

    /**
     * Loads popups after the user-info reload whether that reload succeeded or failed.
     */
    private void refreshNotifications() {
        ApiService.API.loadUserInfo(activity.getApplicationContext(), true, new LoginCallback() {
            @Override
            public void onSuccess(int code, String data) {
                loadPopups();
            }

            @Override
            public void onFailure(int code, String data) {
                loadPopups();
            }
        });
    }

    /**
     * Reads a reply shaped like {"data":{"num":n,"pop":[...]}}. num replaces the message count,
     * and a non-empty pop array is copied into a list and shown one by one.
     */
    private void loadPopups() {
        if (activity != null) {
            ApiService.API.getPopMsg(activity.getApplicationContext(), new JsonResponseCallback() {
                @Override
                protected void onSuccess(Object data) {
                    handleResult((JSONObject) data);
                }

                @Override
                protected Object parseData(JSONObject json) {
                    return toResult(json);
                }

                protected JSONObject toResult(JSONObject json) {
                    return json;
                }

                protected void handleResult(JSONObject result) {
                    // isNull is true both for an absent key and for a JSON null, so either skips
                    // the reply.
                    if (!result.isNull("data")) {
                        try {
                            JSONObject data = result.getJSONObject("data");
                            if (data != null) {
                                if (!data.isNull("num")) {
                                    FloatingMenuView.sMessageCount = data.getInt("num");
                                    refreshBadge();
                                }
                                // With this inner try, a malformed pop array is only logged, and
                                // the num count already applied stays.
                                try {
                                    if (!data.isNull("pop")) {
                                        JSONArray popups = data.getJSONArray("pop");
                                        if (popups != null && popups.length() > 0) {
                                            ArrayList<JSONObject> list = new ArrayList<>();
                                            for (int i = 0; i < popups.length(); i++) {
                                                list.add(popups.getJSONObject(i));
                                            }
                                            showPopupQueue(list);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                protected void onJsonResult(JSONObject json) {

                }

                @Override
                protected void onError(String error) {

                }

                @Override
                protected void onFinish() {

                }
            });
        }
    }

    /**
     * Takes popups from the front of the queue. The head is marked read on the server before it is
     * shown, whatever way it is shown, and that reply is ignored. The queue stops when it is empty
     * or the activity is destroyed.
     */
    private void showPopupQueue(final ArrayList<JSONObject> queue) {
        if (!CommonUtils.isActivityDestroyed(activity) && queue != null && queue.size() > 0) {
            try {
                JSONObject popup = queue.get(0);
                ApiService.API.readPopMsg(activity.getApplicationContext(), popup.getString("id"), new JsonResponseCallback() {
                    @Override
                    protected void onSuccess(Object data) {

                    }

                    @Override
                    protected Object parseData(JSONObject json) {
                        return json;
                    }

                    @Override
                    protected void onJsonResult(JSONObject json) {

                    }

                    @Override
                    protected void onError(String error) {

                    }

                    @Override
                    protected void onFinish() {

                    }
                });

                // A missing open_way counts as 1, a dialog. Only 2 opens a web page, and that
                // needs a URL starting with "http"; the rest of the queue follows it.
                int openWay = !popup.isNull("open_way") ? popup.getInt("open_way") : 1;
                // Web popups don't wait for the user: the rest of the queue is processed at once,
                // even when the URL was rejected.
                if (openWay == 2) {
                    queue.remove(0);
                    String url = !popup.isNull("web_url") ? popup.getString("web_url") : null;
                    if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                        startGameActivity(activity, 36, url);
                    }
                    showPopupQueue(queue);
                } else {
                    // Size is checked before removing the head, so 1 means this popup is the last.
                    // With 3 queued, the first two dialogs offer a "next" button and the last
                    // offers only close.
                    String rightText = queue.size() == 1 ? null : "下一条";
                    queue.remove(0);
                    // title and message are required; a missing one throws and ends the rest of
                    // the queue.
                    DialogContent content = new DialogContent(popup.getString("title"), popup.getString("message"), "关闭", rightText);
                    // The left (close) button does nothing, so closing drops any popups still in
                    // the queue.
                    new MessageDialog(activity, content, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onLeftClick(View button) {

                        }

                        @Override
                        public void onRightClick(View button) {
                            showPopupQueue(queue);
                        }
                    }).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any code other than -1 also reloads user info and popups; a failure only notifies the game.
     */
    protected void onPayResult(int code, String data) {
        if (listener != null) {
            listener.payNotify(code, data);
        }

        if (code != -1) {
            refreshNotifications();
        }

        Logger.logDebug("********支付结果通知*********" + data);
    }

    /**
     * Stores the amount, then opens the pay screen (tag 32) with the order JSON. If total_fee is
     * missing, payAmount keeps the previous order's value.
     */
    protected void pay(final Activity activity, JSONObject order) {
        if (CommonUtils.isActivityDestroyed(activity) || order == null) {
            Logger.logError("pay Activity == null");
            return;
        }
        try {
            // Integer division, e.g. a total_fee of 1999 gives 19.
            payAmount = order.getInt("total_fee") / 100;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startGameActivity(activity, 32, order.toString());
    }

    /**
     * Forwards the server's answer to submitDataNotify: 0 with the reply JSON on success, or -1
     * with the JSON from onJsonResult or the text from onError.
     */
    protected void payWithContext(Context context, JSONObject data) {
        if (context == null) {
            return;
        }
        ApiService.API.recordClientData(context, data, new JsonResponseCallback() {
            @Override
            protected void onSuccess(Object data) {
                handleResult((JSONObject) data);
            }

            @Override
            protected Object parseData(JSONObject json) {
                return toResult(json);
            }

            protected JSONObject toResult(JSONObject json) {
                return json;
            }

            protected void handleResult(JSONObject result) {
                listener.submitDataNotify(0, result.toString());
            }

            @Override
            protected void onJsonResult(JSONObject json) {
                listener.submitDataNotify(-1, json.toString());
            }

            @Override
            protected void onError(String error) {
                listener.submitDataNotify(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * Sends args to createRole and reports through createRoleNotify with the same 0 / -1 scheme as
     * payWithContext.
     */
    protected void login(Context context, JSONObject args) {
        if (context == null) {
            return;
        }

        ApiService.API.createRole(context, args, new JsonResponseCallback() {
            @Override
            protected void onSuccess(Object data) {
                handleResult((JSONObject) data);
            }

            @Override
            protected Object parseData(JSONObject json) {
                return toResult(json);
            }

            protected JSONObject toResult(JSONObject json) {
                return json;
            }

            protected void handleResult(JSONObject result) {
                listener.createRoleNotify(0, result.toString());
            }

            @Override
            protected void onJsonResult(JSONObject json) {
                listener.createRoleNotify(-1, json.toString());
            }

            @Override
            protected void onError(String error) {
                listener.createRoleNotify(-1, error);
            }

            @Override
            protected void onFinish() {

            }
        });
    }

    /**
     * Opens the screen for tag 34, whose result goes to listener.exitGame.
     */
    protected void onStart(Activity activity) {
        startGameActivity(activity, 34, null);
    }

    /**
     * A result counts only when the request code and result code are the same tag and data is
     * present; anything else is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("返回游戏*****requestCode=" + requestCode + "resultCode=" + resultCode + "data=" + data);
        if (requestCode == 31 && resultCode == 31 && data != null) {
            Users user = data.getParcelableExtra("ACTIVITY_SEND_DATA");
            onLoginSuccess(0, user);
        } else if (requestCode == 32 && resultCode == 32 && data != null) {
            int code = data.getIntExtra("ACTIVITY_SEND_CODE", -1);
            String info = data.getStringExtra("ACTIVITY_SEND_DATA");
            onPayResult(code, info);
        } else if (requestCode == 30 && resultCode == 30 && data != null) {
            // Tag 30 switches account only when the returned int is also 30; any other value
            // leaves the login as it is.
            if (data.getIntExtra("ACTIVITY_SEND_DATA", 0) == 30) {
                onSwitchAccount();
            }
        } else if (requestCode == 34 && resultCode == 34 && data != null) {
            // The exit code defaults to 1 when the extra is missing.
            listener.exitGame(data.getIntExtra("ACTIVITY_SEND_DATA", 1));
        }
    }

    /**
     * Clears the login guard and brings back the menu hidden in onPause. If the payment page left
     * an order id in JsBridge, it queries the order state and reports the result through
     * onPayResult.
     */
    protected void onResume(final Activity activity) {
        loginOpened = false;
        Logger.logDebug("********onResume*********");
        if (floatMenu != null) {
            floatMenu.show();
            refreshBadge();
        }

        //从支付界面返回
        if (!payInProgress && JsBridge.orderId != null) {
            payInProgress = true;
            final JSONObject payInfo = new JSONObject();
            try {
                payInfo.put("total_fee", payAmount);
                payInfo.put("order_id", JsBridge.orderId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //查询订单状态
            ApiService.API.getOrderState(activity.getApplicationContext(), new JsonResponseCallback() {
                @Override
                protected void onSuccess(Object data) {
                    handleResult((JSONObject) data);
                }

                @Override
                protected Object parseData(JSONObject json) {
                    return toResult(json);
                }

                protected JSONObject toResult(JSONObject json) {
                    return json;
                }

                protected void handleResult(JSONObject result) {
                    if (listener != null) {
                        try {
                            JSONObject data = result.getJSONObject("data");
                            // e.g. {"data":{"status":"1"}} reports code 0 with payInfo such as
                            // {"total_fee":19,"order_id":...}; any other status, a missing key or
                            // an error reports -1.
                            if (data.getString("status").equals("1")) {
                                onPayResult(0, payInfo.toString());
                            } else {
                                onPayResult(-1, payInfo.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onPayResult(-1, payInfo.toString());
                        }
                    }
                }

                @Override
                protected void onJsonResult(JSONObject json) {
                    onPayResult(-1, payInfo.toString());
                }

                @Override
                protected void onError(String error) {
                    onPayResult(-1, payInfo.toString());
                }

                @Override
                protected void onFinish() {
                    // Clearing the id here stops later resumes from polling the same order again.
                    JsBridge.orderId = null;
                    payInProgress = false;
                }
            });
        }

    }

    /**
     * Hides the menu without destroying it, so onResume can show the same view again.
     */
    protected void onPause(Activity activity) {
        Logger.logDebug("*******onPause**********");
        if (floatMenu != null) {
            floatMenu.hide();
        }
    }

    /**
     * Must get the same activity that bindSocketService used, because unbinding goes through it.
     */
    protected void onDestroy(Activity activity) {
        dismissFloatMenu();
        unbindSocketService(activity);
    }

    // The fragment tag is also used as the request code for the result.
    private void startGameActivity(Activity activity, int showFragmentTag, String data) {
        // After a forced update or with no activity, nothing launches, including login and
        // payment.
        if (forceUpdate || activity == null) {
            return;
        }
        Intent intent = new Intent();
        // The screen is found by class name inside the host app's package; the data extra is set
        // even when it is null.
        intent.setClassName(activity.getPackageName(), "com.melrolor.sdk.ui.GZYXActivity");
        intent.putExtra("SHOW_TAG_FRAGMENT", showFragmentTag);
        intent.putExtra("ACTIVITY_SEND_DATA", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, showFragmentTag);
    }

    /**
     * Builds the menu once per login; menuShowing blocks a rebuild until dismissFloatMenu. A click
     * within the fast-click window is ignored. With no saved default user a click runs the account
     * switch; otherwise it opens the account screen (tag 30).
     */
    private void showFloatMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        if (CommonUtils.isActivityDestroyed(activity)) {
            Logger.logError("showFloatMenuView mMenuView != null");
        } else {
            try {
                floatMenu = new FloatingMenuView(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CommonUtils.isFastClick()) {
                            if (SdkPreferences.getInstance().getDefaultUserLogin(activity.getApplicationContext()) == null) {
                                onSwitchAccount();
                            } else {
                                startGameActivity(activity, 30, null);
                            }
                        }
                    }
                });
                floatMenu.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The badge shows the sum of both counts, e.g. 2 messages and 1 service gives 3. The counts
     * are static on FloatingMenuView, so they carry over to a newly built menu. The log line
     * prints only the message count.
     */
    private void refreshBadge() {
        if (activity != null && floatMenu != null) {
            floatMenu.setBadgeText(FloatingMenuView.sMessageCount + FloatingMenuView.sServiceCount);
        }
        Logger.logDebug("设置球角标---" + (FloatingMenuView.sMessageCount));
    }

    private void dismissFloatMenu() {
        // Cleared first so that showFloatMenu can build a new menu even when no view exists.
        menuShowing = false;
        if (floatMenu != null) {
            floatMenu.hide();
            floatMenu.destroy();
            floatMenu = null;
        }
    }

    /**
     * On a reply holding both force_update and download_url, opens the update screen (tag 33) with
     * the whole reply. forceUpdate is set after that launch, and only when force_update is 1 and
     * the URL is non-empty, so the update screen itself still opens. A reply missing either key
     * throws and opens nothing.
     */
    protected void checkUpdate() {
        if (activity != null) {
            ApiService.API.checkLatestVersion(activity.getApplicationContext(), new JsonResponseCallback() {
                @Override
                protected void onSuccess(Object data) {
                    handleResult((JSONObject) data);
                }

                @Override
                protected Object parseData(JSONObject json) {
                    return toResult(json);
                }

                protected JSONObject toResult(JSONObject json) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return json;
                }

                protected void handleResult(JSONObject result) {
                    if (activity != null) {
                        try {
                            int forceFlag = result.getInt("force_update");
                            String url = result.getString("download_url");
                            startGameActivity(activity, 33, result.toString());
                            if (forceFlag == 1 && !TextUtils.isEmpty(url)) {
                                forceUpdate = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                protected void onJsonResult(JSONObject json) {

                }

                @Override
                protected void onError(String error) {

                }

                @Override
                protected void onFinish() {

                }
            });
        }
    }

}
