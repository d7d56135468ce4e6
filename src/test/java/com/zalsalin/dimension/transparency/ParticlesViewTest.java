/*
 * Drives a ParticlesView through the host with a shadowed GLES20 that hands out rising uniform ids
 * and records, for each "transparency" uniform, every value set that differs from the last one.
 * The render thread writes the shadow's statics and the test reads them, and both do so only while
 * holding Gl.class. The test sets the prop before the surface exists, then polls until enough
 * glUniform1f calls arrive. It checks that the first value reaches every uniform at once, that a
 * later change arrives as strictly rising values ending exactly at the target, and that destroying
 * the surface stops the thread and all calls.
 */
package com.zalsalin.dimension.transparency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.zalsalin.dimension.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParticlesViewTest.Gl.class)
public class ParticlesViewTest {
    /** Robolectric's GLES20 shadow plus distinct uniform ids; records viewport and "transparency". */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        /**
         * Keys are only the ids returned for "transparency" lookups.
         */
        static final Map<Integer, List<Float>> seen = new HashMap<>(); // per location, changes only
        static int next, calls;
        static String viewport;
        static Thread thread;

        @Implementation
        protected static synchronized int glGetUniformLocation(int program, String name) {
            if (name.equals("transparency")) {
                // The key is next + 1, the id the return below hands out, so with next at 4 the
                // list is keyed 5 and 5 is returned.
                seen.put(next + 1, new ArrayList<>());
            }
            return ++next;
        }

        @Implementation
        protected static synchronized void glViewport(int x, int y, int w, int h) {
            viewport = x + "," + y + "," + w + "x" + h;
            thread = Thread.currentThread();
        }

        @Implementation
        protected static synchronized void glUniform1f(int location, float v) {
            List<Float> l = seen.get(location);
            // Calls to other uniforms are neither recorded nor counted.
            if (l == null) {
                return;
            }
            calls++;
            // The 10,000 cap keeps the list bounded if the value keeps changing.
            if ((l.isEmpty() || l.get(l.size() - 1) != v) && l.size() < 10_000) {
                l.add(v);
            }
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and checks the condition under the shadow's lock, so it sees the render
        // thread's writes whole.
        for (long end = System.nanoTime() + 30_000_000_000L; ; Thread.sleep(5)) { // 30 s
            synchronized (Gl.class) {
                if (done.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out", System.nanoTime() < end);
        }
    }

    @Test(timeout = 120_000) // bounds a destroy that never returns too
    public void transparencyReachesGlFirstAtOnceThenEased() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ReactInstanceManager host =
                ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        ParticlesView view = (ParticlesView) host.createView("ParticlesView");
        // The prop is set before the surface exists, so the first frame must already use 0.2.
        host.updateView(view, "transparency", 0.2f);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 480);

        await(() -> Gl.calls > 300); // 3 programs a frame: 100+ frames
        synchronized (Gl.class) {
            assertEquals("0,0,320x480", Gl.viewport);
            // Rendering must run on its own thread, not the test's.
            assertNotSame(Thread.currentThread(), Gl.thread);
            assertEquals("GLTextureView", Gl.thread.getName());
            assertEquals(3, Gl.seen.size()); // grid, particles, circle
            for (List<Float> l : Gl.seen.values()) {
                // A single entry means no easing toward the first value.
                assertEquals(List.of(0.2f), l);
            }
        }

        host.updateView(view, "transparency", 0.9f); // ~700 ms at about 1 per second
        // Waits until each transparency uniform last received 0.9.
        await(() -> Gl.seen.values().stream().allMatch(l -> l.get(l.size() - 1) == 0.9f));
        int[] calls = new int[1];
        // A one-element array lets the lambdas read a count taken here.
        synchronized (Gl.class) { calls[0] = Gl.calls; }
        await(() -> Gl.calls > calls[0] + 300); // and it stays there
        synchronized (Gl.class) {
            for (List<Float> l : Gl.seen.values()) {
                assertTrue(l.toString(), l.size() > 3); // values strictly between seen
                assertEquals(0.2f, l.get(0), 0f);
                assertEquals(0.9f, l.get(l.size() - 1), 0f); // landed exactly
                // Strictly rising values mean no overshoot and no step back.
                for (int i = 1; i < l.size(); i++) {
                    assertTrue(l.toString(), l.get(i) > l.get(i - 1));
                }
            }
        }

        Thread thread = Gl.thread;
        // The thread is taken first, so the next line requires destroy to return only after
        // rendering has ended.
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture));
        assertFalse(thread.isAlive());
        synchronized (Gl.class) { calls[0] = Gl.calls; }
        // Any late frame would raise the call count during this pause.
        Thread.sleep(200);
        synchronized (Gl.class) { assertEquals(calls[0], Gl.calls); }
        texture.release();
    }
}
