/*
 * Exit confirmation screen with an exit and a cancel button; both clicks go to onViewClick, which
 * reports the choice through listener.setExitResult. It sets no title and loads no data.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.Button;

public class ExitFragment extends LogoTitleFragment {

    private Button exitButton;
    private Button cancelButton;

    public static ExitFragment newInstance() {
        return new ExitFragment();
    }

    @Override
    protected View createContent() {
        // The buttons are wired here because initData has nothing to do on this screen.
        View view = inflateLayout("gz_fragment_exit");
        exitButton = view.findViewById(getViewId("gz_exit_btn_exit"));
        cancelButton = view.findViewById(getViewId("gz_exit_btn_cancel"));
        exitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    /**
     * The exit choice is passed to setExitResult as a code: 0 for exit, -1 for cancel.
     */
    @Override
    protected void onViewClick(int id) {
        if (id == getViewId("gz_exit_btn_exit")) {
            listener.setExitResult(0);
        } else if (id == getViewId("gz_exit_btn_cancel")) {
            listener.setExitResult(-1);
        }
    }

    @Override
    protected void initData() {
        // nothing
    }
}
