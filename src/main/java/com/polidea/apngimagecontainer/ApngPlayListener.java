/*
 * Callbacks fired as an ApngDrawable starts, ends or repeats its animation.
 */
package com.polidea.apngimagecontainer;

public interface ApngPlayListener {

    void onAnimationStart(ApngDrawable drawable);

    void onAnimationEnd(ApngDrawable drawable);

    void onAnimationRepeat(ApngDrawable drawable);

}
