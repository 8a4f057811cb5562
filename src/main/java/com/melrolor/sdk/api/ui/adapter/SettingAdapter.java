/*
 * Supplies a ListView with one row per MenuItem, inflating rows from a layout looked up by name at
 * run time and reusing rows the list passes back.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

import java.util.List;

/**
 * Shows the settings rows by title only; each item's icon resource carries its action code, not a
 * drawable.
 */
public class SettingAdapter extends BaseAdapter {
    private List<MenuItem> items;
    private LayoutInflater inflater;

    public SettingAdapter(List<MenuItem> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as no rows. getItem and getView are only reached for positions below
        // getCount, so they read the list directly.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place, not the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, so only its text is reset below.
        if (convertView == null) {
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
                    "gz_item_setting"), parent, false);
        }
        TextView textView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_setting_tv"));
        textView.setText(items.get(position).getTitle());
        return convertView;
    }
}
