/*
 * Loads channel info off the main thread and hands it to a callback on the main thread.
 * doInBackground reads it through ChannelInfoLoader from the first Context passed to execute and
 * turns any exception into null. onPostExecute forwards the result to the listener given to the
 * constructor, but only when both are non-null.
 */
package cn.sydania.ads.gtch.google.com.playmadsdk.device;

import android.content.Context;
import android.os.AsyncTask;

import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.ChannelInfoLoader;
import cn.sydania.ads.gtch.google.com.playmadsdk.core.device.ChannelInfoLoader.ChannelInfo;

public class ApkInfoTask extends AsyncTask<Context, Void, ChannelInfo> {
    private ResultCallback listener;

    @Override
    protected ChannelInfo doInBackground(Context... params) {
        return loadApkInfo(params);
    }

    @Override
    protected void onPostExecute(ChannelInfo channelInfo) {
        deliverResult(channelInfo);
    }

    public ApkInfoTask(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Only context[0] is read, and it is read inside the try, so calling execute() with no
     * arguments is caught here and yields null rather than crashing the worker thread.
     */
    protected ChannelInfo loadApkInfo(Context... context) {
        ChannelInfo channelInfo = null;
        try {
            channelInfo = ChannelInfoLoader.load(context[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return channelInfo;
    }

    /**
     * A null result is dropped without a call, so the listener hears nothing when loading fails
     * and must not wait on a failure signal.
     */
    protected void deliverResult(ChannelInfo channelInfo) {
        super.onPostExecute(channelInfo);
        if (listener == null) {
            return;
        }
        if (channelInfo != null) {
            listener.onResult(channelInfo);
        }
    }
}
