/*
 * Shows the customer service page: entries for feedback and online chat, a pull-to-refresh list of
 * FAQ questions, and a row of contact groups. initData builds the list and its adapter and then
 * calls onRefresh, which requests the FAQ data. FaqCallback fills the group row, stores a chat URL
 * in SdkPreferences and replaces the list contents. The chat entry reads that stored URL rather
 * than the response, and tapping a question opens a detail page built from its id.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.KefuAdapter;
import com.melrolor.sdk.api.ui.adapter.KefuItem;
import com.melrolor.sdk.api.util.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceFragment extends TitleBarFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private LinearLayout feedbackLayout;
    private LinearLayout onlineServiceLayout;
    private SwipeRefreshLayout refreshLayout;
    private ListView faqList;
    private LinearLayout qqGroupLayout;

    /**
     * This is the same list object handed to the adapter in initData, so it is changed in place
     * and never replaced.
     */
    private List<KefuItem> faqItems;
    private KefuAdapter faqAdapter;

    public static CustomerServiceFragment newInstance() {
        return new CustomerServiceFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_kefu");
        feedbackLayout = view.findViewById(getViewId("gz_kefu_linl_yjfk"));
        onlineServiceLayout = view.findViewById(getViewId("gz_kefu_linl_rgkf"));
        refreshLayout = view.findViewById(getViewId("gz_kefu_srl"));
        faqList = view.findViewById(getViewId("gz_kefu_lv"));
        qqGroupLayout = view.findViewById(getViewId("gz_kefu_linl_qqqs"));
        refreshLayout.setOnRefreshListener(this);
        faqList.setOnItemClickListener(this);
        feedbackLayout.setOnClickListener(this);
        onlineServiceLayout.setOnClickListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_red_light, android.R.color.holo_blue_bright);
        return view;
    }

    /**
     * Rebuilds the group row from scratch, one TextView per entry; it returns unchanged if the
     * data is null, the fragment is detached, or the views are not created yet.
     */
    private void showQqGroups(JSONArray groups) {
        if (groups == null || getActivity() == null || qqGroupLayout == null) {
            return;
        }
        qqGroupLayout.removeAllViews();
        // One LayoutParams object is shared by every TextView in the row, so the 12 dp left margin
        // applies to all of them alike.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < groups.length(); i++) {
            // The try sits inside the loop, so an entry missing name, qq or url is skipped while
            // later entries still appear.
            try {
                final JSONObject group = groups.getJSONObject(i);
                params.leftMargin = DeviceInfo.dpToPx(getResources(), 12);
                TextView view = new TextView(qqGroupLayout.getContext());
                view.setLayoutParams(params);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(getResources().getColor(getColorId("gz_color_txt_6767")));
                view.setTextSize(12);
                // Each label is the group name followed by its number, underlined and colored
                // through HTML.
                String text = group.getString("name") + "<u><font color='#ff8338'>" + group.getString("qq") + "</font></u>";
                // Html.fromHtml with flags exists only from API 24 (VERSION_CODES.N); older
                // versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    view.setText(Html.fromHtml(text));
                }
                final String url = group.getString("url");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no url, the tap copies the number to the clipboard instead of
                        // opening a link.
                        if (TextUtils.isEmpty(url)) {
                            try {
                                if (getActivity() != null) {
                                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getApplicationContext()
                                            .getSystemService(Activity.CLIPBOARD_SERVICE);
                                    ClipData clipData = ClipData.newPlainText("text", group.getString("qq"));
                                    clipboardManager.setPrimaryClip(clipData);
                                    if (listener != null) {
                                        listener.showError("已将号码复制到剪切板");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (listener != null) {
                                listener.openAppLink(url, false);
                            }
                        }
                    }
                });
                qqGroupLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onViewClick(int id) {
        if (listener != null) {
            if (id == getViewId("gz_kefu_linl_yjfk")) {
                listener.showFeedback();
            } else if (id == getViewId("gz_kefu_linl_rgkf")) {
                // The chat URL comes from preferences, written by FaqCallback when a response held
                // chat_url; while none is stored, the tap does nothing.
                String url = SdkPreferences.getInstance().getKefuChatUrl(getActivity().getApplicationContext());
                if (!TextUtils.isEmpty(url)) {
                    listener.showWebPage(getString(getStringId("gz_fragment_kefu_rgkf")), url);
                }
            }
        }
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_kefu_title"));
        faqItems = new ArrayList<>();
        faqAdapter = new KefuAdapter(faqItems, getActivity());
        faqList.setAdapter(faqAdapter);
        // The first load starts here, after the adapter is set, so the callback always has an
        // adapter to notify.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The spinner is switched on by hand because onRefresh is also called from initData, not
        // only from a pull gesture; FaqCallback.onFinish switches it off.
        refreshLayout.setRefreshing(true);
        ApiService.API.getServiceFaq(getActivity().getApplicationContext(), new FaqCallback(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // position indexes faqItems directly; each item's label is the question and its value
            // is the id passed to buildFaqDetailUrl.
            KefuItem item = faqItems.get(position);
            listener.showWebPage(item.getLabel(), ApiService.API.buildFaqDetailUrl(item.getValue()));
        }
    }

    /**
     * Static and holding only a weak reference, so a pending request does not keep the fragment
     * reachable; every callback method first checks that the fragment still exists.
     */
    private static class FaqCallback extends JsonResponseCallback {

        private WeakReference<CustomerServiceFragment> fragmentRef;

        FaqCallback(CustomerServiceFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONObject parseData(JSONObject json) {
            return json;
        }

        @Override
        protected void onSuccess(Object data) {
            loadFaq((JSONObject) data);
        }

        /**
         * Parsing runs in a fixed order: groups, then chat URL, then questions. A JSONException
         * stops the remaining steps, yet the list is still replaced with what was parsed so far:
         * if the third question lacks "question", the list shows the first two. A missing "data"
         * object leaves the list empty.
         */
        protected void loadFaq(JSONObject rootData) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                CustomerServiceFragment fragment = fragmentRef.get();
                if (fragment.getActivity() != null) {
                    List<KefuItem> list = new ArrayList<>();
                    try {
                        JSONObject data = rootData.getJSONObject("data");
                        if (!data.isNull("qqquns")) {
                            fragment.showQqGroups(data.getJSONArray("qqquns"));
                        }
                        if (!data.isNull("chat_url")) {
                            String chatUrl = data.getString("chat_url");
                            if (!TextUtils.isEmpty(chatUrl)) {
                                Context context = fragment.getActivity().getApplicationContext();
                                // The stored chat URL is chat_url with the base request parameters
                                // appended through appendQueryFromJson, plus user_id when a user
                                // is saved and without gzyx_sign.
                                JSONObject extraParams = ApiService.API.buildBaseParams(context);
                                if (extraParams != null) {
                                    Users user = SdkPreferences.getInstance().getUser(context);
                                    if (user != null) {
                                        extraParams.put("user_id", user.getUserId());
                                    }
                                    extraParams.remove("gzyx_sign");
                                    SdkPreferences.getInstance().setKefuChatUrl(context, ApiService.API.appendQueryFromJson(chatUrl, extraParams));
                                }
                            }
                        }
                        if (!data.isNull("fqa")) {
                            JSONArray faqArray = data.getJSONArray("fqa");
                            for (int i = 0; i < faqArray.length(); i++) {
                                JSONObject item = faqArray.getJSONObject(i);
                                KefuItem kefuItem = new KefuItem();
                                kefuItem.setLabel(item.getString("question"));
                                kefuItem.setValue(item.getString("id"));
                                list.add(kefuItem);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Clearing and refilling in place before notifying is what lets the adapter,
                    // which holds this same list, show the new items.
                    fragment.faqItems.clear();
                    fragment.faqItems.addAll(list);
                    fragment.faqAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onJsonResult(JSONObject jsonResult) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                try {
                    fragmentRef.get().listener.showError(jsonResult.getString("err_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onError(String errorMessage) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().listener.showError(errorMessage);
            }
        }

        @Override
        protected void onFinish() {
            if (fragmentRef != null && fragmentRef.get() != null) {
                CustomerServiceFragment fragment = fragmentRef.get();
                // Runs after success and failure alike, so the spinner always stops once the
                // request ends.
                if (fragment.refreshLayout.isRefreshing()) {
                    fragment.refreshLayout.setRefreshing(false);
                }
            }
        }
    }
}
