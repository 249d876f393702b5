/*
 * Drives the app's login flows under Robolectric against a local SDK server that each test starts
 * fresh. It checks three things: what reaches the game page, what is saved in the "super_sdk"
 * preferences, and which signed requests the server received. Each test launches the main activity
 * and then logs in one of two ways: through the login screen's forms or guest button, or by
 * seeding saved state so that a launch logs in without the screen. The helpers fit together: store
 * seeds state, submit fills and sends one tab's form, loggedIn waits for the n-th success message
 * and matches it to the saved session, and sent checks the last request's fields and verify
 * signature.
 */
package com.fenranix.rxqy;

import static com.fenranix.rxqy.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.fenranix.auth.LoginActivity;
import com.fenranix.auth.adapter.AnnouncementListAdapter;
import com.fenranix.auth.billing.BillingManager;
import com.fenranix.auth.fragment.AccountLoginFragment;
import com.fenranix.auth.fragment.AccountRegisterFragment;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.sdkserver.SdkServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.linecorp.linesdk.api.LineApiClientBuilder;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Message name the page receives on each successful login; its payload is matched against the
     * saved session.
     */
    private static final String OK = "nativeSdkLoginSuccess";
    private SdkServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so request counts and last requests start
        // empty every time.
        server = startServer();
        // The preferences file the app writes its login state to, opened in private mode 0.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("super_sdk", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String pref(String key) {
        // Missing keys read as "", so asserting "" covers both cleared and never-set values.
        return prefs.getString(key, "");
    }

    /** Stores key=value pairs as the SDK's state, as a previous run would have left it. */
    private void store(String... kv) {
        SharedPreferences.Editor editor = prefs.edit();
        // kv alternates key and value, so its length must be even; an odd count throws at kv[i +
        // 1].
        for (int i = 0; i < kv.length; i += 2) {
            editor.putString(kv[i], kv[i + 1]);
        }
        // commit writes synchronously, so the seeded state is in place before the next launch
        // reads it.
        editor.commit();
    }

    /** Waits for the n-th login success on the page and checks it carries the stored session. */
    private String loggedIn(EgretNativeAndroid page, int n) throws Exception {
        // Waits for at least n messages, then asserts exactly n, so an unexpected extra success
        // also fails.
        waitFor(() -> page.sentToPage(OK).size() >= n);
        List<String> got = page.sentToPage(OK);
        assertEquals(n, got.size());
        String s = pref("session");
        // The session is 32 characters and serves as both uid and key; session s must give exactly
        // {"uid": "s","key": "s"}, spacing included.
        assertEquals(32, s.length());
        // Only the n-th message is matched, because earlier ones carry earlier sessions.
        assertEquals("{\"uid\": \"" + s + "\",\"key\": \"" + s + "\"}", got.get(n - 1));
        return s;
    }

    private void submit(LoginActivity login, Class<?> tab, String account, String password) {
        // Fills only the fragment whose class equals tab exactly; if none matches, nothing is
        // submitted and no error is raised.
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == tab) {
                View v = f.getView();
                ((TextView) v.findViewById(R.id.et_account)).setText(account);
                ((TextView) v.findViewById(R.id.et_password)).setText(password);
                v.findViewById(R.id.btn_submit).performClick();
            }
        }
    }

    /** The request the server got last on the endpoint, checked to carry the pairs and be signed. */
    private Map<String, String> sent(String endpoint, String... kv) {
        // Only the most recent request on that endpoint is checked.
        Map<String, String> req = server.lastRequest(endpoint);
        for (int i = 0; i < kv.length; i += 2) {
            // The key is the assertion message, so a failure names the field.
            assertEquals(kv[i], kv[i + 1], req.get(kv[i]));
        }
        // verify must equal the signature md5VerifyCode2 computes over the same request map.
        assertEquals(EncryptionUtils.md5VerifyCode2(req), req.get("verify"));
        return req;
    }

    @Test
    public void firstStartOpensLoginScreenWithTabsAnnouncementsAndGuestButton() throws Exception {
        LoginActivity login = openLoginScreen(launch().get());
        PagerAdapter tabs = ((ViewPager) login.findViewById(R.id.login_pager)).getAdapter();
        assertEquals(2, tabs.getCount());
        assertEquals(login.getString(R.string.account_login_bar), tabs.getPageTitle(0));
        assertEquals(login.getString(R.string.account_resigster_bar), tabs.getPageTitle(1));
        assertEquals(login.getString(R.string.guest_login_btn), ((Button) login.findViewById(R.id.btn_guest_login)).getText());

        RecyclerView list = login.findViewById(R.id.rv_announcement);
        // Waits until both rows exist and both images have loaded, because the images arrive
        // asynchronously from the server.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(0).findViewById(R.id.iv_announcement)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.iv_announcement)).getDrawable() != null);
        assertTrue(list.getAdapter() instanceof AnnouncementListAdapter);
        // The adapter's announcementUrl field is read by reflection; the URLs come from the
        // server's reply.
        assertEquals(Arrays.asList(server.baseUrl() + "img/1.png", server.baseUrl() + "img/2.png"),
                field(list.getAdapter(), "announcementUrl"));
        for (int i = 0; i < 2; i++) {
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.iv_announcement)).getDrawable());
        }
        sent("announcement", "game_id", login.getString(R.string.ican_gameId));
    }

    @Test
    public void registerAndAccountLoginReachThePageWrongPasswordShowsTheErrorLaterStartLogsInAgain() throws Exception {
        MainActivity activity = launch().get();
        EgretNativeAndroid page = egret(activity);
        LoginActivity login = openLoginScreen(activity);
        // Registration alone logs in: it yields the first success message and finishes the login
        // screen.
        submit(login, AccountRegisterFragment.class, "alice", "pw1");
        String registered = loggedIn(page, 1);
        assertTrue(login.isFinishing());
        assertEquals("Wecan", pref("login_type"));
        sent("regBind", "account", "alice", "password", "pw1");
        // After the success the unverified purchase is looked for: nothing is saved, so nothing runs.
        assertEquals(true, field(BillingManager.getInstance(), "isCheckLast"));
        assertNull(field(BillingManager.getInstance(), "billingClient"));

        // A page logout with showSdkLogin true brings the login screen back.
        page.callFromPage("callNativeSdkLoginout", "{\"showSdkLogin\":true}");
        login = openLoginScreen(activity);
        submit(login, AccountLoginFragment.class, "alice", "bad");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.error_title), shadowOf(alert).getTitle().toString());
        assertEquals("wrong password", shadowOf(alert).getMessage().toString());
        assertEquals(login.getString(R.string.confirm_btn), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The failure also shows as a code:message toast, here code 5 with the server's message.
        assertEquals("5:wrong password", ShadowToast.getTextOfLatestToast());
        // The concatenation is empty only if neither account nor password was saved by the failed
        // attempt.
        assertEquals("", pref("game_account") + pref("password"));
        assertFalse(login.isFinishing());

        submit(login, AccountLoginFragment.class, "alice", "pw1");
        // Each successful login gets a new session, so it differs from the one registration gave.
        assertNotEquals(registered, loggedIn(page, 2));
        assertTrue(login.isFinishing());

        MainActivity later = launch().get(); // logs in again by the stored Wecan login, without the screen
        loggedIn(egret(later), 1);
        assertEquals(0, loginScreens(later));
        // Three login requests: the wrong password, the right one, and the automatic one at the
        // later start; registration went to regBind instead.
        assertEquals(3, server.count("login"));
        // The automatic request carries the credentials saved after the successful login.
        sent("login", "account", "alice", "password", "pw1");
    }

    @Test
    public void guestButtonLogsInWithAKeptUuidAndALaterStartLogsInAgainWithoutScreen() throws Exception {
        MainActivity activity = launch().get();
        LoginActivity login = openLoginScreen(activity);
        login.findViewById(R.id.btn_guest_login).performClick();
        loggedIn(egret(activity), 1);
        assertTrue(login.isFinishing());
        // The uuid is generated by the app; the one sent must be the one saved.
        String uuid = sent("login").get("uuid");
        assertEquals(uuid, pref("uuid"));
        assertEquals("Guest", pref("login_type"));

        MainActivity later = launch().get();
        loggedIn(egret(later), 1);
        assertEquals(0, loginScreens(later));
        // Two login requests: the button click, then the automatic login at the later start.
        assertEquals(2, server.count("login"));
        sent("login", "uuid", uuid);
    }

    @Test
    public void storedLoginKindsSendTheirFieldsAndTheSessionReachesThePage() throws Exception {
        // Tokens the Google, Facebook and Line clients hand back, so the expected request fields
        // are known in advance.
        GoogleAuthUtil.setToken("me@gmail.com", "gtok");
        AccessToken.setCurrentAccessToken(new AccessToken("ftok"));
        LineApiClientBuilder.setAccessToken("ltok");
        // The advertising id is appended to every kind except Line, whose request carries no
        // device_id.
        String device = ",device_id=" + AdvertisingIdClient.getAdvertisingIdInfo(null).getId();
        // For example, the Facebook row stores facebook_id=f1 and expects fb_id=f1, fb_token=ftok
        // and device_id to be sent.
        String[][] kinds = { // login type, the ids stored, the fields sent
                {"Google", "google_id=g1,game_account=me@gmail.com", "google_id=g1,google_token=gtok" + device},
                {"Facebook", "facebook_id=f1", "fb_id=f1,fb_token=ftok" + device},
                {"Line", "line_id=l1", "line_id=l1,line_token=ltok"},
                {"google_play_game", "mid=m1", "mid=m1" + device},
                {"Mobile", "phone=912,country_code=886,password=p", "mobile=912,country=886,password=p" + device}};
        for (int n = 1; n <= kinds.length; n++) {
            String type = kinds[n - 1][0];
            // Clearing prevents ids saved for the previous kind from leaking into this one.
            prefs.edit().clear().commit();
            // Splitting on '=' and ',' turns "login_type=Line,line_id=l1" into four alternating
            // items for store.
            store(("login_type=" + type + "," + kinds[n - 1][1]).split("[=,]"));
            MainActivity activity = launch().get();
            loggedIn(egret(activity), 1);
            assertEquals(type, 0, loginScreens(activity));
            // The server lives across iterations, so after the n-th kind the login count is n.
            assertEquals(type, n, server.count("login"));
            assertEquals(type, pref("login_type"));
            // game_id from resources is appended to every expected field list.
            sent("login", (kinds[n - 1][2] + ",game_id=" + activity.getString(R.string.ican_gameId)).split("[=,]"));
        }
    }

    @Test
    public void failedRefreshesClearTheStoredLoginAndMissingPlayServicesSendNothing() throws Exception {
        store("login_type", "Facebook", "facebook_id", "f1");
        MainActivity activity = launch().get();
        // The stored login is cleared asynchronously after a failed refresh, so this waits rather
        // than checks once.
        waitFor(() -> pref("login_type").isEmpty());
        assertEquals("", pref("facebook_id"));
        assertTrue("the failure reaches the game's callback", ShadowToast.getTextOfLatestToast().startsWith("-1:"));

        store("login_type", "Line", "line_id", "l1");
        String expired = activity.getString(R.string.line_access_token_refresh_failed);
        launch();
        // The toast carries -1 and the Line refresh-failed text from resources.
        waitFor(() -> ("-1:" + expired).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-1:" + expired, ShadowToast.getTextOfLatestToast());
        waitFor(() -> pref("line_id").isEmpty());
        assertEquals("", pref("login_type"));

        // With Play services reported missing, even a saved Guest login sends no login request.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        store("login_type", "Guest");
        launch();
        // Checked without waiting: the toast with the status code and its name is expected once
        // launch returns.
        assertEquals(ConnectionResult.SERVICE_MISSING + ":SERVICE_MISSING", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.count("login"));
    }

    @Test
    public void logoutClearsTheLoginAndSwitchHoldsTheNextLoginUntilLaunchComplete() throws Exception {
        store("login_type", "Guest");
        MainActivity activity = launch().get();
        EgretNativeAndroid page = egret(activity);
        loggedIn(page, 1);

        // A logout whose payload is not the showSdkLogin JSON keeps the saved login and opens no
        // screen.
        page.callFromPage("callNativeSdkLoginout", "bye");
        assertEquals("Guest", pref("login_type"));
        assertEquals(0, loginScreens(activity));

        // A switch tells the page nativeSdkLoginOut with "switch".
        page.callFromPage("callNativeSdkSwitchLogin", "");
        assertEquals(Arrays.asList("switch"), page.sentToPage("nativeSdkLoginOut"));
        page.callFromPage("callNativeSdkLoginout", "{\"showSdkLogin\":true}");
        assertEquals("", pref("login_type"));
        LoginActivity login = openLoginScreen(activity);
        login.findViewById(R.id.btn_guest_login).performClick();
        waitFor(login::isFinishing);
        // After a switch, the guest login closes the screen but its success message is held back.
        assertEquals(1, page.sentToPage(OK).size());
        page.callFromPage("callNativeWebInitComplete", "");
        // The held success is delivered only after the page reports callNativeWebInitComplete.
        loggedIn(page, 2);

        // showSdkLogin false clears login type and session but shows no screen and sends no second
        // nativeSdkLoginOut.
        page.callFromPage("callNativeSdkLoginout", "{\"showSdkLogin\":false}");
        assertEquals("", pref("login_type") + pref("session"));
        assertEquals(0, loginScreens(activity));
        assertEquals(Arrays.asList("switch"), page.sentToPage("nativeSdkLoginOut"));
    }
}
