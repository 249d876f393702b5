/*
 * Runs the whole app once under Robolectric, with the SDK server from TestSupport on loopback, and
 * prints what happens instead of asserting it. It prints the application class, the game page URL
 * and preload path, the login screen's tabs, guest button and announcement count, and then every
 * message sent to the page after a guest login.
 */
package com.fenranix.rxqy;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.fenranix.auth.LoginActivity;
import com.fenranix.sdkserver.SdkServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app in its host, Robolectric: run by StartApp. The SDK server stand-in runs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        SdkServer server = TestSupport.startServer();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MainActivity activity = TestSupport.launch().get();
        EgretNativeAndroid egret = TestSupport.egret(activity);
        System.out.println("Game page: " + egret.getUrl() + " (preload " + egret.config.preloadPath + ")");

        LoginActivity login = TestSupport.openLoginScreen(activity);
        RecyclerView announcements = login.findViewById(R.id.rv_announcement);
        // The announcement list fills asynchronously; the wait ends when it holds the two entries
        // the SDK server returns.
        TestSupport.waitFor(() -> announcements.getAdapter().getItemCount() == 2);
        ViewPager pager = login.findViewById(R.id.login_pager);
        Button guest = login.findViewById(R.id.btn_guest_login);
        System.out.println("Screen: " + login.getClass().getSimpleName() + " tabs [" + pager.getAdapter().getPageTitle(0)
                + ", " + pager.getAdapter().getPageTitle(1) + "], button [" + guest.getText() + "], "
                + announcements.getAdapter().getItemCount() + " announcements");

        // The guest login counts as done once the page has been sent nativeSdkLoginSuccess, and
        // the screen's state is printed only after that.
        guest.performClick();
        TestSupport.waitFor(() -> !egret.sentToPage("nativeSdkLoginSuccess").isEmpty());
        System.out.println("After the guest button the screen is " + (login.isFinishing() ? "closed" : "open"));
        System.out.println("The page received:");
        // Each sent entry is a pair of the message name and then its payload.
        for (String[] message : egret.sent) {
            System.out.println("  " + message[0] + " " + message[1]);
        }
        server.stop();
    }
}
