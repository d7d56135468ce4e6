/*
 * Launches MainActivity and checks that the app's host registers the expected component name, each
 * of the four native modules and each of the four view managers, all looked up by name.
 */
package com.zalsalin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsFlayWithEveryModuleAndView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The activity's application must be MainApplication, whose host supplies the package.
        assertTrue(activity.getApplication() instanceof MainApplication);
        ReactInstanceManager host = ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager();
        assertEquals("Flay", host.getComponentName());
        // Names as JS looks them up, one per module in DimensionPackage.
        for (String module : new String[]{"RNConfig", "RNLogger", "RNMd5", "RNAudioFocus"}) {
            assertNotNull(module, host.getNativeModule(module));
        }
        // One name per view manager that DimensionPackage creates.
        for (String view : new String[]{"RNGradientFade", "RNScrollAnimationContainer", "ParticlesView",
                "APNGImageContainer"}) {
            assertNotNull(view, host.getViewManager(view));
        }
    }
}
