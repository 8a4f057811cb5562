/*
 * A title-bar page that lists saved logins. createContent inflates the layout and keeps its
 * ListView, and initData then sets the title and fills that list, so initData depends on
 * createContent having run first.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.ListView;

import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.AccountAdapter;

/**
 * 账号管理: the saved logins, newest first; the current one is marked and the others can be
 * deleted.
 */
public class AccountFragment extends TitleBarFragment {

    private ListView listView;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_account");
        listView = view.findViewById(getViewId("gz_account_lv"));
        return view;
    }

    /**
     * No view ids are handled here.
     */
    @Override
    protected void onViewClick(int id) {
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_account_title"));
        // The login list is read with the application context, while the adapter gets the
        // activity; both assume the fragment is attached.
        listView.setAdapter(new AccountAdapter(SdkPreferences.getInstance()
                .getUserLoginList(getActivity().getApplicationContext()), getActivity()));
    }
}
