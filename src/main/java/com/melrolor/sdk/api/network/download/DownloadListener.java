package com.melrolor.sdk.api.network.download;

import java.io.File;

public interface DownloadListener {
    // 下载回调
    void onComplete(File file);

    // 下载出错
    void onError(String error);

    // 下载的时候 当前进度 / 最大长度
    void onProgress(long current, long total);
}
