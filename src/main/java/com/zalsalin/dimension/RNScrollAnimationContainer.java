/*
 * Turns a horizontal scroll view into a self-driving marquee. When its first child is wider than
 * the view, it loops through waiting, scrolling to the end, waiting again and scrolling back.
 * Touches are swallowed, so only the animation moves it. startAnimation cancels and rebuilds the
 * loop on every measure, on attach and on each setter call, and detaching stops it.
 */
package com.zalsalin.dimension;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class RNScrollAnimationContainer extends HorizontalScrollView {
    /**
     * The running loop, or the last one built; it is replaced on every rebuild.
     */
    AnimatorSet animatorSet;

    private int childWidth = 0;
    float speedCoeficient = 200; // dp per sec
    /**
     * Held in milliseconds; setPauseTime takes seconds.
     */
    private float pauseTime = 2000;
    private float density = 1;

    public RNScrollAnimationContainer(Context context) {
        super(context);
        init();
    }

    public RNScrollAnimationContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RNScrollAnimationContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RNScrollAnimationContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(100);
        // Pixels per dp, used to turn the dp-per-second speed into pixels.
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Returning true without calling super marks every touch as handled and also keeps it from the
     * children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // disable scroll events
        return true;
    }

    public void setSpeedCoefficient(float speedCoefficient) {
        speedCoeficient = speedCoefficient;
        startAnimation();
    }

    public void setPauseTime(float pauseTime) {
        this.pauseTime = pauseTime * 1000;
        startAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        startAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }
    }

    private void startAnimation() {
        if (animatorSet != null) {
            // cancel() fires onAnimationEnd, which would restart the old set
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }

        if (getChildCount() > 0) {
            // The distance to scroll is how far the first child overhangs this view; a child that
            // fits gives 0, and no animation is built.
            int anim_width = getChildAt(0).getMeasuredWidth() - getMeasuredWidth();
            if (anim_width < 0) {
                anim_width = 0;
            }

            if (anim_width != 0) {
                ObjectAnimator anim = ObjectAnimator.ofInt(this, "scrollX", anim_width + 1);
                // Milliseconds to cover the pixel distance at speed times density pixels per
                // second: a 200 px overhang at speed 200 and density 2 gives 200 * 1000 / 400 =
                // 500 ms.
                anim.setDuration((int) (anim_width * 1000 / (speedCoeficient * density)));
                ObjectAnimator reverse_anim = ObjectAnimator.ofInt(this, "scrollX", 0);
                reverse_anim.setDuration((int) (anim_width * 1000 / (speedCoeficient * density)));
                // Each pause animator targets the scrollX where the previous step normally leaves
                // it, so for pauseTime it just holds still.
                ObjectAnimator pause = ObjectAnimator.ofInt(this, "scrollX", 0);
                pause.setDuration((int) pauseTime);
                ObjectAnimator pause1 = ObjectAnimator.ofInt(this, "scrollX", anim_width + 1);
                pause1.setDuration((int) pauseTime);
                animatorSet = new AnimatorSet();

                animatorSet.playSequentially(pause, anim, pause1, reverse_anim);


                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Restarting the finished set makes the loop endless until its listeners
                        // are removed and it is cancelled.
                        animation.start();
                    }
                });

                animatorSet.start();
            }

        }

    }
}
