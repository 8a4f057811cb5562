package com.melrolor.sdk.api.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Loads the images of an HTML text through the image cache; each image shows once it has loaded,
 * by setting the text of the view again.
 */
public class ImageGetter implements Html.ImageGetter {
    private TextView textView;

    public ImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Returned empty at once; the loaded bitmap is added later as level 1. On failure it stays
        // empty with zero bounds.
        final LevelListDrawable drawable = new LevelListDrawable();
        ImageLoader.DISK.loadWithCallback(source, new ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                drawable.addLevel(1, 1, new BitmapDrawable(textView.getResources(), bitmap));
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.setLevel(1);
                // Setting the same text again makes the view measure the drawable with its new
                // bounds.
                textView.setText(textView.getText());
            }

            @Override
            public void onFailure() {
            }
        });
        return drawable;
    }
}
