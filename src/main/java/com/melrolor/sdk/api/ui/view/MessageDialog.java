/*
 * Modal dialog that cannot be cancelled. It fills its title, HTML message and one or two buttons
 * from a DialogContent. The layout and view ids are looked up by resource name at runtime.
 * Pressing either button dismisses the dialog, then reports which button was pressed to the
 * listener.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

/**
 *  自定义弹窗<br/>
 */
public class MessageDialog extends Dialog implements DialogInterface.OnDismissListener,View.OnClickListener {
    private DialogContent content;
    /**
     * 弹窗的头部标题
     */
    private TextView titleView;
    /**
     * 弹窗的消息内容
     */
    private TextView messageView;
    /**
     * 弹窗左边按钮
     */
    private Button leftButton;
    /**
     * 弹窗右边按钮
     */
    private Button rightButton;
    /**
     * 中线
     */
    private View divider;
    private DialogButtonListener listener;

    public interface DialogButtonListener {
        void onLeftClick(View view);

        void onRightClick(View view);
    }

    /**
     * @param context  上下文
     * @param content  内容
     * @param listener 监听器
     */
    public MessageDialog(Context context, DialogContent content, DialogButtonListener listener) {
        super(context, CommonUtils.getStyleId(context, "gz_style_dialog_windowbackground_translucent"));
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtils.getLayoutId(getContext(), "gz_dialog_msg"));
        // The dialog cannot be cancelled with back or an outside tap, so it closes only by a
        // button press or by having no content.
        setCancelable(false);
        setOnDismissListener(this);

        //初始化控件
        titleView = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_tv_title"));
        messageView = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_tv_msg"));
        leftButton = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_btn_left"));
        rightButton = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_btn_right"));
        divider = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_line"));

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Without content there is nothing to show, so the dialog dismisses itself right after
        // creation.
        if (content == null) {
            dismiss();
        } else {
            titleView.setText(content.getTitle());
            // On API 24 and above the overload that takes flags is used. Older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageView.setText(Html.fromHtml(content.getMessage(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageView.setText(Html.fromHtml(content.getMessage()));
            }
            leftButton.setText(content.getLeftText());

            // Empty or null right text hides both the divider and the right button, leaving a
            // single left button.
            if (TextUtils.isEmpty(content.getRightText())) {
                divider.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
                rightButton.setText(content.getRightText());
            }

        }


    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onClick(View v) {
        // With no listener, a press only dismisses the dialog.
        if (listener == null) dismiss();
        else {
            dismiss();
            // The left id is looked up again by name. Any view that does not match it is reported
            // as a right click.
            if (v.getId() == CommonUtils.getViewId(getContext(), "gz_dialog_msg_btn_left")) {
                listener.onLeftClick(v);
            } else {
                listener.onRightClick(v);
            }
        }
    }
}
