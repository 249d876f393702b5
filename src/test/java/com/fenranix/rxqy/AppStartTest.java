/*
 * Checks MainActivity's start sequence under Robolectric, with the SDK server running for each
 * test. The login screen opens only once two things have happened, in either order: the launch
 * image has been removed, which needs the storage permission, and the page has reported init
 * through callNativeWebInitComplete. The first test also checks the game URL, the preload path,
 * every bridge name registered on the Egret player and the AppsFlyer dev key. Time passes only by
 * idling the main looper.
 */
package com.fenranix.rxqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.fenranix.sdkserver.SdkServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startRegistersBridgesAndOpensLoginAfterLaunchImageAndPageInit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EgretNativeAndroid egret = TestSupport.egret(activity);
        // The game URL and the preload folder the player is configured with at launch.
        assertEquals("https://res.game.example/w1/android/game/index.html", egret.getUrl());
        assertEquals("/sdcard/.rxqyz_tw/", egret.config.preloadPath);
        // Every bridge name the page may call must be registered on the player, and a missing one
        // fails the test with its name.
        for (String name : new String[]{"callNativeOpenBrowser", "callNativeAppRestart", "callNativeAppExit",
                "callNativeWebInitComplete", "callReInitNativeAndroid", "callNativeDeviceInfoData",
                "callNativeSdkPay", "callNativeSdkRoleInfo", "callNativeSdkLoginout", "callNativeSdkLogin",
                "callNativeSdkSwitchLogin", "callNativeHtmlSize", "callNativeGetChannel", "callNativeSdkUserCenter",
                "callNativeToUpdatePackage", "callNativeClearPreloadFolder", "callNativeClearPreloadFile",
                "callNativeLoadSubPackage", "callNativeGameFileError"}) {
            assertTrue(name, egret.hasInterface(name));
        }
        // Attribution starts at launch with the configured dev key.
        assertEquals("appsflyer-dev-key", AppsFlyerLib.getInstance().devKey);

        // Storage not granted: the launch image stays past several checks.
        View launchImage = (View) TestSupport.field(activity, "launchImage");
        // Eleven seconds of posted work run, and the image must still be attached to a parent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        assertNotNull(launchImage.getParent());
        // Page init alone does not open the login while the launch image is still up.
        egret.callFromPage("callNativeWebInitComplete", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, TestSupport.loginScreens(activity));

        // Granted: gone at the next check, and with the page's init already in, the login opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Four seconds is enough to reach the next check, and the login then opens without another
        // init call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(launchImage.getParent());
        assertEquals(1, TestSupport.loginScreens(activity));
    }

    @Test
    public void loginWaitsForPageInitWhenLaunchImageGoesFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the permission granted up front, three seconds is enough for the image to go, but
        // no login opens because init has not arrived yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // assertFalse on parent != null means the image has been detached.
        assertFalse(((View) TestSupport.field(activity, "launchImage")).getParent() != null);
        assertEquals(0, TestSupport.loginScreens(activity));
        TestSupport.egret(activity).callFromPage("callNativeWebInitComplete", "");
        // The init call opens the login at once, without idling the looper.
        assertEquals(1, TestSupport.loginScreens(activity));
    }

    @Test
    public void reinitBeforeLaunchImageGoesStillCompletesTheStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reinit comes before the image goes; the player is fetched again for the later init call
        // because reinit replaces it.
        TestSupport.egret(activity).callFromPage("callReInitNativeAndroid", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TestSupport.egret(activity).callFromPage("callNativeWebInitComplete", "");
        assertEquals(1, TestSupport.loginScreens(activity));
    }
}
