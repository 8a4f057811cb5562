/*
 * Paged list of downloadable games with pull-to-refresh and load-more on scroll. onRefresh resets
 * page to 0 and loadPage increments it before each request, so the first request is for page 1.
 * DownloadListCallback turns each page into DownloadModel items with a starting status taken from
 * the install and local file state; page 1 replaces the list and later pages append to it. Tapping
 * an item starts DownloadService with the model, and progress broadcasts come back through
 * DownloadReceiver into updateProgress, which edits the matching models and redraws visible rows.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.download.DownloadEntity;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.adapter.DownloadAdapter;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.FileStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends TitleBarFragment implements SwipeRefreshLayout.OnRefreshListener, DownloadAdapter.OnActionClickListener, AbsListView.OnScrollListener {
    /**
     * Number of the last page requested; the callbacks read it when a response arrives to tell
     * whether the response is for the first page.
     */
    private int page;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Shared with the adapter and changed in place, so notifyDataSetChanged and the single-row
     * redraw in updateProgress both see the same objects.
     */
    private List<DownloadModel> models;

    private DownloadAdapter adapter;

    private ListView listView;

    private DownloadReceiver receiver;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    protected View createContent() {
        View content = inflateLayout("gz_fragment_download");
        refreshLayout = content.findViewById(getViewId("gz_download_srl"));
        listView = content.findViewById(getViewId("gz_download_lv"));
        refreshLayout.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_red_light, android.R.color.holo_blue_bright);
        return content;
    }

    @Override
    protected void onViewClick(int id) {

    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_download_title"));
        models = new ArrayList<>();
        adapter = new DownloadAdapter(models, getActivity(), this);
        listView.setAdapter(adapter);
        // Shows the spinner and requests page 1; the callback's onFinish stops the spinner.
        onRefresh();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying this action reach DownloadReceiver.
        filter.addAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        receiver = new DownloadReceiver();
        // From API 33 a runtime receiver must declare whether it is exported; below 33 a
        // signature permission that the sender must hold keeps it to this app's broadcasts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter,
                    getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        ApiService.API.cancelAll();
        super.onDestroy();
        // The receiver exists only if initData ran, so the null check covers a fragment destroyed
        // before then.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The counter moves before the request, so after a refresh the request is for page 1 and each
     * load-more asks for the page after the last one requested.
     */
    private void loadPage() {
        page++;
        ApiService.API.downloadGames(getActivity().getApplicationContext(), page, new DownloadListCallback(this));
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        page = 0;
        loadPage();
    }

    /**
     * The isRefreshing check keeps a scroll stop during a refresh from asking for page 2 while
     * page 1 is still loading.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is asked for when the list stops at its last row
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !refreshLayout.isRefreshing())
            loadPage();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Without a download URL the item only shows a message; otherwise DownloadService gets
     * SERVICE_TYPE 0 and the model, and the state that follows arrives through DownloadReceiver.
     */
    @Override
    public void onAction(DownloadModel model) {
        if (TextUtils.isEmpty(model.getDownloadUrl())) {
            if (listener != null)
                listener.showError("当前游戏暂未开放下载");
        } else {
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.putExtra("SERVICE_TYPE", 0);
            intent.putExtra("DOWNLOAD_MODEL", model);
            getActivity().startService(intent);
        }
    }

    /**
     * Every model whose URL equals the broadcast URL has its status and progress updated; an
     * unknown type leaves the text alone but still redraws. A no-op before initData creates the
     * adapter.
     */
    private void updateProgress(int type, String url, int progress) {
        if (adapter == null) return;
        for (int i = 0; i < models.size(); i++) {
            DownloadModel model = models.get(i);
            if (model.getDownloadUrl().equals(url)) {
                if (type == 1)//等待
                    model.setStatusText("等待中");
                else if (type == 2)//连接
                    model.setStatusText("连接中");
                else if (type == 3) {//下载
                    model.setProgress(progress);
                    model.setStatusText(progress + "%");
                } else if (type == 4)//继续
                    model.setStatusText("继续");
                else if (type == 5) {//安装
                    model.setProgress(0);
                    model.setStatusText("安装");
                } else if (type == 6)//重试
                    model.setStatusText("重试");
                // A visible row is redrawn by passing its existing child to adapter.getView
                // instead of notifying the whole list; getChildAt counts from the first visible
                // row, so with rows 5 to 12 on screen a match at index 7 reuses child 2.
                int first = listView.getFirstVisiblePosition();
                int last = listView.getLastVisiblePosition();
                if (i >= first && i <= last) {
                    View child = listView.getChildAt(i - first);
                    adapter.getView(i, child, listView);
                }
            }
        }
    }

    /**
     * Inner class so it can call updateProgress directly; type 0, which is also the value when the
     * extra is missing, is ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int type = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0);
                if (type != 0) {
                    String url = intent.getStringExtra("KEY_DOWNLOAD_URL");
                    int progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0);
                    updateProgress(type, url, progress);
                }
            }
        }
    }

    /**
     * Static with a weak reference so a slow request does not hold the fragment; parsing needs the
     * activity for the install checks, so for a detached fragment the result is an empty list.
     */
    private static class DownloadListCallback extends JsonResponseCallback {
        private WeakReference<DownloadFragment> holder;

        DownloadListCallback(DownloadFragment fragment) {
            holder = new WeakReference<>(fragment);
        }

        @Override
        protected Object parseData(JSONObject response) {
            return parseModels(response);
        }

        /**
         * Builds one model per entry of "data"; a missing field throws JSONException, which ends
         * parsing and returns the models built so far. The status checks run in order: an
         * installed package gives the open text; otherwise an existing local file gives the
         * install text if it is a valid APK, the continue text plus progress if a saved task list
         * exists, and is deleted otherwise, keeping the download text.
         */
        protected ArrayList<DownloadModel> parseModels(JSONObject response) {
            ArrayList<DownloadModel> downloadModels = new ArrayList<>();
            try {
                if (!response.isNull("data") && holder != null && holder.get() != null && holder.get().getActivity() != null) {
                    Context context = holder.get().getActivity().getApplicationContext();
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        DownloadModel model = new DownloadModel();
                        JSONObject item = array.getJSONObject(i);
                        model.setIconUrl(item.getString("icon"));
                        model.setName(item.getString("name"));
                        model.setSubtitle(item.getString("subtitle"));
                        model.setGameType(item.getString("game_type"));
                        model.setSize(item.getString("size"));
                        model.setDownloadUrl(item.getString("download_url"));
                        model.setGamePackage(item.getString("game_package"));
                        model.setGameVersion(item.getString("game_version"));
                        model.setFileMd5(item.getString("file_md5"));
                        model.setStatusText("下载");
                        File file = FileStorage.getDownloadApkFile(model.getDownloadUrl());
                        if (file != null) model.setFilePath(file.getPath());
                        if (!TextUtils.isEmpty(model.getGamePackage()) && ApkUtil.isAppInstalled(context, model.getGamePackage()))
                            model.setStatusText("打开");
                        else if (file != null && file.exists())
                            if (ApkUtil.isApkValid(context, file)) model.setStatusText("安装");
                            else try {
                                // If parsing the formatted ratio throws, the status stays at
                                // continue and no progress is set.
                                ArrayList<DownloadEntity> list = FileStorage.loadTaskList(model.getDownloadUrl());
                                if (list != null) {
                                    model.setStatusText("继续");
                                    long len = 0;
                                    for (int z = 0; z < list.size(); z++)
                                        len += list.get(z).getCompleted();
                                    // Progress is completed bytes over the first part's file size,
                                    // rounded to two decimals (with a dot in any locale) then
                                    // scaled; 512 of 1024 bytes gives 0.50 and 50.
                                    model.setProgress((int) (Float.parseFloat(new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(len / (float) list.get(0).getContentLength())) * 100));
                                } else file.delete();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        downloadModels.add(model);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return downloadModels;
        }

        @Override
        protected void onSuccess(Object data) {
            applyModels((ArrayList<DownloadModel>) data);
        }

        /**
         * An empty page shows the empty view only on page 1, so an empty later page leaves the
         * earlier rows as they are; a non-empty page 1 clears the list before adding its rows.
         */
        protected void applyModels(ArrayList<DownloadModel> downloadModels) {
            if (holder != null && holder.get() != null) {
                DownloadFragment fragment = holder.get();
                if (downloadModels.size() <= 0) {
                    if (fragment.page == 1) fragment.showEmptyView();
                } else {
                    fragment.hideEmptyView();
                    if (fragment.page == 1) fragment.models.clear();
                    fragment.models.addAll(downloadModels);
                    fragment.adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Shows the response's "msg" when it is non-empty, and the empty view on page 1; when
         * "msg" is missing the catch skips both.
         */
        @Override
        protected void onJsonResult(JSONObject response) {
            try {
                if (holder != null && holder.get() != null) {
                    DownloadFragment fragment = holder.get();
                    String msg = response.getString("msg");
                    if (!TextUtils.isEmpty(msg)) fragment.listener.showError(msg);
                    if (fragment.page == 1) fragment.showEmptyView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same handling when the request fails, using the message passed in.
         */
        @Override
        protected void onError(String message) {
            if (holder != null && holder.get() != null) {
                DownloadFragment fragment = holder.get();
                if (!TextUtils.isEmpty(message)) fragment.listener.showError(message);
                if (fragment.page == 1) fragment.showEmptyView();
            }
        }

        /**
         * Stops the spinner that onRefresh started; load-more requests never start it, so the
         * check skips a redundant call.
         */
        @Override
        protected void onFinish() {
            if (holder != null && holder.get() != null) {
                DownloadFragment fragment = holder.get();
                if (fragment.refreshLayout.isRefreshing())
                    fragment.refreshLayout.setRefreshing(false);
            }
        }
    }
}
