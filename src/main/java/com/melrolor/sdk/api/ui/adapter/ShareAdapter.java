/*
 * Supplies an adapter view with one row per MenuItem, inflating each row from a layout found by
 * name at run time and filling an image and a caption.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

import java.util.List;

/**
 * The share targets: an icon and a title each.
 */
public class ShareAdapter extends BaseAdapter {
    private List<MenuItem> items;
    private LayoutInflater inflater;

    public ShareAdapter(List<MenuItem> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused when passed back. Both the image and the text are set on every call, so
        // a reused row shows nothing of its earlier item.
        if (convertView == null) {
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
                    "gz_item_share"), parent, false);
        }
        ImageView imageView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_share_iv"));
        TextView textView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_share_tv"));
        MenuItem item = items.get(position);
        // Here the icon resource must be a real drawable id, since it is loaded as an image,
        // unlike the action codes that settings items carry.
        imageView.setImageResource(item.getIconRes());
        textView.setText(item.getTitle());
        return convertView;
    }
}
