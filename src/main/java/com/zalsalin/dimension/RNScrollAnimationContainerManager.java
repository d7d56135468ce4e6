/*
 * Registers RNScrollAnimationContainer for JavaScript and passes its two props to the view, and
 * each prop change restarts the scrolling loop.
 */
package com.zalsalin.dimension;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNScrollAnimationContainerManager extends ViewGroupManager<RNScrollAnimationContainer> {

    public static final String REACT_CLASS = "RNScrollAnimationContainer";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNScrollAnimationContainer createViewInstance(ThemedReactContext reactContext) {
        return new RNScrollAnimationContainer(reactContext);
    }

    /**
     * Speed is in dp per second; larger values shorten each scroll leg.
     */
    @ReactProp(name = "speedCoefficient")
    public void setSpeedCoefficient(RNScrollAnimationContainer view, float speedCoefficient) {
        view.setSpeedCoefficient(speedCoefficient);
    }

    /**
     * Given in seconds; the view stores it as milliseconds.
     */
    @ReactProp(name = "pauseTime")
    public void setPauseTime(RNScrollAnimationContainer view, float pauseTime) {
        view.setPauseTime(pauseTime);
    }
}
