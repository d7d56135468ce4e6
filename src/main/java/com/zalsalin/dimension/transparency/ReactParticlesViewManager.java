/*
 * Registers the particle view with React under the name ParticlesView and maps its transparency
 * prop onto the view.
 */
package com.zalsalin.dimension.transparency;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ReactParticlesViewManager extends SimpleViewManager<ParticlesView> {
    public static final String REACT_CLASS = "ParticlesView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }


    @Override
    protected ParticlesView createViewInstance(ThemedReactContext reactContext) {
        return new ParticlesView(reactContext);
    }


    @ReactProp(name = "transparency")
    public void setTransparency(ParticlesView view, float transparency) {
        // Each prop update goes straight to the view's renderer.
        view.setTransparency(transparency);
    }
}
