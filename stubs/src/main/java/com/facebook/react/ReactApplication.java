// Stand-in for React Native: the interface the application implements to hand its host to ReactActivity.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
