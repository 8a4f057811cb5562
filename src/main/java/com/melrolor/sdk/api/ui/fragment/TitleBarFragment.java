/*
 * Base for screens with a back and close title bar: initViews wires the bar's back, close and
 * title views and puts createContent's view into the content frame. Unless isFixedHeight returns
 * true, it also sets the frame's height from the gz_win_main_height dimension. onClick sends back,
 * close and title clicks to handlers subclasses can override, and any other id to onViewClick.
 * Subclasses can also set the title, hide either button and show an empty-state image over their
 * content.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

public abstract class TitleBarFragment extends BaseFragment implements View.OnClickListener {
    private ImageView emptyView;

    private TextView titleView;

    private ImageView backButton;

    private ImageView closeButton;

    private FrameLayout contentLayout;

    @Override
    protected int getLayoutResId() {
        return getLayoutId("gz_fragment_base_title_back");
    }

    @Override
    protected void initViews(View layout) {
        View view = layout.findViewById(getViewId("gz_main_in_title"));
        backButton = view.findViewById(getViewId("gz_title_back"));
        closeButton = view.findViewById(getViewId("gz_title_close"));
        titleView = view.findViewById(getViewId("gz_title_tv_title"));
        contentLayout = layout.findViewById(getViewId("gz_base_title_fl_content"));
        contentLayout.addView(createContent());
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        // The frame's params are changed in place before its first layout, so the new height
        // applies when the view is first measured; subclasses return true from isFixedHeight to
        // keep the height from the layout file.
        if (!isFixedHeight()) {
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(CommonUtils.getDimenId(getActivity(), "gz_win_main_height"));
        }
    }

    protected boolean isFixedHeight() {
        return false;
    }

    protected abstract View createContent();

    /**
     * The back button calls closeFragment and the close button calls closeAll on the host,
     * passing this fragment.
     */
    protected void onBackClick() {
        if (listener != null)
            listener.closeFragment(this);
    }

    protected void onCloseClick() {
        if (listener != null)
            listener.closeAll(this);
    }

    protected void onTitleClick() {

    }

    /**
     * Adds the image at most once, and a second call while it is shown does nothing; as the
     * frame's last child it is drawn above the content. Nothing happens before the content frame
     * exists or once the fragment is detached.
     */
    protected void showEmptyView() {
        if (emptyView == null && contentLayout != null && getActivity() != null) {
            emptyView = new ImageView(contentLayout.getContext());
            emptyView.setImageResource(getDrawableId("gz_no_data"));
            emptyView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contentLayout.addView(emptyView);
        }
    }

    /**
     * Clearing the field lets a later showEmptyView add a fresh image.
     */
    protected void hideEmptyView() {
        if (emptyView != null && contentLayout != null && getActivity() != null) {
            contentLayout.removeView(emptyView);
            emptyView = null;
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == getViewId("gz_title_back"))
            onBackClick();
        else if (id == getViewId("gz_title_close"))
            onCloseClick();
        else if (id == getViewId("gz_title_tv_title"))
            onTitleClick();
        else onViewClick(id);
    }

    protected abstract void onViewClick(int id);

    protected void setTitle(String title) {
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * 0 is what the name lookups return for an unknown string, so a missing title resource clears
     * the title instead of reaching setText(0), which would throw; unlike setTitle this needs
     * initViews to have run.
     */
    protected void setTitleRes(int res) {
        if (res == 0)
            titleView.setText("");
        else
            titleView.setText(res);
    }

    protected void setBackHidden(boolean hidden) {
        if (hidden)
            backButton.setVisibility(View.GONE);
        else
            backButton.setVisibility(View.VISIBLE);
    }

    protected void setCloseHidden(boolean hidden) {
        if (hidden)
            closeButton.setVisibility(View.GONE);
        else
            closeButton.setVisibility(View.VISIBLE);
    }
}
