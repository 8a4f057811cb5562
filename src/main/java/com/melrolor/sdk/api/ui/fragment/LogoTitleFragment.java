/*
 * Base for screens with the logo title bar: initViews finds the title bar, puts the subclass's
 * createContent view into the content frame and wires the service button. Clicks on that button go
 * to the host, and clicks on any other view that uses this fragment as its listener reach
 * onViewClick with the view's id.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Fragment with a logo title bar whose only button is the one with id gz_title_logo_iv_kefu; it
 * forwards to showCustomerService on the host.
 */
public abstract class LogoTitleFragment extends BaseFragment implements View.OnClickListener {
    private ImageView serviceButton;

    private FrameLayout contentLayout;

    @Override
    protected int getLayoutResId() {
        return getLayoutId("gz_fragment_base_title_logo");
    }

    @Override
    protected void initViews(View layout) {
        View titleLayout = layout.findViewById(getViewId("gz_main_in_title"));
        serviceButton = titleLayout.findViewById(getViewId("gz_title_logo_iv_kefu"));
        contentLayout = layout.findViewById(getViewId("gz_base_title_fl_content"));
        // createContent runs inside onCreateView, before initData, so subclasses can find their
        // views there and fill them in later.
        contentLayout.addView(createContent());
        serviceButton.setOnClickListener(this);
    }

    protected FrameLayout getContentLayout() {
        return contentLayout;
    }

    protected abstract View createContent();

    /**
     * Ids are compared through getViewId lookups, so subclasses compare the id passed to
     * onViewClick the same way.
     */
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == getViewId("gz_title_logo_iv_kefu")) {
            if (listener != null)
                listener.showCustomerService();
        } else onViewClick(vid);
    }

    protected abstract void onViewClick(int id);
}
