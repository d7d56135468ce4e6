/*
 * Lets JavaScript request and abandon transient audio focus for media playback and reports focus
 * changes as device events. requestAudioFocus resolves a promise with whether focus was granted,
 * and the shared listener emits AUDIO_FOCUS_GAIN or AUDIO_FOCUS_LOSS through the React device
 * event emitter.
 */
package com.zalsalin.dimension.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNAudioFocus extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext = null;
    private AudioManager mAudioManager = null;

    public RNAudioFocus(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        return "RNAudioFocus";
    }

    /**
     * Passed both when requesting and when abandoning, because AudioManager matches the abandon
     * call to the request by this listener.
     */
    private AudioManager.OnAudioFocusChangeListener mListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Other changes, such as a loss where ducking is allowed, emit no event.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocusChanged(mContext,true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocusChanged(mContext,false);
                    break;
            }
        }
    };

    /**
     * Sends the event with no payload; JavaScript learns the state only from the event name.
     */
    private void audioFocusChanged(ReactContext reactContext, boolean isFocusGain) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(isFocusGain ? "AUDIO_FOCUS_GAIN" : "AUDIO_FOCUS_LOSS", null);
    }

    @ReactMethod
    private void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mListener);
        }
    }

    @ReactMethod
    public void requestAudioFocus(Promise promise) {
        boolean isRequestSuccess = false;
        if (mAudioManager == null) {
            promise.resolve(isRequestSuccess);
        }

        int result = 0;
        // API 26 and later take an AudioFocusRequest carrying the usage, content type and
        // listener; older versions take the listener and the music stream directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();

            // Transient gain asks for focus for a limited time rather than permanently.
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(mListener)
                    .build();

            result = mAudioManager.requestAudioFocus(request);
        } else {
            result = mAudioManager.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        // Any other result, such as a failed or delayed request, resolves false.
        isRequestSuccess = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        promise.resolve(isRequestSuccess);
    }

}
