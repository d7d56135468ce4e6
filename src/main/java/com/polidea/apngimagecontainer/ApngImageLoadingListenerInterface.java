/*
 * Callback contract through which an image load reports either the loaded drawable for a URI and
 * view, or failure.
 */
package com.polidea.apngimagecontainer;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Listener for image loading results.
 */
public interface ApngImageLoadingListenerInterface {
    void onLoadingComplete(String imageUri, ImageView imageView, Drawable loadedImage);

    void onLoadFailed(String imageUri, ImageView imageView);
}
