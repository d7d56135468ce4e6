/*
 * Lets JavaScript write lines to the Android log under the fixed tag RNLogger, at a priority it
 * chooses.
 */
package com.zalsalin.dimension;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNLogger extends ReactContextBaseJavaModule {

    public RNLogger(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNLogger";
    }

    @ReactMethod
    public void log(int priority, String message) {
        // priority is expected to be one of the android.util.Log levels, from VERBOSE 2 through
        // ASSERT 7.
        Log.println(priority, "RNLogger", message);
    }
}
