/*
 * Reads channel data from a given APK file by delegating to ChannelReader, adding no checks.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.core.device.apk.channel;

import com.lanlatia.ChannelReader;

import java.io.File;

public final class ChannelParser {

    /**
     * @return 安装包签名块中的渠道数据，没有时为null
     */
    public static ChannelData parse(File apkFile) {
        return ChannelReader.readChannelInfo(apkFile);
    }
}
