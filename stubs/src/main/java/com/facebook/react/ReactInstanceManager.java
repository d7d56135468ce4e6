// Stand-in for React Native: the running host. It makes one ReactApplicationContext, registers every
// package's native modules and view managers by their names and shows the root view of the main
// component. No JS engine or bundle runs here, so what JS would do, a caller does through it: reach a
// module or view manager by name, call a @ReactMethod by name, create a view, set its props, add children.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactInstanceManager {

    private static final String TAG = "ReactNative";

    private final ReactApplicationContext mReactContext;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final Map<View, ViewManager> mViewOwners = new HashMap<>();
    private ThemedReactContext mThemedContext;
    private FrameLayout mRootView;
    private String mComponentName;

    ReactInstanceManager(Application application, Iterable<ReactPackage> packages) {
        mReactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                // A module whose name is already taken replaces the earlier one in this stub;
                // React Native throws unless overriding is allowed.
                mModules.put(module.getName(), module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(mReactContext)) {
                mViewManagers.put(viewManager.getName(), viewManager);
            }
        }
    }

    View startReactApplication(Activity activity, String componentName) {
        mComponentName = componentName;
        mThemedContext = new ThemedReactContext(mReactContext, activity);
        mRootView = new FrameLayout(mThemedContext);
        Log.i(TAG, "Running \"" + componentName + "\" with modules " + mModules.keySet()
                + " and views " + mViewManagers.keySet());
        return mRootView;
    }

    public String getComponentName() {
        return mComponentName;
    }

    public ReactApplicationContext getCurrentReactContext() {
        // Never null here, since the context is made in the constructor; React Native returns null
        // until its context is set up.
        return mReactContext;
    }

    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }

    public ViewManager getViewManager(String name) {
        return mViewManagers.get(name);
    }

    /**
     * Calls the module's @ReactMethod of that name, private ones too, as the bridge does. Where its
     * last parameter is a Promise, a new one is passed and returned for the caller to read.
     */
    public Promise callMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = mModules.get(moduleName);
        for (Class<?> type = module.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                    Class<?>[] parameters = method.getParameterTypes();
                    Promise promise = null;
                    if (parameters.length > 0 && parameters[parameters.length - 1] == Promise.class) {
                        promise = new Promise();
                        args = Arrays.copyOf(args, args.length + 1);
                        args[args.length - 1] = promise;
                    }
                    method.setAccessible(true);
                    try {
                        method.invoke(module, args);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                    return promise;
                }
            }
        }
        throw new IllegalArgumentException(moduleName + " has no method " + methodName);
    }

    /** Creates a view of that JS name in the root view. */
    public View createView(String viewName) {
        ViewManager viewManager = mViewManagers.get(viewName);
        View view = viewManager.createView(mThemedContext);
        mViewOwners.put(view, viewManager);
        mRootView.addView(view);
        return view;
    }

    @SuppressWarnings("unchecked")
    public void updateView(View view, String propName, Object value) {
        mViewOwners.get(view).updateProperty(view, propName, value);
    }

    @SuppressWarnings("unchecked")
    public void addChild(View parent, View child, int index) {
        ((ViewGroupManager) mViewOwners.get(parent)).addView((ViewGroup) parent, child, index);
    }
}
