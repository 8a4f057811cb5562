/*
 * Shows share targets in a grid and a QR code image. initData pairs iconNames and labels by index
 * into MenuItems and binds them to the grid. It then calls ApiService.API.shareContent. On
 * success, the share content is read back from SdkPreferences rather than from the callback's data
 * string, and its QR code is loaded into qrcodeView. A tapped cell passes its position to
 * listener.shareGame, so the array order defines what each position means.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.melrolor.sdk.api.bean.AccountInfo;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.adapter.ShareAdapter;
import com.melrolor.sdk.api.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 分享
 */
public class ShareFragment extends TitleBarFragment implements AdapterView.OnItemClickListener {

    private ImageView qrcodeView;
    private GridView gridView;

    private ShareAdapter adapter;
    private List<MenuItem> shareItems;

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_share");
        qrcodeView = view.findViewById(getViewId("gz_share_iv_qrcode"));
        gridView = view.findViewById(getViewId("gz_share_gv"));
        return view;
    }

    @Override
    protected void onViewClick(int id) {
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_share_title"));
        shareItems = new ArrayList<>();
        // The loop runs over iconNames and indexes labels with the same i, so both arrays must
        // have the same length and order.
        for (int i = 0; i < iconNames.length; i++) {
            MenuItem item = new MenuItem();
            item.setIconRes(getDrawableId(iconNames[i]));
            item.setTitle(labels[i]);
            shareItems.add(item);
        }
        adapter = new ShareAdapter(shareItems, getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        ApiService.API.shareContent(getActivity().getApplicationContext(), new LoginCallback() {
            @Override
            public void onSuccess(int requestCode, String data) {
                // The view reference is checked before use because this runs later, when the
                // request completes.
                if (qrcodeView != null) {
                    AccountInfo info = SdkPreferences.getInstance().getShareContent(qrcodeView.getContext());
                    // If nothing is stored yet, the image is left as it is.
                    if (info != null) {
                        ImageLoader.DISK.loadInto(qrcodeView, info.getShareQrcode(), 0);
                    }
                }
            }

            @Override
            public void onFailure(int requestCode, String msg) {

            }
        });
    }

    /**
     * The index in this array and in labels is the position later sent to shareGame, e.g. 2 for
     * the third entry.
     */
    private static String[] iconNames = {
            "gz_ic_share_wx",
            "gz_ic_share_qq",
            "gz_ic_share_copy",
            "gz_ic_share_more"
    };
    private static String[] labels = {
            "微信",
            "QQ",
            "复制",
            "更多"
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // Tapping the first cell sends 0, and the last of the four cells sends 3.
            listener.shareGame(position);
        }
    }
}
