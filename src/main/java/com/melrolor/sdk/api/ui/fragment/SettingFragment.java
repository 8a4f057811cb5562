/*
 * Shows the settings list along with game and SDK version labels. initData always lists an account
 * entry. It adds password and phone-binding entries when the stored user has a source other than
 * "QQ" or "WX". Each entry's iconRes holds a page number, 0, 1 or 2, not a drawable. onItemClick
 * passes that number to listener.showAccountPage.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.SettingAdapter;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 设置
 */
public class SettingFragment extends TitleBarFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView gameVersionView;
    private TextView sdkVersionView;

    private SettingAdapter adapter;
    private List<MenuItem> items;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_setting");

        listView = view.findViewById(getViewId("gz_setting_lv"));
        gameVersionView = view.findViewById(getViewId("gz_setting_tv_game_version"));
        sdkVersionView = view.findViewById(getViewId("gz_setting_tv_sdk_version"));

        return view;
    }

    @Override
    protected void onViewClick(int id) {
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_setting_title"));
        items = new ArrayList<>();
        // page is the number stored in each entry's iconRes; e.g. the phone-binding entry gets 2.
        int page = 0;
        MenuItem item = new MenuItem();
        item.setTitle(getString(getStringId("gz_fragment_account_title")));
        item.setIconRes(page);
        items.add(item);
        Users user = SdkPreferences.getInstance().getUser(getActivity().getApplicationContext());
        // With no stored user or an empty source, only the account entry is listed.
        if (user != null && !TextUtils.isEmpty(user.getSource())) {
            if (!(user.getSource().equals("QQ") || user.getSource().equals("WX"))) {
                page = 1;
                item = new MenuItem();
                item.setTitle("修改密码");
                item.setIconRes(page);
                items.add(item);
                page = 2;
                item = new MenuItem();
                item.setTitle("绑定手机");
                item.setIconRes(page);
                items.add(item);
            }
        }
        adapter = new SettingAdapter(items, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        gameVersionView.setText("游戏版本：" + DeviceInfo.getAppVersionName(getActivity().getApplicationContext()));
        // The SDK version text is fixed here, while the game version is read through DeviceInfo.
        sdkVersionView.setText("SDK版本：2.02");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // Positions match items because the adapter was built from this same list.
            listener.showAccountPage(items.get(position).getIconRes());
        }
    }
}
