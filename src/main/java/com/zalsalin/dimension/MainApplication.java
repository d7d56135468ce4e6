/*
 * Application that owns a single ReactNativeHost whose package list is only DimensionPackage.
 */
package com.zalsalin.dimension;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the app's package with its native modules and views.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * One host per application, created with it and returned on every call.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // Every native module and view manager comes from this package.
            return Collections.<ReactPackage>singletonList(new DimensionPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
