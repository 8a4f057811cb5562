/*
 * Builds event tracking requests and keeps the session id returned by the server. trackEvent takes
 * the common parameters from sender and turns them into a query string with buildTrackingUrl,
 * where some values pass through Utils.swapBase64Pairs. It appends one URL-encoded JSON event from
 * buildEventJson and sends the request through sender, with this object as the callback.
 * onResponse reads the first Set-Cookie header into sessionParams, and later events take its
 * sessionid entry. Events sent before any such response therefore carry no session id. The first
 * OPEN action also has its label replaced once, tracked by a shared preference flag.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.tracking;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import cn.sydania.ads.gtch.google.com.playmadsdk.Constants;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.common.TimeUtils;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.TrackingClient;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.DefaultTrackingClient;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.TrackingCallback;
import cn.sydania.ads.gtch.google.com.playmadsdk.util.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类用于追踪APP用户的操作并发送此类数据到服务器
 */
public class EventTracker implements TrackingCallback, TrackingService {
    private Context context;                                        //上下文的引用
    private TrackingClient<Object> sender;                          //用于发送操作信息
    private cn.sydania.ads.gtch.google.com.playmadsdk.log.Logger logger;         //log
    private Map<String, String> sessionParams;                      //保存本次会话的标识（cookie会在onResponse中获取设置）

    /**
     * 带参构造
     * @param context 上下文引用
     * @param logger Log输出类的引用
     */
    public EventTracker(Context context, cn.sydania.ads.gtch.google.com.playmadsdk.log.Logger logger) {
        this.logger = logger;
        this.context = context;
        // init runs once here, before any request goes through sender.
        sender = new DefaultTrackingClient(context);
        sender.init();
    }

    /**
     * 检测当前是否所需的权限都以申请
     * @param context 上下文引用
     * @return 当前是否所需权限
     */
    @Override
    public boolean hasRequiredPermissions(Context context) {
        String[] required = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE
        };
        // The decision is delegated to sender, which is given these four permission names.
        return sender.hasPermissions(context, required);
    }

    /**
     * 上传本次会话下的操作或事件
     * @param category 事件类别
     * @param action 事件操作
     * @param label 事件标签
     * @param value 事件值
     */
    @Override
    public void trackEvent(String category, String action, String label, Number value) {
        String trackUrl = buildTrackingUrl(sender.getParams()); //构建路径（基地址 + 参数）
        StringBuffer sb = new StringBuffer();

        //获取本次session
        String sessionid = null;
        // sessionParams stays null until a response carrying Set-Cookie arrives, so early events
        // send a null session id.
        if (sessionParams != null) {
            sessionid = sessionParams.get("sessionid");
        }

        //首次open时替换label，并记录已open
        if (action.equals(Constants.EventActions.OPEN.name())) {
            // The flag defaults to true, so only the first OPEN after the preference file is
            // created takes this branch. apply then stores false asynchronously, and later OPEN
            // events keep their own label.
            SharedPreferences mSharedPreferences = context.getSharedPreferences("cn.sydania.pref", Context.MODE_PRIVATE);
            if (mSharedPreferences.getBoolean("", true)) {
                label = "";
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("", false);
                editor.apply();
            }
        }

        //拼接事件参数
        Utils.appendParam(sb, "", buildEventJson(sessionid, category,action, label, value));
        //将首个参数前的符号替换为"&"
        sb.replace(0,1,"&");

        //发送！
        sender.request(trackUrl.concat(sb.toString()), null, this);
        logger.outputToConsole(Constants.LogLevel.INFO, "Send Event URL: " + trackUrl.concat(sb.toString()));
    }

    /**
     * 自定义request的回应处理
     * @param statusCode 请求后返回的结果码
     * @param headers headers里面可用获得本次会话的cookie
     * @param stream 返回的流
     */
    @Override
    public void onResponse(int statusCode, Map<String, List<String>> headers, InputStream stream) {
        // Failures arrive with status -1 and null headers and are skipped. The status code itself
        // is not checked, so any response with Set-Cookie updates the session.
        try {
            //保存sessionId
            if (headers != null) {
                if (sessionParams == null) {
                    sessionParams = new HashMap<>();
                }
                // Only the first Set-Cookie value is read. With no such header the lookup throws,
                // and the catch below leaves sessionParams unchanged. For SESSIONID=abc; Path=/
                // the map gets sessionid=abc and path=/.
                String[] params = headers.get("Set-Cookie").get(0).split(";");
                if (params.length > 0) {
                    for (String param : params) {
                        String[] kv = param.split("=");
                        // Parts without =, such as HttpOnly, are skipped; an existing key is
                        // overwritten.
                        if (kv.length > 1) {
                            sessionParams.put(kv[0].trim().toLowerCase(), kv[1].trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建json字符串
     * @param sessionId 会话标识
     * @param category 事件类别
     * @param action 事件操作
     * @param label 事件标签
     * @param value 事件值
     */
    private String buildEventJson(String sessionId, String category, String action, String label, Number value) {
        // Stays null if a JSONException occurs, and appendParam then adds nothing for the event.
        String eventJson = null;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("", sessionId);
            object.put("", category);
            object.put("act", action);
            object.put("", label);
            // org.json removes a key that is put with a null value, so an event with no value has
            // no val entry.
            object.put("val", value);
            object.put("utc", TimeUtils.getUtcTime());
            // The event is wrapped as the single element of an array held by the outer object.
            jsonArray.put(object);
            jsonObject.put("", jsonArray);

            eventJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventJson;
    }

    /**
     * 将键值对构建成能用于请求的url;保护数据（基地址 + 参数 + base64编码）
     * @param params 需要上传的参数键值对Map
     */
    private String buildTrackingUrl(Map<String, String> params) {
        // Null params give a null URL; an empty map gives the bare base address.
        String url = null;
        if (params != null) {
            StringBuffer sb = new StringBuffer();

            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();

                String key = entry.getKey();
                // Values for the listed keys, did among them, go through swapBase64Pairs before
                // URL encoding; all other values are only URL-encoded.
                if (key.equals("") ||
                        key.equals("did") ||
                        key.equals("") ||
                        key.equals("") ||
                        key.equals("")) {
                    Utils.appendParam(sb, key, Utils.swapBase64Pairs(entry.getValue()));
                } else {
                    Utils.appendParam(sb, key, entry.getValue());
                }
            }

            // The first appendParam call added ?, so prefixing the base address yields
            // base?k1=v1&k2=v2. Entries with null or empty values were already skipped by
            // appendParam.
            url = sb.insert(0, "https://tracking.example/api/engine/tracking/event").toString();
        }
        return url;
    }
}
