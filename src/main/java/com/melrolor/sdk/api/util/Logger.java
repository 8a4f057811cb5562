/*
 * Sends SDK messages to logcat and optionally to a log file, each tagged with the calling thread
 * and source position, and runs a polling loop that copies the device logcat into a rolling file
 * and can post it to a server. The three public flags are shared static state read on every call.
 * uploadLogs does not return while fileLogEnabled or uploadEnabled stays true, so it must run off
 * the main thread; clearing both flags ends it after the current pass.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.util.Log;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.HttpClient;
import com.melrolor.sdk.api.network.SdkPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging tool category
 *
 */
public class Logger {

    public static boolean debugEnabled = false;

    public static boolean fileLogEnabled = false;

    public static boolean uploadEnabled = false;

    /**
     * The caller info is appended before either flag is checked, so the stack walk runs even when
     * both outputs are off; if getCallerInfo returns null, concatenation appends the text "null".
     */
    public static void logDebug(String msg) {
        msg += getCallerInfo();
        if (debugEnabled) {
            Log.d("demo_sdk", msg);
        }
        if (fileLogEnabled) {
            File file = new File(FileStorage.getLogDir(), "log_demo.log");
            FileStorage.appendLineToFile(msg, file);
        }
    }

    /**
     * Logs an error message
     *
     * @param msg s
     */
    public static void logError(String msg) {
        Log.e("demo_sdk", msg);
    }

    /**
     * Returns the first stack frame that is not native, not in Thread (the getStackTrace call
     * itself) and not in Logger, which is the code that called logDebug.
     */
    private static String getCallerInfo() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements != null) {
            for (StackTraceElement ste : stackTraceElements) {
                if (ste.isNativeMethod()) {
                    continue;
                }
                if (ste.getClassName().equals(Thread.class.getName())) {
                    continue;
                }
                if (ste.getClassName().equals(Logger.class.getName())) {
                    continue;
                }
                return "[ Thread:" + Thread.currentThread().getName() + ", " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":"
                        + ste.getLineNumber() + ") ]";
            }
        }
        return null;
    }

    /**
     * The request is built once, before looping: the base params plus user id and type "1", with
     * the sign value moved out of the body into key so it is hashed but never sent. With no stored
     * user, or after a JSON error, reqJSONs stays null, so logs are still saved but never
     * uploaded.
     */
    public static void uploadLogs(Context context) {
        Users users;
        JSONObject reqJSONs = null;
        String key = null;
        String timestamps;
        try {
            users = SdkPreferences.getInstance().getUser(context);
            if (null != users) {
                reqJSONs = ApiService.API.buildBaseParams(context);
                reqJSONs.put("user_id", users.getUserId());
                reqJSONs.put("type", "1");
                key = reqJSONs.getString("gzyx_sign");
                reqJSONs.remove("gzyx_sign");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            reqJSONs = null;
        }
        logDebug("开始保存日志-----" + fileLogEnabled + "上传日志" + uploadEnabled);
        // Both flags are reread on every pass, so another thread can stop the loop or switch
        // uploading on or off.
        while (fileLogEnabled || uploadEnabled) {
            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                /*
                 * 注意logcat后面加"-v time"这样打出来的日志才有时间等基础信息
                 */
                String[] logcat = new String[]{"logcat", "-d",
                        "-v", "time"};
                String[] logcatClear = new String[]{"logcat", "-c"};
                Process p = Runtime.getRuntime().exec(logcat);
                reader = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String str;
                File file = new File(FileStorage.getLogDir(), "log_all.log");
                // Above 1024 KB (for example 1,100,000 bytes / 1024 = 1074) the file is renamed
                // after the current time, and the append below starts a new log_all.log.
                if (file.exists() && file.length() / 1024 > 1024) {
                    File newFile = new File(file.getParent(), CommonUtils.getCurrentDateTime() + ".log");
                    file.renameTo(newFile);
                }
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                while ((str = reader.readLine()) != null) {
                    writer.write(str);
                    writer.newLine();
                    sb.append(str).append("\r\n");
                }
                writer.flush();
                // The buffer is cleared once the dump is read, so each pass only gets lines that
                // are new since the last pass.
                Runtime.getRuntime().exec(logcatClear);// 清理logcat，一定要做，不然会重复打印
                // A dump of 20 characters or fewer is not posted. The same request object is
                // reused, so content, timestamp and sign are overwritten on each pass; the sign is
                // the MD5 of user id, game id, channel id, timestamp and key joined in that order.
                if (uploadEnabled && sb.length() > 20 && null != reqJSONs) {
                    try {
                        reqJSONs.put("content", sb.toString());
                        timestamps = CommonUtils.getTimestamp();
                        reqJSONs.put("timestamp", timestamps);
                        String signs = CommonUtils.md5(reqJSONs.getString("user_id")
                                + reqJSONs.getString("game_id") + reqJSONs.getString("channel_id") + timestamps + key);
                        reqJSONs.put("sign", signs);
                        HttpClient.post("https://app.sdk-host.example/AppCatch/add", reqJSONs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An interrupt is only printed and the loop goes on, so interrupting the thread does
            // not stop it.
            try {
                // 隔多长时间抓取一次日志，单位毫秒
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
