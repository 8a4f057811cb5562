/*
 * Static information screen: createContent finds one tip view, and initData sets the title and
 * fills the tip with HTML text that colors one phrase; no clicks are handled.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class OfficialAccountFragment extends TitleBarFragment {

    private TextView tipView;

    public static OfficialAccountFragment newInstance() {
        return new OfficialAccountFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_gzh");
        tipView = view.findViewById(getViewId("gz_gzh_tv_gzff2"));
        return view;
    }

    @Override
    protected void onViewClick(int id) {
        // nothing
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_gzh_title"));
        // The flag form of Html.fromHtml exists only from API 24, so older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tipView.setText(Html.fromHtml("Ⅱ.微信搜索 <font color='#f43015'>“星河乐园”</font> 公众号进行关注", Html.FROM_HTML_MODE_LEGACY));
        } else {
            tipView.setText(Html.fromHtml("Ⅱ.微信搜索 <font color='#f43015'>“星河乐园”</font> 公众号进行关注"));
        }
    }
}
