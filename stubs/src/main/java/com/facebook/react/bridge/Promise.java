// Stand-in for React Native: the promise handed to JS for a @ReactMethod whose last parameter is a Promise.
package com.facebook.react.bridge;

public class Promise {

    private boolean mSettled;
    private Object mValue;
    private Throwable mError;

    public void resolve(Object value) {
        settle(value, null);
    }

    public void reject(Throwable error) {
        settle(null, error);
    }

    private void settle(Object value, Throwable error) {
        // A promise settles once; later calls are ignored, as in JS.
        if (!mSettled) {
            mSettled = true;
            mValue = value;
            mError = error;
        }
    }

    public boolean isSettled() {
        return mSettled;
    }

    public Object getValue() {
        return mValue;
    }

    public Throwable getError() {
        return mError;
    }
}
