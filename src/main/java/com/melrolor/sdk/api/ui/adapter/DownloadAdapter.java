/*
 * Binds download entries to rows that show an icon, a name, a subtitle, the type and size, a
 * progress bar and an action button. The button's text is the entry's status text. A click looks
 * at that text to choose between installing the APK file, opening the installed package, or
 * passing the entry to the listener. Without a listener, button clicks do nothing.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.image.ImageLoader;

import java.io.File;
import java.util.List;

public class DownloadAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Must not be null, because getCount reads its size directly.
	 */
	private List<DownloadModel> downloads;
	private LayoutInflater inflater;
    private OnActionClickListener listener;

	/**
	 * Receives the entries whose status text is neither "安装" nor "打开".
	 */
	public interface OnActionClickListener {
	    void onAction(DownloadModel model);
    }

    public DownloadAdapter(List<DownloadModel> downloadModels, Context context, OnActionClickListener listener) {
		this.downloads = downloadModels;
		inflater = LayoutInflater.from(context);
        this.listener = listener;
	}

	@Override
	public int getCount() {
		return downloads.size();
	}

	@Override
	public Object getItem(int position) {
		return downloads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadViewHolder holder;
		if (convertView == null) {
			holder = new DownloadViewHolder();
			convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(), "gz_item_download"), null);
			holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_icon"));
			holder.nameView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_name"));
			holder.subView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_sub"));
			holder.typeView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_type"));
			holder.progressBar = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_pb"));
			holder.actionButton = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_download_btn"));
			convertView.setTag(holder);
		} else {
			holder = (DownloadViewHolder) convertView.getTag();
		}
		DownloadModel item = downloads.get(position);
		holder.nameView.setText(item.getName());
		holder.subView.setText(item.getSubtitle());
		// Adds a size suffix only when a size exists. For example, type "RPG" with size "120"
		// gives "RPG | 120M", and an empty size leaves just "RPG".
		String size = "";
		if (!TextUtils.isEmpty(item.getSize())) {
			size = " | " + item.getSize() + "M";
		}
		holder.typeView.setText(item.getGameType() + size);
		holder.progressBar.setProgress(item.getProgress());
		holder.actionButton.setText(item.getStatusText());
		// The position tag tells onClick which entry the recycled button belongs to.
		holder.actionButton.setTag(position);
		holder.actionButton.setOnClickListener(this);

        // The icon is loaded from its URL, with a rounded drawable used as the placeholder.
        ImageLoader.DISK.loadInto(holder.iconView, item.getIconUrl(),
                CommonUtils.getDrawableId(inflater.getContext(), "gz_bg_radius_e2"));

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The listener check comes first, so without a listener even installing and opening are
		// skipped.
		if (listener != null) {
			int index = (int) v.getTag();
			DownloadModel item = downloads.get(index);
			// "安装" installs the file at the stored path, "打开" launches the stored package, and any
			// other status goes to the listener.
			if ("安装".equals(item.getStatusText())) {
				ApkUtil.installApk(inflater.getContext(), new File(item.getFilePath()));
			} else if ("打开".equals(item.getStatusText())) {
				ApkUtil.openApk(inflater.getContext(), item.getGamePackage());
			} else {
                listener.onAction(item);
			}
		}
	}

	public class DownloadViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView subView;
		public TextView typeView;
		public ProgressBar progressBar;
		public TextView actionButton;
	}

}
