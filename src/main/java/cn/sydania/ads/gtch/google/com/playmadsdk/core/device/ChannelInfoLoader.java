/*
 * Loads the installed package's channel data through ConfigLoader; ChannelInfo adds no members to
 * ChannelData, so callers read getChannelMap as usual.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.core.device;

import android.content.Context;

import com.lanlatia.ConfigLoader;

import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.apk.channel.ChannelData;

public final class ChannelInfoLoader {

    /**
     * 当前安装包的渠道信息
     */
    public interface ChannelInfo extends ChannelData {
    }

    /**
     * @return 当前安装包签名块中的渠道信息，没有时为null
     */
    public static ChannelInfo load(Context context) {
        return ConfigLoader.getChannelInfo(context);
    }
}
