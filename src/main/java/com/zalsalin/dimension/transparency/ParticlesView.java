/*
 * Transparent OpenGL ES 2 texture view that draws with a particle renderer and forwards a
 * transparency value to it.
 */
package com.zalsalin.dimension.transparency;

import android.content.Context;
import android.util.AttributeSet;

public class ParticlesView extends GLTextureView {
    private ParticlesViewRenderer mParticlesRenderer;

    public ParticlesView(Context context) {
        super(context);
        mParticlesRenderer = new ParticlesViewRenderer();
        initialize();
    }


    public ParticlesView(Context context, AttributeSet attribute) {
        super(context, attribute);
        mParticlesRenderer = new ParticlesViewRenderer();
        initialize();
    }


    private void initialize() {
        // Non-opaque view plus an 8-bit alpha channel in the config lets content behind the view
        // show through translucent pixels.
        setOpaque(false);
        setEGLContextClientVersion(2);
        // Eight bits each for red, green, blue and alpha, with no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(mParticlesRenderer);
    }


    public void setTransparency(float transparency) {
        mParticlesRenderer.setTransparency(transparency);
    }
}
