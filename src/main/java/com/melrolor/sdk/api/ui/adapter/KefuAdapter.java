/*
 * Shows a list of KefuItem entries, one text row each, displaying only the label. Rows are
 * recycled through a holder that is stored in the view tag. A null list counts as empty.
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

public class KefuAdapter extends BaseAdapter {
	private List<KefuItem> items;
	private LayoutInflater inflater;

    public KefuAdapter(List<KefuItem> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never reached.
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
        KefuViewHolder holder;
        if (convertView == null) {
            holder = new KefuViewHolder();
            // The parent is passed with attachToRoot false, so the row XML keeps its layout
            // params.
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
                    "gz_item_kefu"), parent, false);
            holder.textView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_kefu_item_tv"));
            convertView.setTag(holder);
        } else {
            holder = (KefuViewHolder) convertView.getTag();
        }
        // Only the label is shown, and the value is not read here.
        holder.textView.setText(items.get(position).getLabel());
        return convertView;
    }

    public class KefuViewHolder {
        public TextView textView;
    }
}
