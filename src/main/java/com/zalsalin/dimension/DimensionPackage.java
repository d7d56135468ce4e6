/*
 * Gives React Native one list of native modules and one of view managers; each call builds fresh
 * instances, the modules bound to the given context.
 */
package com.zalsalin.dimension;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.polidea.apngimagecontainer.RNApngImageContainerManager;
import com.zalsalin.dimension.audio.RNAudioFocus;
import com.zalsalin.dimension.transparency.ReactParticlesViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's native modules and view managers with React Native.
 */
public class DimensionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Four modules, each constructed with the React context.
        return Arrays.<NativeModule>asList(
                new RNConfig(reactContext),
                new RNLogger(reactContext),
                new RNMd5(reactContext),
                new RNAudioFocus(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view managers need no context to construct.
        return Arrays.<ViewManager>asList(
                new RNGradientFadeManager(),
                new RNScrollAnimationContainerManager(),
                new ReactParticlesViewManager(),
                new RNApngImageContainerManager());
    }
}
