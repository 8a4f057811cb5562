package com.melrolor.weblib.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrolor.weblib.ResourceIds;

/**
 * Loading overlay laid over the game page until the page has loaded.
 */
public class LoadFragment extends Fragment {

    public static LoadFragment newInstance() {
        return new LoadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIds.LayoutIds.fragment_load, container, false);
    }
}
