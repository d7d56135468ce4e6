// Stand-in for React Native: a JS array handed to Java, holding plain Java values.
package com.facebook.react.bridge;

public class ReadableArray {

    private final Object[] mValues;

    public ReadableArray(Object... values) {
        mValues = values;
    }

    public int size() {
        return mValues.length;
    }

    public String getString(int index) {
        return (String) mValues[index];
    }
}
