package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.image.ImageLoader;

import java.util.ArrayList;

/**
 * Lists messages.
 */
public class MessageAdapter extends BaseAdapter {

	private ArrayList<SettingInfo> messages;

	private LayoutInflater inflater;

	public MessageAdapter(ArrayList<SettingInfo> list, Context context) {
		this.messages = list;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * When the flag is true the list is replaced; when false the new items are added to the end.
	 * The list given must not be null.
	 */
	public void replaceMessages(ArrayList<SettingInfo> list, boolean defaultView) {
		if (defaultView) {
			messages.clear();
		}
		this.messages.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Counts every message whose read status is not 1, so any value other than 1 counts as unread.
	 */
	public int getUnreadCount() {
		int count = 0;
		for (SettingInfo message : messages) {
			if (message.getReadStatus() != 1) {//1为已读状态
				count++;
			}
		}
		return count;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		if (convertView == null) {
			holder = new MessageViewHolder();
			convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
					"gz_item_message"), parent, false);
			holder.iconView = convertView.findViewById
					(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_iv"));
			holder.titleView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_tv_title"));
			holder.contentView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_tv_content"));
			holder.dateView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_tv_date"));
			holder.statusView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_message_item_v_status"));
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		SettingInfo message = messages.get(position);

		// When the icon URL is empty the icon is hidden with GONE, which removes the space it takes
		// up.
		if (!TextUtils.isEmpty(message.getIconUrl())) {
			holder.iconView.setVisibility(View.VISIBLE);
			ImageLoader.DISK.loadInto(holder.iconView, message.getIconUrl(),
					CommonUtils.getDrawableId(inflater.getContext(), "gz_bg_radius_e2"));
		}else{
			holder.iconView.setVisibility(View.GONE);
		}

		holder.titleView.setText(message.getTitle());//公告/系统标题
		holder.dateView.setText(message.getCreateTime());//日期
		// A plain-text description wins over the content. Otherwise the content is rendered as
		// HTML, using the flag-taking API on Android N and later.
		if(CommonUtils.isNullOrEmpty(message.getDescription())){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				holder.contentView.setText(Html.fromHtml(message.getContent(),Html.FROM_HTML_MODE_LEGACY));//内容
			}else{
				holder.contentView.setText(Html.fromHtml(message.getContent()));//内容
			}
		}else{
			holder.contentView.setText(message.getDescription());
		}

		// A read status of 1 means read, so the unread indicator is hidden.
		if (message.getReadStatus() == 1) {
			holder.statusView.setVisibility(View.GONE);
		} else {
			holder.statusView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private class MessageViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView contentView;
		TextView dateView;
		View statusView;
	}
}
