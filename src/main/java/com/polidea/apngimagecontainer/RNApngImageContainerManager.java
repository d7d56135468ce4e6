/*
 * Provides a React view that plays a list of APNG asset animations one after another in a
 * FrameLayout whose first child is an ImageView. The source prop hands the paths to an
 * AnimationsPack stored as that ImageView's tag; the pack loads the current path through
 * ApngLoader and registers itself as play listener on the loaded drawable. Each animation end
 * advances the pack or swaps in a pending list. The shouldAnimate and waitForCompletion props live
 * on the manager, so they apply to every pack it created.
 */
package com.polidea.apngimagecontainer;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNApngImageContainerManager extends ViewGroupManager<FrameLayout> {
    public static final String REACT_CLASS = "APNGImageContainer";
    @Override
    public String getName() {
        return REACT_CLASS;
    }
    /**
     * Appended to every path before ".png"; static, so shared by all managers and reassigned on
     * each view creation.
     */
    private static String densityPostfix;
    /**
     * Read at load time, so a change only reaches drawables loaded afterwards unless
     * setShouldAnimate restarts the current one.
     */
    private boolean shouldAnimate;
    /**
     * Decides whether requestStop lets the current drawable finish and whether onAnimationEnd
     * keeps walking the old list before switching.
     */
    private boolean waitForCompletion = false;

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        densityPostfix = "@2x";
        ApngLoader.init(reactContext);
        FrameLayout apngImageViewContainer = new FrameLayout(reactContext);
        ImageView imageView = new ImageView(reactContext);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        apngImageViewContainer.addView(imageView, lp);
        return apngImageViewContainer;
    }

    @Override
    public void addView(FrameLayout parent, View child, int index) {
        // Inserts React children one place after their index so the ImageView stays at index 0,
        // where the prop setters look for it.
        super.addView(parent, child, index + 1);
    }

    @ReactProp(name = "source")
    public void setSource(FrameLayout view, ReadableArray paths) {
        if (view.getChildCount() < 1) {
            return;
        }
        View child = view.getChildAt(0);
        if (child instanceof ImageView) {
            ImageView imageView = (ImageView) child;
            // A null or empty list drops the pack and clears the image; a later source builds a
            // fresh pack from index 0.
            if (paths == null || paths.size() < 1) {
                imageView.setTag(null);
                imageView.setImageDrawable(null);
                return;
            }
            Object tag = imageView.getTag();
            // An existing pack decides whether to switch now or after the running animation; a new
            // pack starts loading in its constructor.
            if (tag instanceof AnimationsPack) {
                ((AnimationsPack) tag).requestChange(paths);
            } else {
                imageView.setTag(new AnimationsPack(paths, imageView));
            }
        }
    }

    @ReactProp(name = "shouldAnimate")
    public void setShouldAnimate(FrameLayout view, boolean anim) {
        shouldAnimate = anim;
        if (view.getChildCount() < 1) {
            return;
        }
        View child = view.getChildAt(0);
        if (child instanceof ImageView) {
            ImageView imageView = (ImageView) child;
            Object tag = imageView.getTag();
            if (tag instanceof AnimationsPack) {
                // start() reloads the path at the current index with the new flag.
                if (anim) {
                    ((AnimationsPack) tag).start();
                } else {
                    ((AnimationsPack) tag).requestStop();
                }
            }
        }
    }

    @ReactProp(name = "waitForCompletion")
    public void setWaitForCompletion(FrameLayout view, boolean completion) {
        // Only a change to false acts at once, and since the flag is already false, requestStop
        // stops the drawable outright.
        waitForCompletion = completion;
        if (!completion) {
            View child = view.getChildAt(0);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                Object tag = imageView.getTag();
                if (tag instanceof AnimationsPack) {
                    ((AnimationsPack) tag).requestStop();
                }
            }
        }
    }

    /**
     * Holds one view's path list and position, and as play listener of each loaded drawable moves
     * through the list.
     */
    private class AnimationsPack implements ApngPlayListener {
        int index = 0;
        /**
         * List waiting to replace paths after the running animation ends; null when no change is
         * pending.
         */
        private ReadableArray newPaths = null;
        private ReadableArray paths;
        private ImageView imageView;

        public AnimationsPack(ReadableArray paths, ImageView imageView) {
            this.paths = paths;
            this.imageView = imageView;
            start();
        }

        /**
         * False until an ApngDrawable is set, for example before the first load completes, so
         * requestChange then switches immediately.
         */
        public boolean isRunning() {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ApngDrawable) {
                return ((ApngDrawable) drawable).isRunning();
            }
            return false;
        }

        public void requestChange(ReadableArray paths) {
            // Compared against paths, not newPaths, so resending the current list is ignored even
            // while another list is pending.
            if (newIsTheSame(paths)) return;
            if (isRunning()) {
                newPaths = paths;
                requestStop();
            } else {
                this.paths = paths;
                index = 0;
                start();
            }
        }

        /**
         * Element-wise check; TextUtils.equals also treats two null entries as equal.
         */
        private boolean newIsTheSame(ReadableArray paths) {
            int size = this.paths.size();
            if (size != paths.size()) {
                return false;
            }
            for (int i = 0; i < size; i++) {
                if (!TextUtils.equals(this.paths.getString(i), paths.getString(i))) {
                    return false;
                }
            }
            return true;
        }

        private void requestStop() {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ApngDrawable) {
                // Limits the drawable to a single play instead of stopping it, so the running
                // animation can complete.
                if (waitForCompletion) {
                    ((ApngDrawable) drawable).setNumPlays(1);
                } else {
                    ((ApngDrawable) drawable).stop();
                }
            }
        }

        public void start() {
            start(false);
        }

        /**
         * True when a change is pending, so the drawable plays only once before the pending list
         * takes over.
         */
        private void start(final boolean requestStop) {
            String imageUri = ApngImageUtils.Scheme.ASSETS.wrap(paths.getString(index) + densityPostfix + ".png");
            ApngImageLoadingListenerInterface listener = new ApngImageLoadingListenerInterface() {

                @Override
                public void onLoadingComplete(String imageUri, ImageView imageView, Drawable loadedImage) {
                    Drawable drawable = imageView.getDrawable();
                    if (drawable instanceof ApngDrawable) {
                        ApngDrawable apngDrawable = (ApngDrawable) drawable;
                        // The only place the pack becomes a play listener; without it
                        // onAnimationEnd would never advance the sequence.
                        apngDrawable.setPlayListener(AnimationsPack.this);
                        if (requestStop) {
                            apngDrawable.setNumPlays(1);
                        }
                    }
                }

                @Override
                public void onLoadFailed(String imageUri, ImageView imageView) {
                }
            };
            ApngLoader.loadImage(imageUri, imageView, shouldAnimate, listener);
        }

        @Override
        public void onAnimationStart(ApngDrawable drawable) {
        }

        @Override
        public void onAnimationEnd(ApngDrawable drawable) {
            drawable.setPlayListener(null);
            // Advances while later paths remain, unless a change is pending and waitForCompletion
            // is off. With paths [a, b] at index 0 and nothing pending, a's end loads b; with a
            // pending list and waitForCompletion on, b loads to play once first.
            if (index < paths.size() - 1 && imageView != null && (waitForCompletion || newPaths == null)) {
                index++;
                start(newPaths != null);
            } else if (newPaths != null) {
                paths = newPaths;
                newPaths = null;
                index = 0;
                start();
            }
        }

        @Override
        public void onAnimationRepeat(ApngDrawable drawable) {
        }
    }
}
