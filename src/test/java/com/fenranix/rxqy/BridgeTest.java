/*
 * Tests the page-to-native bridge calls of MainActivity once a stored guest login has reached the
 * page, along with CyUpdatePackage's downloads, unzipping, clearing and version checks on a
 * temporary preload folder. setUp seeds login_type Guest in the super_sdk preferences, launches
 * the app and waits for nativeSdkLoginSuccess. It then starts a loopback file server that answers
 * from served, with 404 for unknown paths, and records each path in asked, and finally initialises
 * CyUpdatePackage on tmp/pre/. The helpers serve, zip, write and read build and inspect the files
 * the tests use.
 */
package com.fenranix.rxqy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.fenranix.auth.LoginActivity;
import com.fenranix.auth.fragment.*;
import com.fenranix.auth.utils.SharedPreferencesUtils;
import com.fenranix.rxqy.updatePackage.CyUpdatePackage;
import com.fenranix.sdkserver.SdkServer;
import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.*;

/** The page's bridge calls after a stored guest login; CyUpdatePackage on a temporary folder, files served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each path to its body for the file server; the server holds the lock while answering,
     * so a test that holds it delays every download.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Each path the file server was asked for, in order; copy-on-write because server threads
     * append to it while tests read it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private SdkServer server;
    private HttpServer files;
    private MainActivity act;
    private EgretNativeAndroid egret;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // A stored Guest login type makes the launch log in by itself, and the wait below depends
        // on that.
        app.getSharedPreferences("super_sdk", 0).edit().putString("login_type", "Guest").commit();
        act = TestSupport.launch().get();
        egret = TestSupport.egret(act);
        TestSupport.waitFor(() -> !egret.sentToPage("nativeSdkLoginSuccess").isEmpty());
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            asked.add(path);
            synchronized (served) {
                // An unknown path gets a 404 with an empty body.
                byte[] body = served.getOrDefault(path, new byte[0]);
                x.sendResponseHeaders(served.containsKey(path) ? 200 : 404, body.length);
                x.getResponseBody().write(body);
            }
            x.close();
        });
        files.start();
        dir = new File(tmp.getRoot(), "pre");
        // The folder path is passed with a trailing slash.
        new CyUpdatePackage().init(act, egret, dir + "/");
    }

    @After
    public void tearDown() {
        files.stop(0);
        server.stop();
    }

    /**
     * Asks for device info and parses the last message sent to the page, which holds the JSON
     * reply.
     */
    private JSONObject deviceInfo() throws Exception {
        egret.callFromPage("callNativeDeviceInfoData", "");
        return new JSONObject(egret.sent.get(egret.sent.size() - 1)[1]);
    }

    @Test
    public void deviceInfoSendsImeiElseWifiMacElseAndroidId() throws Exception {
        // Sets up three ids so the fallback order can be seen: an ANDROID_ID, no Wi-Fi MAC, and an
        // IMEI that stays hidden without READ_PHONE_STATE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("imei1");
        JSONObject info = deviceInfo();
        // With no MAC and no phone permission, the imei field holds the ANDROID_ID, and model and
        // brand hold Build's values.
        assertEquals(Build.MODEL + Build.BRAND + "aid1", info.get("model") + "" + info.get("brand") + info.get("imei"));
        shadowOf(wifi).setMacAddress("mac1");
        // Once a MAC is present, it wins over the ANDROID_ID.
        assertEquals("mac1", deviceInfo().get("imei"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the phone permission granted, the IMEI wins over both.
        assertEquals("imei1", deviceInfo().get("imei"));
    }

    @Test
    public void browserAndBackKey() {
        egret.callFromPage("callNativeOpenBrowser", "https://news.example/a");
        Intent view = shadowOf(act).getNextStartedActivity();
        // The browser bridge starts an ACTION_VIEW intent on the given URL.
        assertEquals(Intent.ACTION_VIEW + " https://news.example/a", view.getAction() + " " + view.getDataString());
        // onKeyDown returns false, and the key goes to the page as one nativeClickBackKey message
        // with an empty payload.
        assertFalse(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList(""), egret.sentToPage("nativeClickBackKey"));
    }

    @Test
    public void restartStartsLaunchIntentAndEndsProcess() {
        egret.callFromPage("callNativeAppRestart", "");
        TestSupport.assertRestarted(act);
    }

    @Test
    public void exitEndsGameActivityAndProcess() {
        SecurityManager old = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying the status, so the JVM keeps running
        // and the test can read the exit code; every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) { // allows all but exit
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            egret.callFromPage("callNativeAppExit", "");
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so that later tests run without the exit trap.
            System.setSecurityManager(old);
        }
        // Before exiting, the player was stopped and the activity finished.
        assertTrue(egret.exited && act.isFinishing());
    }

    @Test
    public void reinitMovesEveryBridgeToNewPlayerAndLogsInAgainAfterPageInit() throws Exception {
        egret.callFromPage("callReInitNativeAndroid", "");
        // Reinit replaces the player, and TestSupport.egret now returns the new one.
        EgretNativeAndroid fresh = TestSupport.egret(act);
        assertTrue(fresh != egret && egret.exited);
        // The new player carries the same bridge names as the old one.
        assertEquals(((Map<?, ?>) TestSupport.field(egret, "interfaces")).keySet(),
                ((Map<?, ?>) TestSupport.field(fresh, "interfaces")).keySet());
        fresh.callFromPage("callNativeGetChannel", "");
        assertEquals(Arrays.asList(""), fresh.sentToPage("nativeGetChannel"));
        // No login is sent to the new page until it reports init.
        assertTrue(fresh.sentToPage("nativeSdkLoginSuccess").isEmpty());
        fresh.callFromPage("callNativeWebInitComplete", "");
        TestSupport.waitFor(() -> !fresh.sentToPage("nativeSdkLoginSuccess").isEmpty());
        // Exactly one login success reaches the new page.
        assertEquals(1, fresh.sentToPage("nativeSdkLoginSuccess").size());
    }

    @Test
    public void roleInfoLogsEventsAndRoleLoginReportsServer() throws Exception {
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events;
        events.clear();
        // Types 1 to 4 each log one attribution event, in the order enterServer, ican_create,
        // ican_level, exitServer, and all carry level 12 and server 7.
        for (int type = 1; type <= 4; type++) {
            egret.callFromPage("callNativeSdkRoleInfo", "{\"type\":" + type + ",\"serverId\":7,\"userLv\":12,\"accountId\":\"acc9\"}");
        }
        // Of the four role infos, only one leads to a sendLog request, carrying account acc9 and
        // sid 7.
        TestSupport.waitFor(() -> server.count("sendLog") > 0);
        String names = "";
        for (AppsFlyerLib.Event e : events) {
            names += e.name + " ";
            assertEquals("12 7", e.values.get("ican_level") + " " + e.values.get("server"));
        }
        assertEquals("enterServer ican_create ican_level exitServer ", names);
        Map<String, String> sent = server.lastRequest("sendLog");
        assertEquals("acc9 7 1", sent.get("account") + " " + sent.get("sid") + " " + server.count("sendLog"));
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(act);
        // A second type-1 role info for another server must change neither the stored account and
        // sid nor the event count.
        egret.callFromPage("callNativeSdkRoleInfo", "{\"type\":1,\"serverId\":8,\"accountId\":\"acc8\"}");
        assertEquals("acc9 7 4", prefs.getDecryptAccount() + " " + prefs.getSid() + " " + events.size());
    }

    /**
     * Fills account and password in every attached fragment of the given type and presses its
     * submit button.
     */
    private void submit(LoginActivity screen, Class<?> form, String account, String password) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (form.isInstance(f)) {
                ((EditText) f.getView().findViewById(R.id.et_account)).setText(account);
                ((EditText) f.getView().findViewById(R.id.et_password)).setText(password);
                f.getView().findViewById(R.id.btn_submit).performClick();
            }
        }
    }

    @Test
    public void userCenterBindsGuestThenSwitchesAccountFromMemberCenter() throws Exception {
        // With a guest logged in, the user center opens the login screen showing only the register
        // form, which binds the guest.
        egret.callFromPage("callNativeSdkUserCenter", "");
        LoginActivity binding = TestSupport.openLoginScreen(act);
        List<Fragment> forms = binding.getSupportFragmentManager().getFragments();
        assertTrue(forms.size() == 1 && forms.get(0) instanceof AccountRegisterFragment);
        String uuid = new SharedPreferencesUtils(act).getUuid();
        submit(binding, AccountRegisterFragment.class, "bound1", "pw1");
        TestSupport.waitFor(() -> !egret.sentToPage("nativeSdkLoginOut").isEmpty());
        Map<String, String> bind = server.lastRequest("regBind");
        // The bind request carries the stored guest uuid along with the entered account and
        // password.
        assertEquals(uuid + "bound1pw1", bind.get("uuid") + bind.get("account") + bind.get("password"));
        // After binding, the page is told to log out with "loginout" and the screen closes.
        assertEquals(Arrays.asList("loginout"), egret.sentToPage("nativeSdkLoginOut"));
        assertTrue(binding.isFinishing());

        LoginActivity login = TestSupport.openLoginScreen(act);
        // Logging in as the bound account sends a second nativeSdkLoginSuccess.
        submit(login, AccountLoginFragment.class, "bound1", "pw1");
        TestSupport.waitFor(() -> egret.sentToPage("nativeSdkLoginSuccess").size() == 2);
        egret.callFromPage("callNativeSdkUserCenter", "");
        AlertDialog center = ShadowAlertDialog.getLatestAlertDialog();
        // For an account login, the user center is instead a dialog showing the account name.
        assertEquals("bound1", shadowOf(center).getMessage().toString());
        // Its positive button logs out, so the stored login type reads empty afterwards and the
        // app restarts.
        center.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(act::isFinishing);
        assertEquals("", new SharedPreferencesUtils(act).getLoginType());
        TestSupport.assertRestarted(act);
    }

    @Test
    public void attributionStartsWithKeyAndGetsSdkEvents() {
        AppsFlyerLib flyer = AppsFlyerLib.getInstance();
        String key = app.getString(R.string.apps_flyer_key);
        // Tracking started once with the app's key, and the first event is af_login with login
        // type Guest.
        assertEquals(key + " 1", flyer.devKey + " " + flyer.trackingStarts);
        assertEquals("af_login Guest", flyer.events.get(0).name + " " + flyer.events.get(0).values.get("af_login_type"));
        // After reset, the application's onCreate alone must start tracking again, once, with the
        // same key.
        flyer.reset();
        app.onCreate();
        assertEquals(key + " 1", flyer.devKey + " " + flyer.trackingStarts);
    }

    /** A null body answers 404. */
    private String serve(String name, byte[] body) {
        // The URL is returned either way, so a test can hand out a link that answers 404.
        if (body != null) {
            served.put("/" + name, body);
        }
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/" + name;
    }

    /** Each entry holds its name. */
    private String zip(String name, String... entries) throws IOException {
        // The zip is built in memory, served under name, and its URL is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entry : entries) {
                // Entry names may climb out with "../", which lets the tests check that extraction
                // stays inside the folder.
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(UTF_8));
            }
        }
        return serve(name, out.toByteArray());
    }

    private static File write(File base, String path, String text) throws IOException {
        File file = new File(base, path);
        // Creates any missing parent folders so that nested paths can be written.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(UTF_8)).toFile();
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), UTF_8);
    }

    @Test
    public void updatePackageUnzipsEveryZipInsideFolderAndIgnoresSecondCall() throws Exception {
        // The payload is a JSON array of entries whose fourth element is the zip URL; the first
        // three elements are zeros here.
        String first = "[[0,0,0,\"" + zip("one.zip", "js/main.min.js", "../out.txt") + "\"],[0,0,0,\""
                + zip("two.zip", "resource/a.json") + "\"]]";
        synchronized (served) { // no download ends before the second call
            egret.callFromPage("callNativeToUpdatePackage", first);
            // This second call arrives while the first is still downloading and must be ignored,
            // so three.zip is never requested.
            egret.callFromPage("callNativeToUpdatePackage", "[[0,0,0,\"" + zip("three.zip", "b.txt") + "\"]]");
        }
        TestSupport.waitFor(() -> !egret.sentToPage("nativeUpdatePackageComplete").isEmpty());
        // Both zips together produce a single completion message, "1".
        assertEquals(Arrays.asList("1"), egret.sentToPage("nativeUpdatePackageComplete"));
        assertEquals("js/main.min.js resource/a.json", read("js/main.min.js") + " " + read("resource/a.json"));
        // The "../out.txt" entry from one.zip is not written outside the folder.
        assertFalse(new File(tmp.getRoot(), "out.txt").exists());
        assertEquals(Arrays.asList("/one.zip", "/two.zip"), asked);
        double last = -1;
        // Progress never goes down and ends at 100.
        for (String progress : egret.sentToPage("nativeUpdatePackageProgress")) {
            assertTrue(progress, Double.parseDouble(progress) >= last);
            last = Double.parseDouble(progress);
        }
        assertEquals(100, last, 0);
    }

    @Test
    public void updatePackageNotFoundShowsFileErrorWithoutRetrying() throws Exception {
        // A 404 shows the file-error dialog after a single request and never reports completion.
        egret.callFromPage("callNativeToUpdatePackage", "[[0,0,0,\"" + serve("gone", null) + "\"]]");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("加载文件出错，请卸载重装！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(Arrays.asList("/gone"), asked);
        assertTrue(egret.sentToPage("nativeUpdatePackageComplete").isEmpty());
    }

    @Test
    public void subPackageWritesFilesInsideFolderAndVersionAndIgnoresNoNewerVersion() throws Exception {
        write(dir, "js/a.js", "old");
        // Each entry is [version, relative path, URL]: one good file, one path climbing outside
        // the folder, and one that answers 404.
        egret.callFromPage("callNativeLoadSubPackage", "[[\"3\",\"js/a.js\",\"" + serve("a", "A".getBytes(UTF_8))
                + "\"],[\"3\",\"../out.js\",\"" + serve("b", "B".getBytes(UTF_8))
                + "\"],[\"3\",\"js/g.js\",\"" + serve("gone", null) + "\"]]");
        TestSupport.waitFor(() -> !egret.sentToPage("nativeLoadSubPackageComplete").isEmpty());
        assertEquals(Arrays.asList("1"), egret.sentToPage("nativeLoadSubPackageComplete"));
        // The existing file is overwritten, and the version is recorded in
        // resource/assets/sub_ver.txt.
        assertEquals("A 3,1", read("js/a.js") + " " + read("resource/assets/sub_ver.txt"));
        assertEquals("a missing file is asked for once more", Arrays.asList("/a", "/gone", "/gone"), asked);
        // A file that stays missing is never created.
        assertFalse(new File(dir, "js/g.js").exists());
        // The same version 3 is not newer, so this file is not written.
        egret.callFromPage("callNativeLoadSubPackage", "[[\"3\",\"c/c.js\",\"" + serve("c", new byte[1]) + "\"]]");
        assertFalse(new File(dir, "c").exists());
    }

    @Test
    public void clearBridgesDeleteOnlyInsideFolder() throws Exception {
        File outside = write(tmp.getRoot(), "out.txt", "o");
        File inner = write(dir, "a/b.txt", "b");
        File file = write(dir, "c.txt", "c");
        // Paths that climb out with "../" are ignored by both bridges.
        egret.callFromPage("callNativeClearPreloadFile", "../out.txt");
        egret.callFromPage("callNativeClearPreloadFolder", "../");
        assertTrue(outside.exists() && inner.exists() && file.exists());
        egret.callFromPage("callNativeClearPreloadFile", "c.txt");
        // Paths inside the folder delete a single file or a whole subfolder.
        egret.callFromPage("callNativeClearPreloadFolder", "a");
        assertFalse(file.exists() || inner.getParentFile().exists());
        // An empty path removes the preload folder itself and nothing outside it.
        egret.callFromPage("callNativeClearPreloadFolder", "");
        assertTrue(!dir.exists() && outside.exists());
    }

    @Test
    public void gameFileErrorDialogExitsAndRestarts() throws Exception {
        // Empty text gives the default title; otherwise the text becomes the title.
        egret.callFromPage("callNativeGameFileError", "");
        assertEquals("文件错误，请重新启动", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        egret.callFromPage("callNativeGameFileError", "bad file");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("bad file", shadowOf(dialog).getTitle());
        // The neutral button stops the player, finishes the activity and restarts the app.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(act::isFinishing);
        assertTrue(egret.exited);
        TestSupport.assertRestarted(act);
    }

    @Test
    public void startupClearsFolderWhenBundledVersionIsNewerOrAppVersionDiffers() throws Exception {
        String[] cases = {"1.0.0.0 0,1 false", "1.0.0.1 0,1 true", "1.0.0.2 0,1 true", "1.0.0.1 5,2 false"};
        for (String c : cases) {
            String[] v = c.split(" ");
            write(dir, "resource/config/cdnVersion.xml", "<cdnVersion>" + v[0] + "</cdnVersion>");
            write(dir, "resource/assets/sub_ver.txt", v[1]);
            File kept = write(dir, "js/main.js", "m");
            // A fresh init for each case reruns the startup check on the files just written.
            new CyUpdatePackage().init(act, egret, dir + "/");
            assertEquals(c, Boolean.parseBoolean(v[2]), kept.exists());
        }
    }
}
