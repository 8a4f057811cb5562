/*
 * Shows a game update prompt built from a JSON string. initData parses force_update, version,
 * download_url and update_content, fills the views, and registers a receiver for download progress
 * broadcasts. onViewClick then installs an APK that is already downloaded and valid, starts
 * DownloadService to fetch one, or copies the URL or closes the screen. The force_update value
 * passes from initData to onViewClick as the cancel button's tag, and both methods rely on the
 * version and downloadUrl fields. onDestroy unregisters the receiver that initData registered.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.FileStorage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新界面
 */
public class UpdateFragment extends LogoTitleFragment {

    /*标题*/
    private TextView titleView;
    /*版本更新内容*/
    private TextView contentView;
    /*下次再说，强制更新时用于复制下载地址*/
    private Button cancelButton;
    /*立即更新*/
    private Button updateButton;
    /*更新进度*/
    private ProgressBar progressBar;

    /*游戏的版本号*/
    private String version;
    /*游戏下载的URL*/
    private String downloadUrl;



    /**
     * 使用工厂方法创建实例对象
     */
    public static UpdateFragment newInstance(String data){
        UpdateFragment fragment = new UpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_UPDATE_DATA", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContent() {
        View rootView = inflateLayout("gz_fragment_update");
        titleView = rootView.findViewById(getViewId("gz_update_tv_title"));
        contentView = rootView.findViewById(getViewId("gz_update_tv_content"));
        cancelButton = rootView.findViewById(getViewId("gz_update_btn_cancel"));
        updateButton = rootView.findViewById(getViewId("gz_update_btn_update"));
        progressBar = rootView.findViewById(getViewId("gz_update_pb"));


        cancelButton.setOnClickListener(this);

        updateButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void onViewClick(final int viewId) {
        // Both fields are set only by a successful parse in initData, so clicks do nothing until
        // that parse has run.
        if (downloadUrl == null
                || version == null) {
            return;
        }

        // The tag holds the force_update value that initData stored; 1 means the update is forced.
        int forceUpdate = (int) cancelButton.getTag();

        if (viewId == getViewId("gz_update_btn_cancel")) {//下次再说
            // In a forced update the cancel button is relabelled in initData. It copies the URL
            // and leaves the screen open instead of dismissing it.
            if (forceUpdate == 1) {//强制更新时复制下载地址
                CommonUtils.copyToClipboard(getActivity().getApplicationContext(), downloadUrl);
                if (listener != null) {
                    listener.showError("已复制游戏下载地址，可在游览器打开下载");
                }
            } else {
                if (listener != null) {
                    listener.closeAll(this);
                }
            }

        } else if (viewId == getViewId("gz_update_btn_update")) {//立即更新

            // The APK location is keyed by downloadUrl plus version, the same key initData uses. A
            // new version or URL therefore maps to a different file. A null result means there is
            // nowhere to store the download.
            File file = FileStorage.getApkFile(getActivity().getApplicationContext(), downloadUrl + version);
            if (file == null) {
                if (listener != null) {
                    listener.showError("请复制下载地址在游览器中打开下载");
                }
            } else {
                // An existing file is installed only if ApkUtil accepts it. A missing or invalid
                // file falls through to a fresh download to the same path.
                if (file.exists() && ApkUtil.isApkValid(getActivity().getApplicationContext(), file)) {//安装
                    ApkUtil.installApk(getActivity().getApplicationContext(), file);
                } else {//下载
                    DownloadModel model = new DownloadModel();
                    model.setType(1);
                    model.setDownloadUrl(downloadUrl);
                    model.setGameVersion(version);
                    // Passing the looked-up path means the service writes to the location that
                    // this check and initData inspect next time.
                    model.setFilePath(file.getPath());

                    Intent intent = new Intent(getActivity(), DownloadService.class);
                    intent.putExtra("SERVICE_TYPE", 0);
                    intent.putExtra("DOWNLOAD_MODEL", model);
                    getActivity().startService(intent);
                    // A non-forced update closes straight away. A forced one stays open, so the
                    // receiver can show progress on the update button.
                    if (forceUpdate != 1) {
                        if (listener != null) {
                            listener.closeAll(this);
                        }
                    }
                }
            }

        }
    }


    @Override
    protected void initData() {
        String data = getArguments().getString("KEY_UPDATE_DATA");

        // A missing or empty argument closes the screen and returns before the receiver is
        // registered, so onDestroy finds receiver null.
        if (TextUtils.isEmpty(data)) {
            if (listener != null) {
                listener.closeAll(this);
            }

            return;
        }

        try {
            JSONObject jsonObject = null;
            jsonObject = new JSONObject(data);

            // getInt and getString throw JSONException when a key is absent. The catch below
            // handles that by closing the screen.
            int forceUpdate = jsonObject.getInt("force_update");

            version = jsonObject.getString("version");
            downloadUrl = jsonObject.getString("download_url");

            // An empty URL or version also closes the screen and skips receiver registration,
            // because onViewClick needs both values.
            if (TextUtils.isEmpty(downloadUrl)
                    || TextUtils.isEmpty(version)) {
                if (listener != null) {
                    listener.closeAll(this);
                }
                return;
            }
            /*是否强制更新*/
            cancelButton.setTag(forceUpdate);
            // Only a value of exactly 1 relabels the cancel button. Any other value keeps the
            // normal dismiss behaviour.
            if (forceUpdate == 1) {
                cancelButton.setText(getStringId("gz_fragment_update_fzxzdz"));
            }

            titleView.setText("发现新版本 v" + version);
            contentView.setText(jsonObject.getString("update_content"));

            // If a valid APK for this version is already on disk, the update button shows the
            // install label instead of the download label.
            File file = FileStorage.getApkFile(getActivity().getApplicationContext(), downloadUrl + version);
            if (file != null) {

                if (file.exists() && ApkUtil.isApkValid(getActivity().getApplicationContext(), file)) {
                    updateButton.setText(getStringId("gz_fragment_update_ljaz"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (listener != null) {
                listener.closeAll(this);
            }
        }


        // 注册一个下载数据的广播接收者,获取下载数据
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying this action reach DownloadReceiver.
        filter.addAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        receiver = new DownloadReceiver();
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED accepts
        // only broadcasts from this app. Below 33 a signature permission that the sender must
        // hold does the same.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // This call is reached after a successful parse and also after a JSONException,
            // because the catch does not return.
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    /**
     * 下载数据更新ui
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The views are checked because a broadcast can arrive when they are not available.
            if (intent == null || updateButton == null || progressBar == null) {
                return;
            }

            // Type 0, the default when the extra is absent, is ignored. For example, type 3 with
            // progress 42 sets the bar to 42 and the button to 已下载:42%. Type 5 fills the bar to
            // 100 and shows the install label.
            int type = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0);
            if (type != 0) {
                int progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0);
                if (type == 1) {
                    updateButton.setText("等待中");
                } else if (type == 2) {
                    updateButton.setText("连接中");
                } else if (type == 3) {
                    progressBar.setProgress(progress);
                    updateButton.setText("已下载:" + progress + "%");
                } else if (type == 4) {
                    updateButton.setText("继续");
                } else if (type == 5) {
                    progressBar.setProgress(100);
                    updateButton.setText(getStringId("gz_fragment_update_ljaz"));
                } else if (type == 6) {
                    updateButton.setText("重试");
                }
            }

        }
    }

    /*接收下载数据*/
    private DownloadReceiver receiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消广播
        if (receiver != null) {
            // This pairs with the registration in initData. Resetting the field to null stops a
            // second onDestroy from unregistering twice.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

    }
}
