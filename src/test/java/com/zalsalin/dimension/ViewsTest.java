package com.zalsalin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** RNGradientFade and RNScrollAnimationContainer as JS makes them: by name, props by name, children through the manager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private ReactInstanceManager host;

    @Before
    public void launch() {
        host = ((ReactApplication) Robolectric.setupActivity(MainActivity.class).getApplication())
                .getReactNativeHost().getReactInstanceManager();
    }

    /** Lays out a view of that name, sized as the host would, with one child, then lets the main looper run. */
    private View layOut(String name, int width, int childWidth, Object... props) {
        View view = host.createView(name);
        // Each view gets the given width and 100 px height.
        view.setLayoutParams(new FrameLayout.LayoutParams(width, 100));
        View child = new View(view.getContext());
        child.setBackgroundColor(Color.BLUE);
        child.setLayoutParams(new FrameLayout.LayoutParams(childWidth, 100));
        // Also as a minimum, so the child can stay wider than the container; the scroll tests use
        // 300 in 100.
        child.setMinimumWidth(childWidth);
        host.addChild(view, child, 0);
        // Props come as name, value pairs.
        for (int i = 0; i < props.length; i += 2) {
            host.updateView(view, (String) props[i], props[i + 1]);
        }
        // Layout and posted work run before the view is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Draws a fade over an opaque blue child and gives the alpha at 0, 10, 50, 90 and 99 % along it. */
    private int[] alphas(Object... props) {
        View fade = layOut("RNGradientFade", 100, 100, props);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        fade.draw(new Canvas(bitmap));
        // The fade changes alpha only; the child's colour stays.
        assertEquals(Color.BLUE & 0xFFFFFF, bitmap.getPixel(50, 50) & 0xFFFFFF);
        int[] points = {0, 10, 50, 90, 99};
        int[] alphas = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            // props[5] is the isHorizontal value, so props must come as start, end, isHorizontal.
            alphas[i] = Color.alpha((boolean) props[5] ? bitmap.getPixel(points[i], 50) : bitmap.getPixel(50, points[i]));
        }
        return alphas;
    }

    @Test
    public void gradientFadeFadesEdgesByPercentages() {
        for (boolean horizontal : new boolean[]{true, false}) {
            // Start 20 puts 10 % half way through the first fade, and end 80 puts 90 % half way
            // through the last.
            int[] alphas = alphas("start", 20f, "end", 80f, "isHorizontal", horizontal);
            assertTrue(alphas[0] < 10 && alphas[4] < 10);
            assertTrue(alphas[1] > 100 && alphas[1] < 155 && alphas[3] > 100 && alphas[3] < 155);
            assertEquals(255, alphas[2]);
        }
    }

    @Test
    public void gradientFadeClampsAndZeroDisablesASide() {
        // Start clamped to 0 and end 0 both leave their edge opaque.
        int[] alphas = alphas("start", -5f, "end", 0f, "isHorizontal", true);
        assertEquals(255, alphas[0]);
        assertEquals(255, alphas[4]);
        // Clamped to 100, the start fade spans the whole width.
        alphas = alphas("start", 150f, "end", 0f, "isHorizontal", true);
        // Over the whole width, 50 % is about half alpha.
        assertTrue(alphas[2] > 115 && alphas[2] < 140);
    }

    @Test
    public void gradientFadeFollowsASizeChange() {
        View fade = layOut("RNGradientFade", 100, 100, "start", 20f);
        // Drawn once at 100 px so the later draw must follow the new width.
        fade.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        fade.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        fade.draw(new Canvas(bitmap));
        // The fade now spans 40 px, so it is half way at 20.
        int alpha = Color.alpha(bitmap.getPixel(20, 50));
        assertTrue(alpha > 100 && alpha < 155);
    }

    @Test
    public void scrollContainerScrollsOverflowBackAndForthWithPauses() {
        // Frames come as the clock moves, so the endless animation leaves the looper idle.
        ShadowChoreographer.setPaused(true);
        // 200 px overflow at 100 dp/s and density 1 take 2 s; the pauses take 0.5 s.
        View container = layOut("RNScrollAnimationContainer", 100, 300, "speedCoefficient", 100f, "pauseTime", 0.5f);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int mid = 0;
        // Steps 10 ms at a time until the scroll passes 100 or 4 s go by.
        for (; container.getScrollX() < 100 && mid < 4000; mid += 10) {
            looper.idleFor(Duration.ofMillis(10));
        }
        // Held at 0 for the pause, then half way out after 1 s of the 2 s it takes.
        assertTrue(mid >= 1500 && mid < 1800);
        // Then: out, a pause, back in 2 s, a pause.
        int[][] expected = {{1000, 200}, {1400, 200}, {2500, 100}, {3500, 0}, {3900, 0}};
        int at = 0;
        for (int[] point : expected) {
            looper.idleFor(Duration.ofMillis(point[0] - at));
            at = point[0];
            // 12 px allows 120 ms of timing slack at 100 px/s.
            assertEquals("at " + at + " ms", point[1], container.getScrollX(), 12);
        }
        // And it starts over.
        looper.idleFor(Duration.ofMillis(1600));
        // 5.5 s after passing 100: the pause at 0 ends near 4 s, and the next run out has gone
        // well past 30.
        assertTrue(container.getScrollX() > 30);
    }

    @Test
    public void scrollContainerStopsWhenDetachedAndStartsAgainWhenAttached() {
        ShadowChoreographer.setPaused(true);
        RNScrollAnimationContainer container = (RNScrollAnimationContainer) layOut("RNScrollAnimationContainer", 100, 300);
        ViewGroup root = (ViewGroup) container.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The set started on attach; detaching must stop it, and attaching again must start one.
        AnimatorSet running = container.animatorSet;
        assertTrue(running.isStarted());
        root.removeView(container);
        assertFalse(running.isStarted());
        root.addView(container);
        assertTrue(container.animatorSet.isStarted());
    }

    @Test
    public void scrollContainerWithAFittingChildStaysAndTouchesNeverReachTheChild() {
        RNScrollAnimationContainer container = (RNScrollAnimationContainer) layOut("RNScrollAnimationContainer", 100, 80);
        // A child that fits needs no animation.
        assertNull(container.animatorSet);
        View child = container.getChildAt(0);
        boolean[] touched = {false};
        child.setOnTouchListener((v, event) -> touched[0] = true);
        long now = SystemClock.uptimeMillis();
        // The container takes every touch, so the child's listener never runs.
        assertTrue(container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertFalse(touched[0]);
    }
}
