package com.polidea.apngimagecontainer;

import android.content.Context;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads APNG assets into ImageViews as ApngDrawables.
 */
public class ApngLoader {

    /**
     * Set by init, which must run before loadImage.
     */
    private static Context sContext;

    public static void init(Context context) {
        // The application context, so this static field holds no activity.
        sContext = context.getApplicationContext();
    }

    /**
     * Sets the decoded image on the view, starts it when animate is true and reports to the listener;
     * an asset that is missing or no PNG is reported as failed.
     */
    public static void loadImage(String uri, ImageView imageView, boolean animate,
                                 ApngImageLoadingListenerInterface listener) {
        ApngDrawable drawable;
        try (InputStream in = sContext.getAssets().open(ApngImageUtils.Scheme.ASSETS.crop(uri))) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read gives -1 at end of stream; the loop also stops on 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            drawable = ApngDrawable.decode(data.toByteArray());
        } catch (IOException e) {
            listener.onLoadFailed(uri, imageView);
            return;
        }
        // Set before start: scheduleSelf goes through the callback setImageDrawable installs, and
        // without one no frame is scheduled.
        imageView.setImageDrawable(drawable);
        if (animate) {
            drawable.start();
        }
        listener.onLoadingComplete(uri, imageView, drawable);
    }
}
