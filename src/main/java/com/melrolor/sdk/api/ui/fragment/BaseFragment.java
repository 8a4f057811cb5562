/*
 * Base for the SDK's fragments: it keeps the host as a UiCallback when the host implements it,
 * then inflates the subclass's layout. It calls initViews inside onCreateView and initData after
 * onActivityCreated, so subclasses can count on their views existing when data loads. The helper
 * methods look resources up by name in the host activity's package and return 0 when the name is
 * unknown or the lookup throws.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach only when the host implements UiCallback and null otherwise, so subclasses
     * that call it without a null check expect such a host.
     */
    protected UiCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UiCallback)
            listener = (UiCallback) context;
    }

    /**
     * On older platforms only this overload is called, so the listener is set on every version;
     * where both run, the same host is assigned twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UiCallback)
            listener = (UiCallback) activity;
    }

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(getLayoutResId(), container, false);
        // A clickable root consumes touches, so taps on empty space do not fall through to views
        // under this fragment.
        layout.setClickable(true);
        initViews(layout);
        return layout;
    }

    protected abstract void initViews(View layout);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData runs after initViews has already run on the inflated layout, so the view fields
        // subclasses set there are available.
        initData();
    }

    protected abstract void initData();

    protected View inflateLayout(String layout) {
        return View.inflate(getActivity(), getLayoutId(layout), null);
    }

    /**
     * getIdentifier gives 0 for an unknown name, and the catch also leaves 0, for example when
     * getActivity() returns null after the fragment is detached; the lookups below follow the same
     * pattern for other resource types.
     */
    protected int getLayoutId(String layout) {
        int layoutId = 0;
        try {
            layoutId = getResources().getIdentifier(layout, "layout", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutId;
    }

    protected int getDrawableId(String drawable) {
        int drawableId = 0;
        try {
            drawableId = getResources().getIdentifier(drawable, "drawable", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawableId;
    }

    protected int getStringId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    protected int getColorId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "color", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public int getViewId(String name) {
        int id = 0;
        try {
            id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
}
