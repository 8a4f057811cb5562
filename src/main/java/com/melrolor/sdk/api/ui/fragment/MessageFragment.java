/*
 * Shows the user's messages in a pull-to-refresh list. initData attaches an empty MessageAdapter
 * and calls onRefresh, which starts the spinner and requests the list through
 * ApiService.API.getUserMsg. MessageLoadCallback parses the reply into SettingInfo rows, puts them
 * in the adapter and passes the unread count to the host listener. When the request finishes, it
 * stops the spinner and shows or hides the empty view. Tapping a row opens its text or web page,
 * marks it read locally and reports the read to the server without waiting for the reply.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.ui.adapter.MessageAdapter;
import com.melrolor.sdk.api.ui.adapter.SettingInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends TitleBarFragment implements
		SwipeRefreshLayout.OnRefreshListener, ListView.OnItemClickListener {
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private MessageAdapter adapter;

	public static MessageFragment newInstance() {
		return new MessageFragment();
	}

	@Override
	protected View createContent() {
		View view = inflateLayout("gz_fragment_message");
		refreshLayout = view.findViewById(getViewId("gz_message_srl"));
		listView = view.findViewById(getViewId("gz_message_lv"));
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_red_light,
				android.R.color.holo_blue_bright);
		return view;
	}

	@Override
	protected void onViewClick(int vid) {
	}

	@Override
	protected void initData() {
		setTitleRes(getStringId("gz_fragment_message_title"));
		listView.setOnItemClickListener(this);
		// The adapter must exist before onRefresh, because the load callback writes into it.
		adapter = new MessageAdapter(new ArrayList<SettingInfo>(),
				getActivity());
		listView.setAdapter(adapter);
		onRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SettingInfo settingInfo = (SettingInfo) adapter.getItem(position);
		// A row with no web URL opens as a plain text screen with its title and content; otherwise
		// its URL opens as a web page.
		if (TextUtils.isEmpty(settingInfo.getWebUrl())) {
			listener.showText(settingInfo.getTitle(), settingInfo.getContent());
		} else {
			listener.showWebPage(settingInfo.getTitle(), settingInfo.getWebUrl());
		}
		// The row is marked read before the server replies and the unread count is recomputed from
		// the adapter, so the badge drops right away. The reply callback ignores every outcome.
		settingInfo.setReadStatus(1);
		adapter.notifyDataSetChanged();
		ApiService.API.readUserMsg(getActivity().getApplicationContext(),
				String.valueOf(settingInfo.getId()), settingInfo.getMsgType(),
				new JsonResponseCallback() {
					@Override
					protected Object parseData(JSONObject json) {
						return json;
					}

					@Override
					protected void onSuccess(Object data) {
					}

					@Override
					protected void onJsonResult(JSONObject json) {
					}

					@Override
					protected void onError(String msg) {
					}

					@Override
					protected void onFinish() {
					}
				});
		listener.setMessageCount(adapter.getUnreadCount());
	}

	@Override
	public void onRefresh() {
		// The spinner is switched on here because onRefresh is also called from initData, not only
		// by the swipe gesture.
		refreshLayout.setRefreshing(true);
		loadMessages();
	}

	private void loadMessages() {
		ApiService.API.getUserMsg(getActivity().getApplicationContext(),
				new MessageLoadCallback(this));
	}

	private class MessageLoadCallback extends JsonResponseCallback {
		private WeakReference<MessageFragment> pageRef;

		MessageLoadCallback(MessageFragment fragment) {
			pageRef = new WeakReference<>(fragment);
		}

		@Override
		protected Object parseData(JSONObject json) {
			return parseMessages(json);
		}

		/**
		 * A missing or null "data" gives an empty list. id, read_status, title and create_time are
		 * required; if one is missing, JSONException ends the loop and the rows parsed so far are
		 * kept. For example, if the second of three items has no title, only the first is kept.
		 * HTML content is turned into plain text.
		 */
		protected ArrayList<SettingInfo> parseMessages(JSONObject json) {
			ArrayList<SettingInfo> settingInfos = new ArrayList<>();
			if (!json.isNull("data")) {
				try {
					JSONArray jsonArray = json.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						SettingInfo settingInfo = new SettingInfo();
						settingInfo.setId(obj.getInt("id"));
						settingInfo.setReadStatus(obj.getInt("read_status"));
						settingInfo.setTitle(obj.getString("title"));
						if (!obj.isNull("desc")) {
							settingInfo.setDescription(obj.getString("desc"));
						}
						if (!obj.isNull("type")) {
							settingInfo.setMsgType(obj.getString("type"));
						}
						if (!obj.isNull("content")) {
							String content;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								content = Html.fromHtml(obj.getString("content"), Html.FROM_HTML_MODE_LEGACY).toString();
							} else {
								content = Html.fromHtml(obj.getString("content")).toString();
							}
							settingInfo.setContent(content);
						}
						settingInfo.setCreateTime(obj.getString("create_time"));
						if (!obj.isNull("icon")) {
							settingInfo.setIconUrl(obj.getString("icon"));
						}
						if (!obj.isNull("web_url")) {
							settingInfo.setWebUrl(obj.getString("web_url"));
						}
						settingInfos.add(settingInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return settingInfos;
		}

		@Override
		protected void onSuccess(Object data) {
			ArrayList<SettingInfo> settingInfos = (ArrayList<SettingInfo>) data;
			showMessages(settingInfos);
		}

		protected void showMessages(ArrayList<SettingInfo> settingInfos) {
			if (pageRef != null && pageRef.get() != null) {
				MessageFragment fragment = pageRef.get();
				// The badge count is taken from the adapter after the swap, so it matches the rows
				// now shown.
				fragment.adapter.replaceMessages(settingInfos, true);
				fragment.listener.setMessageCount(fragment.adapter.getUnreadCount());
			}
		}

		@Override
		protected void onJsonResult(JSONObject json) {
			// The err_msg is shown only when it is present and non-empty; if the key is missing,
			// the exception is only logged.
			try {
				String msg = json.getString("err_msg");
				if (!TextUtils.isEmpty(msg)) {
					if (pageRef != null && pageRef.get() != null) {
						pageRef.get().listener.showError(msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(String msg) {
			if (!TextUtils.isEmpty(msg)) {
				if (pageRef != null && pageRef.get() != null) {
					pageRef.get().listener.showError(msg);
				}
			}
		}

		@Override
		protected void onFinish() {
			// Stops the spinner and shows the empty view when there are zero rows. It then drops
			// the reference, so this runs once per request.
			if (pageRef != null && pageRef.get() != null) {
				MessageFragment fragment = pageRef.get();
				if (fragment.refreshLayout.isRefreshing()) {
					fragment.refreshLayout.setRefreshing(false);
				}
				if (fragment.adapter.getCount() <= 0) {
					fragment.showEmptyView();
				} else {
					fragment.hideEmptyView();
				}
				pageRef = null;
			}
		}
	}
}
