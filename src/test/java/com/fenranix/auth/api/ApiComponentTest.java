/*
 * Drives the nine ApiComponent calls under Robolectric against two loopback HTTP servers: the SDK
 * server from TestSupport, and a local server whose status code and body each test sets. The
 * arrays APIS, PATHS and LABELS are matched by index, so call i must reach path i. callAll fires
 * all nine calls at once, waits for the callbacks and returns one result per call. answer first
 * points RetrofitComponent's base URL at the local server. The last test checks the loading
 * dialog.
 */
package com.fenranix.auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.fenranix.auth.LoadingDialog;
import com.fenranix.auth.Logger;
import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.response.AnnouncementResponse;
import com.fenranix.auth.api.response.IsAuthResponse;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.api.response.PaymentItem;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.rxqy.TestSupport;
import com.fenranix.sdkserver.SdkServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiComponentTest {

    /**
     * Gives the nine ApiComponent methods, which share one signature, a common type so they can be
     * held in one array as method references.
     */
    interface Api {
        void call(ApiComponent api, Map<String, String> params, HttpCallBack callBack);
    }

    /**
     * Index i here, in PATHS and in LABELS describes the same call, so keep the three arrays in
     * step when adding a call.
     */
    private static final Api[] APIS = {ApiComponent::loginApi, ApiComponent::regBindApi, ApiComponent::isAuthApi,
            ApiComponent::authSendApi, ApiComponent::callAuthCodeApi, ApiComponent::callProductListApi,
            ApiComponent::callPaymentVerifyApi, ApiComponent::callSendServer, ApiComponent::announcementApi};
    private static final String[] PATHS = {"login", "regBind", "isAuth", "authSend", "authCode", "productList",
            "paymentVerify", "sendLog", "announcement"};
    /**
     * The label each call puts in its error text. Index 0 gives "登入 伺服器錯誤 HttpCode: 500" on a 500,
     * and several calls share the same label.
     */
    private static final String[] LABELS = {"登入", "綁定", "登入", "Send Sid", "Send Sid", "產品列表", "訂單驗證",
            "Send Sid", "遊戲公告"};

    private SdkServer server;
    private HttpServer own;
    /**
     * Status and body for every reply from the local server; answer sets them before the calls,
     * and the server's threads read them.
     */
    private int code;
    private String body;
    /**
     * Path of each request the local server received, without its leading slash; access is locked
     * because requests are handled on the server's threads.
     */
    private final List<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", ex -> {
            synchronized (paths) {
                paths.add(ex.getRequestURI().getPath().substring(1));
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A 204 must be sent with length -1, which means no body, and nothing may be written
            // after it; every other code sends the body with its exact byte length.
            ex.sendResponseHeaders(code, code == 204 ? -1 : b.length);
            if (code != 204) {
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        own.start();
    }

    @After
    public void tearDown() {
        server.stop();
        own.stop(0);
    }

    /** Makes the 9 calls at once, one map each; each must give exactly one callback: its data or "code|message". */
    private Object[] callAll(List<Map<String, String>> maps) throws Exception {
        // One ApiComponent serves all nine calls, so they run concurrently on the same instance.
        ApiComponent api = new ApiComponent(RuntimeEnvironment.getApplication(), new Logger());
        List<List<Object>> got = new ArrayList<>();
        for (int i = 0; i < APIS.length; i++) {
            List<Object> mine = new ArrayList<>();
            got.add(mine);
            // With maps null, as answer passes it, every call gets an empty map; otherwise call i
            // gets maps.get(i).
            APIS[i].call(api, maps == null ? new HashMap<>() : maps.get(i), new HttpCallBack() {
                public void onSuccess(Object data) {
                    mine.add(data);
                }

                public void onFail(String errorCode, String error) {
                    mine.add(errorCode + "|" + error);
                }
            });
        }
        // Returns once every call has answered at least once; the loop below then requires exactly
        // one answer per call.
        TestSupport.waitFor(() -> got.stream().noneMatch(List::isEmpty));
        Object[] results = new Object[APIS.length];
        for (int i = 0; i < APIS.length; i++) {
            assertEquals(PATHS[i], 1, got.get(i).size());
            results[i] = got.get(i).get(0);
        }
        return results;
    }

    private Object[] answer(int httpCode, String json) throws Exception {
        code = httpCode;
        body = json;
        // Points the calls at the local server through the system property named by
        // RetrofitComponent.BASE_URL_SETTING, using this test's port.
        System.setProperty(RetrofitComponent.BASE_URL_SETTING, "http://127.0.0.1:" + own.getAddress().getPort() + "/");
        return callAll(null);
    }

    @Test
    public void statusZeroSucceedsWithParsedReplyAndOtherStatusFailsWithIt() throws Exception {
        // A status of 0 makes every call succeed with its parsed reply, and this one body carries
        // the fields that all nine replies need.
        Object[] r = answer(200, "{\"status\":0,\"message\":\"ok\",\"mobile\":\"\",\"session\":\"s1\",\"image\":[\"a\"],"
                + "\"item\":[{\"name\":\"Web\",\"link\":\"http://pay\"}]}");
        // Nine requests covering all nine distinct paths means each endpoint was hit exactly once.
        assertEquals(9, paths.size());
        assertTrue(paths.containsAll(Arrays.asList(PATHS)));
        assertEquals("s1", ((LoginResponse) r[0]).getResponseSession());
        assertEquals("s1", ((LoginResponse) r[1]).getResponseSession());
        assertEquals("http://pay", ((PaymentItem) ((List<?>) r[5]).get(0)).getPaymentLink());
        assertEquals("a", ((AnnouncementResponse) r[8]).getImageList().get(0));
        for (Object o : r) {
            // All nine results must be parsed objects, none a "code|message" failure string.
            assertTrue(String.valueOf(o), !(o instanceof String));
        }

        // A non-zero status fails with it, except isAuth with a mobile, which succeeds.
        r = answer(200, "{\"status\":5,\"message\":\"bad\",\"mobile\":\"0912\"}");
        for (int i = 0; i < r.length; i++) {
            // Index 2 is isAuth, which succeeds despite status 5 because the reply carries a
            // mobile; the other eight fail with "5|bad".
            assertEquals(PATHS[i], i == 2 ? "0912" : "5|bad",
                    i == 2 ? ((IsAuthResponse) r[i]).getResponsemobile() : r[i]);
        }
    }

    @Test
    public void httpErrorEmptyBodyAndRefusedConnectionFailWithMinusOne() throws Exception {
        // An HTTP error fails every call with code -1 and the call's label plus the status; for
        // index 5 this gives "-1|產品列表 伺服器錯誤 HttpCode: 500".
        Object[] r = answer(500, "oops");
        for (int i = 0; i < r.length; i++) {
            assertEquals(PATHS[i], "-1|" + LABELS[i] + " 伺服器錯誤 HttpCode: 500", r[i]);
        }
        // A 204 with no body also fails with code -1; only the prefix is checked, since the
        // message may differ.
        for (Object o : answer(204, "")) {
            assertEquals("-1|", String.valueOf(o).substring(0, 3));
        }
        // Stopping the local server refuses the connection, and every call then fails with code -1
        // as well.
        own.stop(0);
        for (Object o : answer(200, "{}")) {
            assertEquals("-1|", String.valueOf(o).substring(0, 3));
        }
    }

    /**
     * Builds a request from alternating key and value arguments, then adds verify as
     * md5VerifyCode2 computes it over the other pairs.
     */
    private static Map<String, String> signed(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        map.put("verify", EncryptionUtils.md5VerifyCode2(map));
        return map;
    }

    @Test
    public void everyCallReachesItsEndpointOnTheSdkServer() throws Exception {
        // The signature appends SuperSDKManager.gameKey, so it is set from the app's ican_gameKey
        // resource before any map is signed.
        SuperSDKManager.gameKey = RuntimeEnvironment.getApplication().getString(R.string.ican_gameKey);
        List<Map<String, String>> maps = Arrays.asList(signed("uuid", "u1"),
                signed("account", "a1", "password", "p1"), signed("account", "a2"),
                signed("account", "a1", "country", "886", "mobile", "912"), signed("account", "a3", "code", "1"),
                signed("product_id", "gem"), signed("inapp_purchase_data", "{\"orderId\":\"o1\"}"),
                signed("event", "start"), signed());
        Object[] r = callAll(maps);
        // Only isAuth at index 2 and authCode at index 4 are expected to fail, with these codes
        // and messages; null means the call must succeed.
        String[] fails = {null, null, "1|no mobile", null, "7|wrong code", null, null, null, null};
        for (int i = 0; i < r.length; i++) {
            assertEquals(PATHS[i], 1, server.count(PATHS[i]));
            // The server must receive exactly the signed map, which shows the calls add, drop or
            // change no field.
            assertEquals(PATHS[i], maps.get(i), server.lastRequest(PATHS[i]));
            assertEquals(PATHS[i], fails[i], r[i] instanceof String ? r[i] : null);
        }
        // The SDK server's product list and its announcement each hold two entries.
        assertEquals(2, ((List<?>) r[5]).size());
        assertEquals(2, ((AnnouncementResponse) r[8]).getImageList().size());
    }

    @Test
    public void loadingDialogSpinsAndIgnoresBackKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity, "wait");
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // The iv_loading image must spin with a RotateAnimation that repeats forever.
        Animation spin = dialog.findViewById(R.id.iv_loading).getAnimation();
        assertTrue(spin instanceof RotateAnimation);
        assertEquals(Animation.INFINITE, spin.getRepeatCount());
    }
}
