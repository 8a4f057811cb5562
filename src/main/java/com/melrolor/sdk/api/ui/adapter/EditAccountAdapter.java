/*
 * Binds saved logins to rows in an editing list, where every account except those of SDK type
 * "ysdk" can be deleted. A row's label is built from the source and the SDK type, and the date
 * line shows the formatted last login time. Pressing a row's icon asks for confirmation. The left
 * button then removes the account from SdkPreferences and from the shared list, and refreshes the
 * rows. There is no special case for a kept-login account, so it can be deleted here too.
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

public class EditAccountAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Held by reference and shrunk in place when a deletion is confirmed.
     */
    private ArrayList<UserLogin> accounts;

    private LayoutInflater inflater;

    public EditAccountAdapter(ArrayList<UserLogin> accounts, Context context) {
        this.accounts = accounts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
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
        EditAccountViewHolder holder;
        if (convertView == null) {
            holder = new EditAccountViewHolder();
            // The parent is passed with attachToRoot false, so the layout params from the row XML
            // are kept.
            convertView = inflater.inflate(CommonUtils.getLayoutId(inflater.getContext(),
                    "gz_item_edit_pop_window"), parent, false);
            holder.iconView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_editpop_iv"));
            holder.titleView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_editpop_tv"));
            holder.dateView = convertView.findViewById(CommonUtils.getViewId(inflater.getContext(), "gz_item_editpop_tv_date"));
            convertView.setTag(holder);
        } else {
            holder = (EditAccountViewHolder) convertView.getTag();
        }
        UserLogin account = accounts.get(position);
        // Accounts whose SDK type is "ysdk" get an extra prefix before the QQ or WeChat label.
        if (!CommonUtils.isNullOrEmpty(account.getSource()) && account.getSource().equals("QQ")) {
            // For example, source "QQ" with SDK type "ysdk" and nickname "Ann" gives "应用宝-QQ:Ann",
            // and without "ysdk" it gives "QQ:Ann".
            if(!CommonUtils.isNullOrEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")){
                holder.titleView.setText(new StringBuilder("应用宝").append("-")
                        .append("QQ").append(":").append(account.getNickname()));
            }else {
                holder.titleView.setText(new StringBuilder("QQ").append(":")
                        .append(account.getNickname()));
            }
        } else if (!CommonUtils.isNullOrEmpty(account.getSource()) && account.getSource().equals("WX")) {
            if (!CommonUtils.isNullOrEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")) {
                holder.titleView.setText(new StringBuilder("应用宝").append("-")
                        .append("微信").append(":").append(account.getNickname()));
            } else {
                holder.titleView.setText(new StringBuilder("微信").append(":")
                        .append(account.getNickname()));
            }
        } else {
            // Any other source, including a null or empty one, shows the user name.
            holder.titleView.setText(account.getUserName());
        }
        holder.dateView.setText(new StringBuilder("上次登录时间").append(":")
                .append(CommonUtils.formatDateTime(account.getExtra())));
        // The position tag is set again on every bind because rows are recycled, and onClick reads
        // it back.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);
        //应用宝账号不能删除
        if (!CommonUtils.isNullOrEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")) {
            // INVISIBLE keeps the icon's space, so text in these rows lines up with the other
            // rows.
            holder.iconView.setVisibility(View.INVISIBLE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    private class EditAccountViewHolder {
        ImageView iconView;
        TextView titleView;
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
        // The position comes from the tag set in getView.
        final int position = (int)view.getTag();
        final UserLogin account = accounts.get(position);
        //应用宝不能走删除流程
        if(CommonUtils.isNullOrEmpty(account.getSdkType()) || !account.getSdkType().equals("ysdk")) {
            // The left button is OK and confirms the deletion, and the right button is Cancel and
            // does nothing.
            new MessageDialog(inflater.getContext(), new DialogContent(resolveString("gz_dialog_msg_title_wxts"),
                    resolveString("gz_fragment_account_delete_msg"),
                    inflater.getContext().getString(android.R.string.ok),
                    inflater.getContext().getString(android.R.string.cancel)),
                    new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onLeftClick(View view) {
                            // The entry is read before it is removed by index, and
                            // notifyDataSetChanged rebinds the rows so the rows that follow get
                            // updated position tags.
                            SdkPreferences.getInstance().removeUserLogin(inflater.getContext(),accounts.get(position));
                            accounts.remove(position);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onRightClick(View view) {}
                    }).show();
        }
    }
}
