/*
 * Receives an image load's outcome: the decoded bitmap, or a failure with no cause given.
 */
package com.melrolor.sdk.api.image;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onSuccess(Bitmap bitmap);

    void onFailure();
}
