/*
 * Draws a GLSurfaceView.Renderer into a TextureView from a thread of its own: when the view's
 * SurfaceTexture becomes available a RenderThread is started, sets up EGL on that texture and
 * calls the renderer in a loop with no wait between frames. The UI thread passes size changes
 * through the thread's monitor and stops it through a volatile flag, joining it before the texture
 * is given up. setEGLContextClientVersion, setEGLConfigChooser and setRenderer must all be called
 * before the texture is available, since the thread reads them when it starts.
 */
package com.zalsalin.dimension.transparency;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that runs a GLSurfaceView.Renderer continuously on a render thread of its own, with
 * EGL set up on the view's SurfaceTexture.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Passed as EGL_CONTEXT_CLIENT_VERSION when the context is created.
     */
    private int mEGLContextClientVersion;
    /**
     * Red, green, blue, alpha, depth and stencil, read by index in run.
     */
    private int[] mConfigSizes;
    private GLSurfaceView.Renderer mRenderer;
    private RenderThread mRenderThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mEGLContextClientVersion = version;
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
                                    int stencilSize) {
        mConfigSizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new thread per available texture; it starts with mSizeChanged set, so its first loop
        // reports the initial size.
        mRenderThread = new RenderThread(surface, width, height);
        mRenderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only records the size; the render thread applies it on its next pass.
        mRenderThread.setSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The thread must be done with the surface before the texture is released.
        mRenderThread.finish();
        // Returning true lets TextureView release the texture, which is safe because finish has
        // already joined the thread.
        mRenderThread = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class RenderThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        /**
         * Volatile because the UI thread writes it and the render loop reads it without a lock.
         */
        private volatile boolean mRunning = true;
        /**
         * Guarded by this thread's monitor together with mWidth and mHeight.
         */
        private boolean mSizeChanged = true;
        private int mWidth, mHeight;

        RenderThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView");
            mSurfaceTexture = surfaceTexture;
            mWidth = width;
            mHeight = height;
        }

        /**
         * Synchronized so the loop reads width, height and flag as one consistent set.
         */
        synchronized void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
        }

        void finish() {
            // The loop exits after its current frame; join then waits for the finally block to
            // tear EGL down.
            mRunning = false;
            try {
                join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; finish then returns without waiting for the thread.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Major and minor version land in version[0] and version[1].
            EGL14.eglInitialize(display, version, 0, version, 1);
            // Key-value pairs ended by EGL_NONE, asking for a config that can render OpenGL ES 2.
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, mConfigSizes[0],
                    EGL14.EGL_GREEN_SIZE, mConfigSizes[1],
                    EGL14.EGL_BLUE_SIZE, mConfigSizes[2],
                    EGL14.EGL_ALPHA_SIZE, mConfigSizes[3],
                    EGL14.EGL_DEPTH_SIZE, mConfigSizes[4],
                    EGL14.EGL_STENCIL_SIZE, mConfigSizes[5],
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for at most one matching config and uses it; the match count is discarded.
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
            // EGL_NO_CONTEXT: this context shares nothing with any other.
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], mSurfaceTexture,
                    new int[]{EGL14.EGL_NONE}, 0);
            // Binds context and surface to this thread, so every renderer call must happen here.
            EGL14.eglMakeCurrent(display, surface, surface, context);
            try {
                // The renderer takes no GL10 or EGL10 config; GLES20 is what it draws with.
                mRenderer.onSurfaceCreated(null, null);
                while (mRunning) {
                    int width = 0, height = 0;
                    boolean sizeChanged;
                    // Copies and clears the flag under the lock, then calls the renderer outside
                    // it, so setSize never waits on a frame.
                    synchronized (this) {
                        sizeChanged = mSizeChanged;
                        if (sizeChanged) {
                            width = mWidth;
                            height = mHeight;
                            mSizeChanged = false;
                        }
                    }
                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(null, width, height);
                    }
                    mRenderer.onDrawFrame(null);
                    EGL14.eglSwapBuffers(display, surface);
                }
            } finally {
                // Runs even if the renderer throws; the context is unbound before surface and
                // context are destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
        }
    }
}
