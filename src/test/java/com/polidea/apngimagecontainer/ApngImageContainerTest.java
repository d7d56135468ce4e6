/*
 * Drives the APNGImageContainer view through the React host as JS would, setting props by name and
 * checking which colour the shown ApngDrawable paints as the main looper's clock moves. The at
 * helpers advance the clock, which runs any frame tick that falls due, then draw the current
 * drawable into a small bitmap and compare one pixel channel by channel. Times within a test add
 * up, so an expectation at 100 after one at 50 is checked 150 ms after the animation began; with
 * 100 ms frames, 50 lands mid-frame and each further 100 lands mid-frame on the next.
 */
package com.polidea.apngimagecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableArray;
import com.zalsalin.dimension.MainActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes Bitmap and Canvas really draw, so pixels can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngImageContainerTest {
    // a@2x.png: red, green, blue, played once; b@2x.png: yellow, magenta, looping; 100 ms a frame
    private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00, M = 0xFFFF00FF;
    private ReactInstanceManager host;
    private ViewGroup container;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        container = (ViewGroup) host.createView("APNGImageContainer");
    }

    private void set(String prop, Object value) {
        // String arrays become a ReadableArray, as the source prop arrives from JS.
        host.updateView(container, prop, value instanceof String[] ? new ReadableArray((Object[]) value) : value);
    }

    private Drawable shown() {
        // The image sits at child 0 of the container.
        return ((ImageView) container.getChildAt(0)).getDrawable();
    }

    /** After ms, the shown drawable drawn at size x size has colour argb at (x, y), each channel within 2. */
    private void at(long ms, int size, int x, int y, int argb) {
        // Advancing the clock fires the drawable's scheduled next-frame tick when it falls due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        shown().setBounds(0, 0, size, size);
        shown().draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(x, y);
        // Shifts 0, 8, 16 and 24 compare blue, green, red and alpha; for example pixel 0xFF800080
        // passes against 0xFF7F0080, with red differing by 1.
        for (int shift = 0; shift < 32; shift += 8) {
            int diff = ((pixel >>> shift) & 0xFF) - ((argb >>> shift) & 0xFF);
            assertTrue(Integer.toHexString(pixel) + " != " + Integer.toHexString(argb), Math.abs(diff) <= 2);
        }
    }

    private void at(long ms, int argb) {
        // A 1x1 draw scales the whole frame to one pixel, which works because these frames are
        // single colours.
        at(ms, 1, 0, 0, argb);
    }

    @Test
    public void playsEachSourceFrameByFrameThenTheNext() {
        set("source", new String[]{"a", "b"});
        set("shouldAnimate", true);
        // Expects a's three frames, then b starting and looping: Y at 350, M at 450, Y again at
        // 550.
        at(50, R);
        at(100, G);
        at(100, B);
        at(100, Y);
        at(100, M);
        at(100, Y);
    }

    @Test
    public void newSourceStopsAtOnceOrAfterTheLoopAndTheSameSourceChangesNothing() {
        set("shouldAnimate", true);
        set("source", new String[]{"b"});
        at(50, Y);
        at(100, M);
        at(100, Y);
        set("source", new String[]{"a", "b"});
        // Without waitForCompletion the new source shows its first frame at once.
        at(0, R);
        at(150, G);
        Drawable playing = shown();
        set("source", new String[]{"a", "b"});
        // Setting an equal source keeps the same drawable running.
        assertSame(playing, shown());
        at(100, B);
        at(100, Y);
        set("waitForCompletion", true);
        set("source", new String[]{"a"});
        // With waitForCompletion, b finishes its loop (M at 450) before a starts (R at 550).
        at(100, M);
        at(100, R);
        at(100, G);
    }

    @Test
    public void stopsClearsAndSurvivesAMissingAsset() throws IOException {
        set("shouldAnimate", true);
        set("source", new String[]{"b"});
        at(50, Y);
        set("shouldAnimate", false);
        // Turning shouldAnimate off stops the drawable, and 100 ms later it still shows Y.
        assertFalse(((ApngDrawable) shown()).isRunning());
        at(100, Y);
        set("source", new String[0]);
        assertNull(shown());
        set("source", new String[]{"missing"});
        // A missing asset leaves no drawable instead of failing the view.
        assertNull(shown());
        set("source", new String[]{"a"});
        at(0, R);
        // A signature mismatch is reported as an IOException.
        assertThrows(IOException.class, () -> ApngDrawable.decode("GIF89a".getBytes()));
    }

    @Test
    public void reactChildrenGoAboveTheImageInTheirOrder() {
        View first = new View(container.getContext());
        View second = new View(container.getContext());
        host.addChild(container, first, 0);
        host.addChild(container, second, 1);
        // React children are placed after the image, keeping their own order.
        assertTrue(container.getChildAt(0) instanceof ImageView);
        assertSame(first, container.getChildAt(1));
        assertSame(second, container.getChildAt(2));
        set("source", new String[]{"a"});
        at(0, R);
    }

    @Test
    public void composesFramesByOffsetDisposeAndBlend() {
        // d@2x.png, 4x4: red; half-alpha blue 2x2 at (1,1) blended over, then cleared; half-alpha green
        // 2x2 at (2,2) as source, then reverted to the previous; white 1x1 at (3,0)
        int[][] points = {{0, 0}, {1, 1}, {2, 1}, {2, 2}, {3, 3}, {3, 0}};
        // Half-alpha blue over opaque red gives about half red and half blue, fully opaque; green
        // drawn as source keeps its half alpha.
        int blue = 0xFF7F0080, green = 0x8000FF00, w = 0xFFFFFFFF;
        // The fifth row is d's first frame again, as it loops.
        int[][] frames = {{R, R, R, R, R, R}, {R, blue, blue, blue, R, R}, {R, 0, 0, green, green, R},
                {R, 0, 0, 0, R, w}, {R, R, R, R, R, R}};
        set("shouldAnimate", true);
        set("source", new String[]{"d"});
        for (int f = 0; f < frames.length; f++) {
            for (int p = 0; p < points.length; p++) {
                // The first point of each frame waits 50 ms for frame 0 and 100 ms for the next
                // frame; the others are read at the same moment, and a 4x4 draw maps each pixel
                // one to one.
                at(p == 0 ? (f == 0 ? 50 : 100) : 0, 4, points[p][0], points[p][1], frames[f][p]);
            }
        }
    }
}
