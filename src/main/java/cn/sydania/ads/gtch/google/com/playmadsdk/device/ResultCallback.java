/*
 * Receives the non-null channel info that ApkInfoTask delivers on the main thread once loading
 * finishes.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.device;

import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.ChannelInfoLoader.ChannelInfo;

public interface ResultCallback {

    void onResult(ChannelInfo result);
}
