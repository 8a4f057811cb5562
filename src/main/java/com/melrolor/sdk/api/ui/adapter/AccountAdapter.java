/*
 * Binds a list of saved logins to rows that show a name label, the last login time and an action
 * icon. The icon is a selected mark for the kept-login account and a delete icon for the others,
 * and it is hidden for accounts whose SDK type is "ysdk". Pressing a delete icon opens a
 * confirmation dialog. Confirming removes the account from SdkPreferences and from the list, then
 * refreshes the rows. The list passed to the constructor is held by reference, so those removals
 * also change the caller's list.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.CommonUtils;

import java.util.ArrayList;

public class AccountAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The caller's list itself, which onClick shrinks in place.
     */
    private ArrayList<UserLogin> accounts;

    private LayoutInflater inflater;

    public AccountAdapter(ArrayList<UserLogin> accountList, Context context) {
        this.accounts = accountList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never asks for rows.
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AccountViewHolder holder;
        if (convertView == null) {
            holder = new AccountViewHolder();
            // The parent is passed with attachToRoot false, so the layout params from the row XML
            // are kept.
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
                    "gz_item_account"), parent, false);
            holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_account_iv"));
            holder.nameView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_account_tv"));
            holder.dateView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_account_tv_date"));
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }
        UserLogin account = accounts.get(position);
        // The source is checked for null or empty first. For example, source "WX" with nickname
        // "Tom" gives "微信:Tom", while an unknown source falls back to the user name.
        if (!CommonUtils.isNullOrEmpty(account.getSource()) && account.getSource().equals("QQ")) {
            holder.nameView.setText(new StringBuilder("QQ").append(":")
                    .append(account.getNickname()));
        } else if (!CommonUtils.isNullOrEmpty(account.getSource()) && account.getSource().equals("WX")) {
            holder.nameView.setText(new StringBuilder("微信").append(":")
                    .append(account.getNickname()));
        } else {
            holder.nameView.setText(account.getUserName());
        }
        holder.dateView.setText(new StringBuilder("上次登录时间").append(":")
                .append(CommonUtils.formatDateTime(account.getExtra())));
        // The position tag is rewritten on every bind because recycled rows move to new positions,
        // and onClick reads it back.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);
        // The kept-login account shows a selected icon, made visible again as rows are recycled.
        if (account.isKeepLogin()) {
            holder.iconView.setImageResource(CommonUtils.getDrawableId(inflater.getContext(), "gz_ic_select"));
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setImageResource(CommonUtils.getDrawableId(inflater.getContext(), "gz_ic_delete_img"));
            //应用宝账号不能删除
            if (!CommonUtils.isNullOrEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")) {
                // INVISIBLE still keeps the icon's space, so the text in these rows lines up with
                // the others.
                holder.iconView.setVisibility(View.INVISIBLE);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }


    private class AccountViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView dateView;
    }

    /**
     * Looks up a string resource by its name through the inflater's context.
     */
    private String resolveString(String key) {
        return inflater.getContext().getString(CommonUtils.getStringId(inflater.getContext(), key));
    }

    @Override
    public void onClick(View view) {
        final int position = (int) view.getTag();
        final UserLogin account = accounts.get(position);
        // Clicks on the kept-login account's icon do nothing.
        if (!account.isKeepLogin()) {
            //应用宝不能走删除流程
            if (CommonUtils.isNullOrEmpty(account.getSdkType()) || !account.getSdkType().equals("ysdk")) {
                // The left button is OK and confirms the deletion, and the right button is Cancel
                // and does nothing.
                new MessageDialog(inflater.getContext(), new DialogContent(resolveString("gz_dialog_msg_title_wxts"),
                        resolveString("gz_fragment_account_delete_msg"),
                        inflater.getContext().getString(android.R.string.ok),
                        inflater.getContext().getString(android.R.string.cancel)),
                        new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onLeftClick(View view) {
                                // The entry is read before it is removed by index, and
                                // notifyDataSetChanged rebinds the rows, so the rows that follow
                                // get fresh position tags.
                                SdkPreferences.getInstance().removeUserLogin(inflater.getContext(), accounts.get(position));
                                accounts.remove(position);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onRightClick(View view) {
                            }
                        }).show();
            }
        }
    }
}
