/*
 * Calls the native modules by name through the host that a launched MainActivity builds, as JS
 * would, and checks their effects through Robolectric shadows: secure settings, started
 * activities, the log and the audio manager. Each test gets a fresh activity, app and host from
 * launch.
 */
package com.zalsalin.dimension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

/** The native modules as JS reaches them, by name, through the host that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {

    private Application app;
    private ReactInstanceManager host;

    @Before
    public void launch() {
        app = Robolectric.setupActivity(MainActivity.class).getApplication();
        host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void configConstantsGiveBuildFlagsAndDeviceId() {
        // Sets the device's ANDROID_ID so UNIQUE_DEVICE_ID can be compared with it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17c0de");
        Map<String, Object> constants = ((ReactContextBaseJavaModule) host.getNativeModule("RNConfig")).getConstants();
        // Build flags expected in the test build.
        assertEquals(false, constants.get("NATIVE_TESTS_ENABLED"));
        assertEquals(true, constants.get("USER_BUILD"));
        assertEquals("5a17c0de", constants.get("UNIQUE_DEVICE_ID"));
    }

    @Test
    public void goToSettingsOpensBluetoothSettingsInANewTask() {
        host.callMethod("RNConfig", "goToSettings");
        // The shadow app records the activity the call started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, intent.getAction());
        // Only the NEW_TASK bit is checked; other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void logWritesUnderItsTagAtThePriority() {
        host.callMethod("RNLogger", "log", Log.WARN, "from JS");
        // The first entry logged under the module's tag.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("RNLogger").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("from JS", item.msg);
    }

    @Test
    public void md5ResolvesLowercaseHexAndRejectsBadBase64() {
        // MD5("abc") has the byte 0x01, whose leading zero must stay.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", host.callMethod("RNMd5", "md5", "YWJj").getValue());
        Promise bad = host.callMethod("RNMd5", "md5", "YWJjZ");
        assertTrue(bad.isSettled());
        // Malformed input settles the promise with an IllegalArgumentException as its error.
        assertTrue(bad.getError() instanceof IllegalArgumentException);
    }

    @Test
    public void audioFocusIsRequestedReportedToJsAndAbandoned() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // A failed focus request resolves false and a granted one true.
        assertEquals(false, host.callMethod("RNAudioFocus", "requestAudioFocus").getValue());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertEquals(true, host.callMethod("RNAudioFocus", "requestAudioFocus").getValue());
        // The request asks for transient focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);

        // Calling the listener from the last request directly stands in for the system reporting
        // focus changes.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        List<Object[]> events = host.getCurrentReactContext().getJSCalls();
        // Four changes give three events: GAIN maps to AUDIO_FOCUS_GAIN, LOSS and LOSS_TRANSIENT
        // both map to AUDIO_FOCUS_LOSS, and LOSS_TRANSIENT_CAN_DUCK sends nothing; each event
        // carries no payload.
        assertEquals(3, events.size());
        assertArrayEquals(new Object[]{"AUDIO_FOCUS_GAIN", null}, events.get(0));
        assertArrayEquals(new Object[]{"AUDIO_FOCUS_LOSS", null}, events.get(1));
        assertArrayEquals(new Object[]{"AUDIO_FOCUS_LOSS", null}, events.get(2));

        assertNull(host.callMethod("RNAudioFocus", "abandonAudioFocus"));
        // Abandoning uses the same listener the request registered.
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }
}
