// Stand-in for React Native: the context of the running host; JS modules called through it record
// each call for the JS side to read, since no JS runs here.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final List<Object[]> mJSCalls = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    mJSCalls.add(args);
                    return null;
                }));
    }

    /** What JS has received so far: the arguments of each call, in order. */
    public List<Object[]> getJSCalls() {
        return mJSCalls;
    }
}
