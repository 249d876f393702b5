/*
 * Helpers that run MainActivity under Robolectric against a local SdkServer and then inspect what
 * it did. startServer must come before launch: it clears the static SuperSDKManager and
 * BillingManager fields and the library statics, starts the server on loopback and puts its URL in
 * the fenranix.sdk.baseUrl system property. launch then brings the activity up, advances the main
 * looper and sends the page's init message through the EgretNativeAndroid bridge, which it reads
 * by reflection. The other helpers either idle the main looper until a condition holds or pop
 * intents from the activity's queue of started activities, which each of them shortens or empties,
 * so the order of calls matters.
 */
package com.fenranix.rxqy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.fenranix.auth.LoginActivity;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.billing.BillingManager;
import com.fenranix.sdkserver.SdkServer;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.linecorp.linesdk.api.LineApiClientBuilder;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app in its host: the SDK server stand-in on loopback, stand-ins reset, the page played. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the SDK server stand-in and points the SDK's base-URL setting at it; resets the stand-ins. */
    public static SdkServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nulling these statics by reflection drops any instance or billingClient left by an
        // earlier run in the same JVM. If a field is renamed, setStatic throws
        // NoSuchFieldException.
        for (Object[] f : new Object[][]{{SuperSDKManager.class, "instance"}, {BillingManager.class, "instance"},
                {BillingManager.class, "billingClient"}}) {
            setStatic((Class<?>) f[0], (String) f[1], null);
        }
        // These library statics are shared by the whole process, so each run starts with no
        // tracked events, an empty store, Play services available and no Facebook or LINE token.
        AppsFlyerLib.getInstance().reset();
        BillingClient.resetStore();
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        GoogleAuthUtil.reset();
        AccessToken.setCurrentAccessToken(null);
        LineApiClientBuilder.setAccessToken(null);
        // The game key comes from the app's resources because SdkServer signs each request's
        // fields with it and answers status 9 when the verify field differs.
        SdkServer server = new SdkServer(app.getString(R.string.ican_gameKey)).start();
        // This must follow start(), since baseUrl reads the port that the OS picked for the bind
        // to port 0; before start the server is null.
        System.setProperty("fenranix.sdk.baseUrl", server.baseUrl());
        return server;
    }

    /**
     * Only fields declared on type itself are found, not inherited ones; a static final field
     * makes set throw IllegalAccessException even after setAccessible.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The lookup is on the runtime class only, so a field declared in a superclass gives
     * NoSuchFieldException.
     */
    public static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Returns null if the activity has not set nativeAndroid yet.
     */
    public static EgretNativeAndroid egret(MainActivity activity) throws Exception {
        return (EgretNativeAndroid) field(activity, "nativeAndroid");
    }

    /** Creates the activity, grants storage, lets the launch image go and plays the page's init. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen before the permission is granted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Advances the main looper's clock by 3 s and runs, in time order, every task that falls
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Sends the init message with an empty argument, as the loaded page would.
        egret(controller.get()).callFromPage("callNativeWebInitComplete", "");
        return controller;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. A condition that already holds skips the loop and gets
        // only the final idle. On timeout the method returns without failing, so the caller must
        // assert the condition itself.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives work on other threads time to post its results before the next
            // idle.
            Thread.sleep(10);
        }
        // A last idle runs anything posted just as the condition turned true or the deadline
        // passed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the login screen that the activity started last, as Android would. */
    public static LoginActivity openLoginScreen(android.app.Activity activity) {
        Intent login = null;
        // getNextStartedActivity removes one intent per call, so this loop empties the whole
        // queue. Later matches overwrite earlier ones, and intents for other screens are dropped.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                login = i;
            }
        }
        if (login == null) {
            throw new AssertionError("no login screen started");
        }
        // The screen is built from the recorded intent so that its extras reach LoginActivity.
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** How many login screens the activity has started since the last call. */
    public static int loginScreens(android.app.Activity activity) {
        int count = 0;
        // This also empties the queue. For example, two login intents and one other give 2, and a
        // later openLoginScreen then finds nothing and throws.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                count++;
            }
        }
        return count;
    }

    /** The launch intent started last with CLEAR_TOP, the activity finishing, the process killed. */
    public static void assertRestarted(MainActivity activity) {
        // Pops a single intent. The check fails unless it targets MainActivity with CLEAR_TOP, the
        // activity is finishing and Robolectric recorded a kill of this process's pid.
        Intent i = shadowOf(activity).getNextStartedActivity();
        Assert.assertTrue(i.getComponent().getClassName().equals(MainActivity.class.getName())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && activity.isFinishing()
                && ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
