/*
 * Builds the feedback page and drives its submit flow. Picking a picture opens the system chooser,
 * and onActivityResult copies the chosen image into the cache, records its path and adds a
 * thumbnail. Submitting checks the message, shows loading and runs FileEncodeTask over every
 * recorded path. Its postResult either reports a failed upload or calls sendFeedback, whose
 * callbacks report back through listener, which is checked before each use.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈: a message, a contact and pictures; the pictures are uploaded first (FileEncodeTask),
 * then the feedback is sent with their URLs and the page closes (closeFeedback).
 */
public class FeedbackFragment extends TitleBarFragment {
    private static final int REQUEST_CODE_PICTURE = 101;

    private EditText msgView;
    private EditText contactView;
    private LinearLayout pictureLayout;
    private TextView addView;
    private Button submitButton;
    /**
     * Cache paths of picked pictures, in pick order. They accumulate for the page's life, and
     * every submit passes all of them.
     */
    private ArrayList<String> pictures = new ArrayList<>();

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    protected View createContent() {
        View view = inflateLayout("gz_fragment_feedback");
        msgView = view.findViewById(getViewId("gz_feedback_et_msg"));
        contactView = view.findViewById(getViewId("gz_feedback_et_contact"));
        pictureLayout = view.findViewById(getViewId("gz_feedback_linl_pic"));
        addView = view.findViewById(getViewId("gz_feedback_tv_add"));
        submitButton = view.findViewById(getViewId("gz_feedback_btn_submit"));
        return view;
    }

    @Override
    protected void initData() {
        setTitleRes(getStringId("gz_fragment_feedback_title"));
        addView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onViewClick(int id) {
        // Without a listener there is no way to show loading or errors, so the click is ignored.
        if (listener == null) return;
        // Ids are resolved by name at run time, so they are compared with an if-chain rather than
        // a switch on constants.
        if (id == getViewId("gz_feedback_tv_add")) {
            // Any app that serves images can answer; the choice arrives in onActivityResult under
            // REQUEST_CODE_PICTURE.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICTURE);
        } else if (id == getViewId("gz_feedback_btn_submit")) {
            final String msg = msgView.getText().toString().trim();
            // Only the message is required; the contact may be empty.
            if (TextUtils.isEmpty(msg)) {
                listener.showError("请输入反馈内容");
                return;
            }
            final String contact = contactView.getText().toString().trim();
            // Loading is hidden again either in postResult when an upload fails or in
            // sendFeedback's onFinish.
            listener.showLoading();
            new FileEncodeTask(getActivity().getApplicationContext()) {
                @Override
                protected void postResult(String pic) {
                    // Drops the result if the page was detached while the task ran.
                    if (listener == null || getActivity() == null) return;
                    // No result while pictures were picked means an upload failed.
                    if (pic == null && !pictures.isEmpty()) {
                        listener.hideLoading();
                        listener.showError("图片上传失败，请重试");
                    } else {
                        // With no pictures picked, a null pic is expected and is passed on as is.
                        sendFeedback(contact, msg, pic);
                    }
                }
            }.execute(pictures.toArray(new String[0]));
        }
    }

    private void sendFeedback(String contact, String msg, String pic) {
        ApiService.API.addFeedback(getActivity().getApplicationContext(), contact, msg, pic,
                new JsonResponseCallback<JSONObject>() {
                    @Override
                    protected JSONObject parseData(JSONObject json) {
                        return json;
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        if (listener != null) {
                            // showError doubles as the general message display, here for the
                            // thank-you.
                            listener.showError("感谢您的反馈");
                            listener.closeFeedback();
                        }
                    }

                    @Override
                    protected void onJsonResult(JSONObject json) {
                        try {
                            if (listener != null) {
                                // If err_msg is missing, getString throws and only a stack trace
                                // is printed.
                                listener.showError(json.getString("err_msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(String message) {
                        if (listener != null) {
                            listener.showError(message);
                        }
                    }

                    @Override
                    protected void onFinish() {
                        if (listener != null) {
                            listener.hideLoading();
                        }
                    }
                });
    }

    /**
     * A picked picture is copied into the cache, so the upload can read it as a file, and shown
     * before the add button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early for other requests, a cancelled or empty pick, or a detached page.
        if (requestCode != REQUEST_CODE_PICTURE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null || getActivity() == null) return;
        // The file name carries the current time in milliseconds, so picks made at different
        // milliseconds get separate files.
        File file = new File(getActivity().getCacheDir(), "feedback_" + System.currentTimeMillis());
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure nothing is recorded or shown, and a partly written file may stay in the
            // cache.
            return;
        }
        pictures.add(file.getPath());
        ImageView imageView = new ImageView(pictureLayout.getContext());
        // The thumbnail is a square whose side is the picture row's layout height; for example, 80
        // px gives 80 by 80.
        int size = pictureLayout.getLayoutParams().height;
        imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // BitmapFactory.decodeFile returns null for data it cannot decode, which leaves the view
        // blank while the path stays recorded.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        // Inserting at the add button's index keeps pictures in pick order ahead of it: [pic1,
        // add] gives index 1, then [pic1, pic2, add].
        pictureLayout.addView(imageView, pictureLayout.indexOfChild(addView));
    }
}
