/*
 * Shows a title and a block of HTML text. newInstance stores both strings in the fragment
 * arguments, and createContent inflates the layout and keeps its TextView. initData uses that
 * TextView, so createContent must run first; it then sets the title and renders the HTML with
 * clickable links and images loaded through ImageGetter.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melrolor.sdk.api.image.ImageGetter;

public class TextFragment extends TitleBarFragment{

    /*文字内容*/
    private TextView textView;


    /**
     * 使用工厂方法创建实例对象
     */
    public static TextFragment newInstance(String title,String content){
        TextFragment fragment = new TextFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_TEXT_TITLE", title);
        bundle.putString("KEY_TEXT", content);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContent() {
        View rootView = inflateLayout("gz_fragment_text");
        textView = rootView.findViewById(getViewId("gz_text_tv"));
        return rootView;
    }

    @Override
    protected void initData() {

        //设置网页中的超链接可以点击
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // A missing title argument falls back to an empty string, so setTitle never receives null
        // from here.
        setTitle(getArguments().getString("KEY_TEXT_TITLE", ""));

        String document = getArguments().getString("KEY_TEXT", "");
        // Both branches parse HTML the same way. From API 24 the overload needs an explicit mode
        // flag, and FROM_HTML_MODE_LEGACY matches the older behaviour. Below 24 only the flagless
        // overload exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(document, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(textView), null));
        } else {
            textView.setText(Html.fromHtml(document, new ImageGetter(textView), null));
        }
    }

    @Override
    protected void onViewClick(int viewId) {

    }

}
