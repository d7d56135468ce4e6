/*
 * Fades the edges of its child content to transparent by masking it after the children draw. The
 * setters clamp start and end to 0 to 100 and drop the cached masks. The getters rebuild each mask
 * from the current size and orientation on the next draw, and dispatchDraw applies both masks to
 * the children inside an offscreen layer.
 */
package com.zalsalin.dimension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class RNGradientFade extends FrameLayout {

    /**
     * Cached masks, null until the next draw rebuilds them, and kept null while the matching
     * percentage is 0.
     */
    private Paint startPaint;
    private Paint endPaint;
    private float start;
    private float end;
    private boolean horizontal = true;

    public RNGradientFade(Context context) {
        super(context);
    }

    public RNGradientFade(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RNGradientFade(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setGradientFade(View view) {
        addView(view);
    }

    public final void setIsHorizontal(boolean isHorizontal) {
        horizontal = isHorizontal;
        endPaint = startPaint = null;
        invalidate();
    }

    public final void setStart(float fromPercent) {
        if (fromPercent > 100) {
            fromPercent = 100;
        } else if (fromPercent < 0) {
            fromPercent = 0;
        }
        start = fromPercent;
        endPaint = startPaint = null;
        invalidate();
    }

    public final void setEnd(float toPercent) {
        if (toPercent > 100) {
            toPercent = 100;
        } else if (toPercent < 0) {
            toPercent = 0;
        }
        end = toPercent;
        endPaint = startPaint = null;
        invalidate();
    }

    private Paint getMask(float startX, float startY, float endX, float endY) {
        // The colour goes from alpha 0 at the start point to full alpha at the end point, and
        // CLAMP keeps full alpha past the end, so content beyond the fade zone is left untouched.
        LinearGradient gd = new LinearGradient(startX, startY, endX, endY, new int[]{0x00FFFFFF, 0xFFFFFFFF},
                null, Shader.TileMode.CLAMP);

        Paint p = new Paint();
        p.setShader(gd);
        // DST_IN keeps what is already drawn, scaled by the mask's alpha, so the mask itself adds
        // no colour.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        return p;
    }

    private Paint getStartPaint() {
        if (startPaint == null) {
            if (start == 0) {
                startPaint = null;
            } else {
                if (horizontal) {
                    // The fade runs from the near edge to start percent of the width.
                    startPaint = getMask(0, 0, getWidth() * start / 100, 0);
                } else {
                    // For a height of 400 and a start of 25, the mask goes from transparent at y 0
                    // to opaque at y 100.
                    startPaint = getMask(0, 0, 0, getHeight() * start / 100);
                }
            }
        }
        return startPaint;
    }

    private Paint getEndPaint() {
        if (endPaint == null) {
            if (end == 0) {
                endPaint = null;
            } else {
                if (horizontal) {
                    // The end mask starts transparent at the far edge and becomes opaque at the
                    // point that lies end percent of the width from the left edge.
                    endPaint = getMask(getWidth(), 0, getWidth() * end / 100, 0);
                } else {
                    endPaint = getMask(0, getHeight(), 0, getHeight() * end / 100);
                }
            }
        }

        return endPaint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Mask coordinates are in pixels, so a size change makes the cached masks stale.
        endPaint = startPaint = null;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The offscreen layer confines DST_IN to this view's children; without it, the mask would
        // also cut into whatever the parent drew underneath.
        canvas.saveLayer(null, null);
        super.dispatchDraw(canvas);

        Paint paint = getStartPaint();
        if (paint != null) {
            canvas.drawPaint(paint);
        }
        paint = getEndPaint();
        if (paint != null) {
            canvas.drawPaint(paint);
        }

        canvas.restore();
    }

}
