/*
 * Builds the menu grid rows. Each row gets a fixed height, a title, and an icon. The icon comes
 * from a drawable resource when there is no image URL, and is loaded from the URL otherwise. A
 * positive badge count adds a BadgeView that is attached to the icon and kept in the icon's tag.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.ui.view.BadgeView;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.image.ImageLoader;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private List<MenuItem> items;

    private LayoutInflater inflater;

    /**
     * menu item height
     */
    private int itemHeight;

    public MenuAdapter(List<MenuItem> items, Context context, int itemHeight) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        View itemView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
                "gz_item_menu"), viewGroup, false);
        itemView.getLayoutParams().height = itemHeight;//set heigth
        ImageView imageView = itemView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_menu_iv"));
        TextView textView = itemView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_menu_tv"));
        MenuItem item = items.get(i);
        textView.setText(item.getTitle());

        // An empty or null URL falls back to the local drawable id.
        if (CommonUtils.isNullOrEmpty(item.getImageUrl())) {
            imageView.setImageResource(item.getIconRes());
        } else {
            ImageLoader.DISK.loadInto(imageView, item.getImageUrl(),
                    CommonUtils.getDrawableId(inflater.getContext(), "gz_bg_radius_e2"));
        }

        int badgeCount = item.getBadgeCount();
        // Zero or negative counts add no badge.
        if (badgeCount > 0) {
            Object tag = imageView.getTag();
            // The badge is kept as the icon's tag, so a view that already carries one only has its
            // count updated.
            if (tag == null) {
                BadgeView badgeView = new BadgeView(inflater.getContext());
                // The value the setter chain returns is stored as the tag, and the else branch
                // casts it back to BadgeView.
                imageView.setTag(badgeView.setBadgeLayout(15, 15, Gravity.TOP | Gravity.RIGHT, 0).setBadgeTextSize(10).setBadgeCount(badgeCount).setBadgeStyle(1).setTargetView(imageView));
            } else {
                BadgeView badgeView = (BadgeView) tag;
                badgeView.setBadgeCount(badgeCount);
            }
        }
        return itemView;
    }

}
