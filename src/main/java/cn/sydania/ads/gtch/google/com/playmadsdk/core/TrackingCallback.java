package cn.sydania.ads.gtch.google.com.playmadsdk.core;

import cn.sydania.ads.gtch.google.com.playmadsdk.http.ResponseListener;

/**
 * 跟踪请求完成时的回调，与 {@link ResponseListener} 相同，可直接交给 HttpClient
 */
public interface TrackingCallback extends ResponseListener {
}
