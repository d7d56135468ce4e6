/*
 * Registers RNGradientFade under that name for JavaScript and forwards its start, end and
 * isHorizontal props to the view's setters.
 */
package com.zalsalin.dimension;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNGradientFadeManager extends ViewGroupManager<RNGradientFade> {

    public static final String REACT_CLASS = "RNGradientFade";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNGradientFade createViewInstance(ThemedReactContext reactContext) {
        return new RNGradientFade(reactContext);
    }

    /**
     * start and end are percentages, and the view clamps them to the range 0 to 100.
     */
    @ReactProp(name = "start")
    public void setStart(RNGradientFade view, float start) {
        view.setStart(start);
    }

    @ReactProp(name = "end")
    public void setEnd(RNGradientFade view, float end) {
        view.setEnd(end);
    }

    /**
     * If JavaScript clears this prop, React Native passes the annotation's default of false, not
     * the view's initial value of true.
     */
    @ReactProp(name = "isHorizontal")
    public void setIsHorizontal(RNGradientFade view, boolean isHorizontal) {
        view.setIsHorizontal(isHorizontal);
    }
}
