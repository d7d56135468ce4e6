/*
 * Exposes a native module named RNConfig to JavaScript. It hands over build flags and the device's
 * Android ID as constants, and offers one method that opens the system Bluetooth settings screen.
 */
package com.zalsalin.dimension;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RNConfig extends ReactContextBaseJavaModule {

    public RNConfig(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNConfig";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Settings.Secure returns null when the ID is absent, so UNIQUE_DEVICE_ID can reach
        // JavaScript as null.
        final String uniqueDeviceID = Settings.Secure.getString(
            getReactApplicationContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        final Map<String, Object> constants = new HashMap<>();
        constants.put("NATIVE_TESTS_ENABLED", BuildConfig.NATIVE_TESTS_ENABLED);
        constants.put("USER_BUILD", BuildConfig.USER_BUILD);
        constants.put("UNIQUE_DEVICE_ID", uniqueDeviceID);

        return constants;
    }

    @ReactMethod
    public void goToSettings() {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // The activity is started from the application context rather than an Activity, and
        // Android requires NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }
}
