/*
 * Singleton crash reporter. init stores the context, remembers the current default
 * uncaught-exception handler, installs itself in its place, and tries to upload any crash log
 * already on disk. The first uncaught exception after init is written as a text report to
 * FileStorage's error log file, an upload is started, and the throwable is passed to the previous
 * handler. Uploads run on a new thread, post the log with signed parameters, and rename the file
 * after success. init must run before a crash for the report to carry app and user details.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.HttpClient;
import com.melrolor.sdk.api.network.SdkPreferences;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitializer implements Thread.UncaughtExceptionHandler {
    private Context context;
    private static SdkInitializer instance;
    /**
     * Set on the first uncaught exception and cleared only by init, so later exceptions are
     * neither logged nor forwarded.
     */
    private boolean handlingCrash;
    /**
     * Holds the handler installed before init. If init runs twice, this becomes the instance
     * itself, and handlingCrash stops the forwarded call from looping.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Creates the single shared instance lazily, under the class lock.
     */
    public static synchronized SdkInitializer getInstance() {
        if (instance == null) {
            synchronized (SdkInitializer.class) {
                if (instance == null) {
                    instance = new SdkInitializer();
                }
            }
        }

        return instance;
    }

    public void init(final Context context) {
        this.context = context;
        this.handlingCrash = false;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.uploadCrashLogs();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (!this.handlingCrash) {
            this.handlingCrash = true;
            throwable.printStackTrace();
            boolean handled = this.saveCrashLog(throwable);
            // saveCrashLog returns false on every path, so any previous handler receives the crash
            // once the report is written.
            if (!handled && this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, throwable);
            }

        }
    }

    private boolean saveCrashLog(Throwable throwable) {
        if (throwable != null) {
            try {
                String report = buildCrashReport(throwable);
                File crashFile = FileStorage.getErrorLogFile(this.context);
                FileStorage.writeStringToFile(report, crashFile, true);
                // Starts a new upload so the report just written can be sent. The upload runs on
                // its own thread.
                if (this.context != null) {
                    this.uploadCrashLogs();
                }

                return false;
            } catch (Exception e) {
                ;
            }
        }

        return false;
    }

    private void uploadCrashLogs() {
        final File logFile = FileStorage.getErrorLogFile(this.context);
        // A file that is missing or shorter than 10 bytes is not uploaded.
        if(logFile != null && logFile.exists() && logFile.length() >= 10L) {
            Logger.logDebug("发现异常，准备上传异常日志");
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    String exceptionLog = FileStorage.readFileToString(logFile);
                    if(!TextUtils.isEmpty(exceptionLog) && SdkInitializer.this.context != null) {
                        try {
                            JSONObject params = ApiService.API.buildBaseParams(SdkInitializer.this.context);
                            Users user = SdkPreferences.getInstance().getUser(SdkInitializer.this.context);
                            if(user != null) {
                                params.put("user_id", user.getUserId());
                            } else {
                                params.put("user_id", "-1");
                            }

                            params.put("type", "2");
                            // The signing secret is taken out of the payload and used only inside
                            // the sign hash. getString throws JSONException if the base params
                            // lack it, and the catch only prints that.
                            String gzyx_sign = params.getString("gzyx_sign");
                            params.remove("gzyx_sign");
                            params.put("content", exceptionLog);
                            String timestamp = CommonUtils.getTimestamp();
                            params.put("timestamp", timestamp);
                            // sign is md5 of user_id, game_id, channel_id, timestamp and the
                            // secret, joined in that order with no separator.
                            params.put("sign", CommonUtils.md5(params.getString("user_id") + params.getString("game_id") + params.getString("channel_id") + timestamp + gzyx_sign));
                            Logger.logDebug("正在上传异常日志");
                            JSONObject response = HttpClient.post("https://api.example/AppCatch/add", params);
                            // Only a res_code equal to the string 0 counts as success. Any other
                            // response leaves the file under its name for a later upload.
                            if(response != null && response.getString("res_code").equals("0") && logFile.exists()) {
                                // The log is renamed to a name with a date-time prefix rather than
                                // removed, so no file remains under the old name to be uploaded
                                // again.
                                logFile.renameTo(new File(logFile.getParent(), CommonUtils.getCurrentDateTime() + "-log_error.log"));
                                Logger.logDebug("删除了保存的异常文件");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            })).start();
        }
    }

    /**
     * Builds the report: app version, request parameters, user, screen and network details when a
     * context is set, then OS, vendor, model and the stack trace between star lines. A null
     * throwable gives a single line.
     */
    private String buildCrashReport(Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        if (throwable != null) {
            if (context != null) {
                try {
                    // A missing package skips only the version line, and the rest of the report is
                    // still built.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    sb.append("App Version：" + packageInfo.versionName);
                    sb.append("***" + packageInfo.versionCode);
                    sb.append("***" + packageInfo.packageName + "\n");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                JSONObject requestParams = ApiService.API.buildBaseParams(context);
                // the signing secret must not end up in the log file
                requestParams.remove("gzyx_sign");
                sb.append("请求参数：" + requestParams.toString() + "\n");
                Users user = SdkPreferences.getInstance().getUser(this.context);
                if(user != null) {
                    sb.append("用户信息=" + user.toString() + "\n");
                }

                sb.append(DeviceInfo.getScreenInfo(this.context));
                // The appended legend maps network type codes 0 to 3 to no network, WIFI, WAP and
                // NET.
                sb.append("网络类型：" + DeviceInfo.getNetworkType(context) + "***0：没有网络 1：WIFI网络 2：WAP网络 3：NET网络\n");
            }

            sb.append("OS Version：" + Build.VERSION.RELEASE);
            sb.append("_");
            sb.append(Build.VERSION.SDK_INT + "\n");
            sb.append("Vendor: " + Build.MANUFACTURER + "\n");
            sb.append("Model: " + Build.MODEL + "\n");
            sb.append("********************************* \n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            sb.append(sw);
            sb.append("********************************* \n");
        } else {
            sb.append("no exception. Throwable is null\n");
        }

        return sb.toString();
    }
}
