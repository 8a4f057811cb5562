/*
 * Diagnostic screen with a text box and four buttons. initData fills the box with identifiers from
 * the base request parameters, stored ad settings, the URL given to newInstance, screen info and
 * the saved user. Three buttons replace that text with the contents of a log file. The fourth
 * counts taps to turn on debug mode and then switch log saving on and off.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.util.DeviceInfo;
import com.melrolor.sdk.api.util.FileStorage;
import com.melrolor.sdk.api.util.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LogFragment extends TitleBarFragment {

    /**
     * Counts taps on the first button for this fragment instance; it only grows, so after the
     * tenth tap every further tap switches saving off again.
     */
    private int tapCount;
    private EditText logView;
    private Button toggleButton;
    private Button allLogButton;
    private Button errorLogButton;
    private Button gzyxLogButton;

    /**
     * The URL is kept in the arguments under WEB_LOAD_URL and read back in initData, so the
     * fragment must be created here or getArguments() would be null there.
     */
    public static LogFragment newInstance(String url) {
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        args.putString("WEB_LOAD_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_log");
        logView = view.findViewById(getViewId("gz_log_tv"));
        toggleButton = view.findViewById(getViewId("gz_log_btn_a"));
        allLogButton = view.findViewById(getViewId("gz_log_btn_b"));
        errorLogButton = view.findViewById(getViewId("gz_log_btn_c"));
        gzyxLogButton = view.findViewById(getViewId("gz_log_btn_d"));
        toggleButton.setOnClickListener(this);
        allLogButton.setOnClickListener(this);
        errorLogButton.setOnClickListener(this);
        gzyxLogButton.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onViewClick(int id) {
        if (id == getViewId("gz_log_btn_a")) {
            // Trace of the thresholds: taps 1 to 3 only enable the text box; taps 4 to 6 turn on
            // debug mode; taps 7 to 10 set the save flag to "1"; tap 11 and later set it to "0".
            // The checks run from the highest threshold down, so each tap matches one branch.
            tapCount++;
            if (tapCount > 10) {
                // The flag goes both to preferences and to the .log_set file in the log folder,
                // overwriting that file each time.
                SdkPreferences.getInstance().setSaveLogFlag(getActivity().getApplicationContext(), "0");
                FileStorage.writeStringToFile("0",
                        new File(FileStorage.getLogDir(), ".log_set"), false);
                listener.showError("已关闭日志保存");
            } else if (tapCount > 6) {
                SdkPreferences.getInstance().setSaveLogFlag(getActivity().getApplicationContext(), "1");
                FileStorage.writeStringToFile("1",
                        new File(FileStorage.getLogDir(), ".log_set"), false);
                listener.showError("已开启日志保存，继续点击关闭日志保存");
            } else if (tapCount > 3) {
                // Debug mode is set both in the static Logger switch for this process and in
                // preferences.
                Logger.debugEnabled = true;
                SdkPreferences.getInstance().setDebugMode(getActivity().getApplicationContext(), true);
            }
            logView.setEnabled(true);
        } else if (id == getViewId("gz_log_btn_b")) {
            String content = FileStorage.readFileToString(
                    new File(FileStorage.getLogDir(), "log_all.log"));
            // An empty result shows a placeholder message instead of blank text; the two buttons
            // below do the same with their own files.
            if (TextUtils.isEmpty(content)) {
                logView.setText("没有日志");
            } else {
                logView.setText(content);
            }
        } else if (id == getViewId("gz_log_btn_c")) {
            // The error log path is derived from the context, unlike the other two files, which
            // sit directly in the log folder.
            String content = FileStorage.readFileToString(
                    FileStorage.getErrorLogFile(getActivity().getApplicationContext()));
            if (TextUtils.isEmpty(content)) {
                logView.setText("没有异常日志");
            } else {
                logView.setText(content);
            }
        } else if (id == getViewId("gz_log_btn_d")) {
            String content = FileStorage.readFileToString(
                    new File(FileStorage.getLogDir(), "log_demo.log"));
            if (TextUtils.isEmpty(content)) {
                logView.setText("没有星河日志");
            } else {
                logView.setText(content);
            }
        }
    }

    @Override
    protected boolean isFixedHeight() {
        return true;
    }

    @Override
    protected void initData() {
        try {
            // A missing game_id or channel_id throws JSONException and leaves the text box empty,
            // because the text is set only after everything is built.
            JSONObject params = ApiService.API.buildBaseParams(getActivity().getApplicationContext());
            StringBuffer info = new StringBuffer();
            info.append("game_id：" + params.getString("game_id"));
            info.append("\n");
            info.append("channel_id：" + params.getString("channel_id"));
            info.append("\n");
            info.append("广告ID：" + SdkPreferences.getInstance().getString(
                    getActivity().getApplicationContext(), "ad_sdk_setting"));
            info.append("\n");
            info.append("\n");
            info.append("ad_url_id：" + SdkPreferences.getInstance().getString(
                    getActivity().getApplicationContext(), "ad_url_id"));
            info.append("\n");
            info.append(getArguments().getString("WEB_LOAD_URL"));
            info.append("\n");
            info.append("手机参数：" + params.toString());
            info.append("\n");
            info.append(DeviceInfo.getScreenInfo(getActivity()));
            Users user = SdkPreferences.getInstance().getUser(getActivity());
            if (user != null) {
                info.append(user.toString());
            }
            logView.setText(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
