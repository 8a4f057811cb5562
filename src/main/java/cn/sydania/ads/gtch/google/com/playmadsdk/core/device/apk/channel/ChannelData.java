package cn.sydania.ads.gtch.google.com.playmadsdk.core.device.apk.channel;

import java.util.Map;

/**
 * 安装包签名块中的渠道数据
 */
public interface ChannelData {
    /**
     * @return 渠道以外的其他参数
     */
    Map<String, String> getChannelMap();
}
