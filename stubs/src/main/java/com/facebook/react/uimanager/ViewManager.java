// Stand-in for React Native: makes the views of one JS name and sets their props through @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public final T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Calls the setter whose @ReactProp has this name, as the host does for each changed prop. */
    public void updateProperty(T view, String propName, Object value) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(propName)) {
                try {
                    method.invoke(this, view, value);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        // Unknown props throw here; React Native skips props without a setter.
        throw new IllegalArgumentException(getName() + " has no prop " + propName);
    }
}
