/*
 * Exercises the payment option dialog and the in-app purchase path against the local SDK server.
 * Each test starts from a guest login and a role report (server 7, account acc1), waiting for its
 * sendLog request, so every purchase carries that account and server. A pay call from the page
 * fetches product options from the server and shows them in a dialog. The first row starts a store
 * purchase, and its outcome decides what follows. A paid purchase is consumed, verified through
 * paymentVerify and logged to AppsFlyer. A pending purchase is kept for a later login, and a
 * failure shows as a -1 toast.
 */
package com.fenranix.rxqy;

import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.fenranix.auth.LoadingDialog;
import com.fenranix.sdkserver.SdkServer;
import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private SdkServer server;
    private MainActivity activity;
    private EgretNativeAndroid egret;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = TestSupport.launch().get();
        egret = TestSupport.egret(activity);
        prefs = activity.getSharedPreferences("super_sdk", 0);
        // Logs in as guest and waits for the success message before the role is reported.
        TestSupport.openLoginScreen(activity).findViewById(R.id.btn_guest_login).performClick();
        TestSupport.waitFor(() -> !egret.sentToPage("nativeSdkLoginSuccess").isEmpty());
        // Sets account acc1 and server 7, which later appear in the purchase payload and the
        // verify request.
        egret.callFromPage("callNativeSdkRoleInfo", "{\"type\":1,\"serverId\":7,\"userLv\":3,\"accountId\":\"acc1\"}");
        // Waiting for the single sendLog makes sure the role report was handled before any test
        // pays.
        TestSupport.waitFor(() -> server.count("sendLog") == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page asks to pay; returns the payment options list once the dialog shows. */
    private RecyclerView pay() throws Exception {
        // The dialog showing now is remembered, so the wait ends only when a newer dialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        egret.callFromPage("callNativeSdkPay", "{\"productId\":\"p1\",\"orderId\":\"o1\"}");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // The options list is the first child of the dialog's content view.
        return (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i)).getText().toString();
    }

    private boolean event(String name) {
        return AppsFlyerLib.getInstance().events.stream().anyMatch(e -> e.name.equals(name));
    }

    private Map<String, Object> values(String name) {
        // Values of the first event with that name; get throws NoSuchElementException if none was
        // recorded.
        return AppsFlyerLib.getInstance().events.stream().filter(e -> e.name.equals(name)).findFirst().get().values;
    }

    /** The store knows p1 at TWD 30; a flow for it ends in the given state (null: canceled). */
    private static void product(Integer state) {
        // The price is in micros: 30,000,000 / 1,000,000 = 30 TWD.
        BillingClient.addProduct("p1", "Gems", "60 gems", 30_000_000L, "TWD");
        // Without markPaid the purchase flow ends canceled.
        if (state != null) {
            BillingClient.markPaid("p1", state);
        }
    }

    @Test
    public void payShowsServerOptionsThenWarning() throws Exception {
        RecyclerView list = pay();
        assertEquals("p1", server.lastRequest("productList").get("product_id"));
        // Three rows: the two server options, then the warning.
        assertEquals(3, list.getChildCount());
        assertEquals("Google Play", row(list, 0));
        assertEquals(R.id.item_text, list.getChildAt(1).getId());
        assertEquals("Web payment", row(list, 1));
        assertEquals(R.id.warningTextView, list.getChildAt(2).getId());
        assertEquals(activity.getString(R.string.warning_product_signal), row(list, 2));
    }

    @Test
    public void webPaymentOpensItsLink() throws Exception {
        pay().getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the server base URL plus pay?product_id=p1, and choosing it closes the
        // dialog.
        assertEquals(server.baseUrl() + "pay?product_id=p1", view.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unpaidInAppPurchaseFailsWithToast() throws Exception {
        // p1 is not yet known to the store, so the product details query fails.
        pay().getChildAt(0).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("-1:QuerySkuDetailsAsync Response Fail", ShadowToast.getTextOfLatestToast());
        product(null);
        pay().getChildAt(0).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Once p1 is known but unpaid, the canceled flow gives this fixed failure text.
        assertEquals("-1:購買失敗", ShadowToast.getTextOfLatestToast());
        // Neither failure reaches the server.
        assertEquals(0, server.count("paymentVerify"));
    }

    @Test
    public void paidPurchaseIsConsumedVerifiedAndLogged() throws Exception {
        product(PURCHASED);
        pay().getChildAt(0).performClick();
        TestSupport.waitFor(() -> event("af_purchase"));
        String payload = BillingClient.consumedPayloads().get(0);
        // The payload is Base64 of account|to_account|server|product|order, then an underscore and
        // more; only that prefix is fixed.
        assertTrue(new String(Base64.decode(payload, 0)).startsWith("acc1|acc1|7|p1|o1_"));
        Map<String, String> v = server.lastRequest("paymentVerify");
        String[] want = {"account", "acc1", "to_account", "acc1", "sid", "7", "product_id", "p1", "extra", "o1",
                "standalone", "0", "game_id", activity.getString(R.string.ican_gameId)};
        for (int i = 0; i < want.length; i += 2) {
            assertEquals(want[i], want[i + 1], v.get(want[i]));
        }
        // The same payload is sent inside the purchase data JSON.
        assertEquals(payload, new JSONObject(v.get("inapp_purchase_data")).getString("developerPayload"));
        assertFalse(v.get("inapp_data_signature").isEmpty());
        assertTrue(v.containsKey("verify")); // the stand-in answered 0: the code matched
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertEquals(activity.getString(R.string.text_loading),
                ((TextView) loading.findViewById(R.id.tv_loading)).getText().toString());
        // The loading dialog shown during verification must be closed once verification ends.
        assertFalse(loading.isShowing());
        Map<String, Object> first = values("ican_first_pay"), purchase = values("af_purchase");
        assertEquals("7", first.get("server"));
        // 30,000,000 micros becomes revenue 30.0.
        assertEquals(30.0, purchase.get("af_revenue"));
        assertEquals("TWD", purchase.get("af_currency"));
    }

    @Test
    public void verifyStatus11IsOnlyLoggedOtherStatusFails() throws Exception {
        product(PURCHASED);
        // Held in an array so the handler lambda sees the reply change between rounds.
        String[] reply = {"{\"status\":11,\"message\":\"dup\"}"};
        // Port 0 lets the system choose a free port.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", x -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fake.start();
        String fakeUrl = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
        for (int i = 0; i < 2; i++) {
            // Options come from the SDK server each round, so the base URL is restored after the
            // previous round left it on the fake.
            System.setProperty("fenranix.sdk.baseUrl", server.baseUrl());
            RecyclerView list = pay();
            System.setProperty("fenranix.sdk.baseUrl", fakeUrl); // the verify goes to the fake
            list.getChildAt(0).performClick();
            // A round ends once the loading dialog has closed.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            // The second round's verify gets status 3 instead of 11.
            reply[0] = "{\"status\":3,\"message\":\"bad\"}";
        }
        fake.stop(0);
        // Exactly one toast: the status 11 round showed none, the status 3 round failed, and
        // neither logged purchase events.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("-1:verify fail: bad", ShadowToast.getTextOfLatestToast());
        assertFalse(event("ican_first_pay") || event("af_purchase"));
    }

    @Test
    public void pendingPurchaseIsKeptAndVerifiedAfterNextLoginOncePaid() throws Exception {
        product(PENDING);
        pay().getChildAt(0).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("-1:" + activity.getString(R.string.text_in_app_purchase_pending),
                ShadowToast.getTextOfLatestToast());
        // The pending purchase is saved under purchase_iab_model, including the order id.
        assertTrue(prefs.getString("purchase_iab_model", "").contains("o1"));
        BillingClient.markPaid("p1", PURCHASED);
        // A login from the page checks the saved purchase; it is now paid, so it gets verified.
        egret.callFromPage("callNativeSdkLogin", "");
        TestSupport.waitFor(() -> server.count("paymentVerify") == 1);
        assertEquals("o1", server.lastRequest("paymentVerify").get("extra"));
        // The saved entry is removed after verification.
        assertEquals("", prefs.getString("purchase_iab_model", ""));
        egret.callFromPage("callNativeSdkLogin", ""); // nothing saved: nothing happens
        // Three successes: one from setUp, two here.
        TestSupport.waitFor(() -> egret.sentToPage("nativeSdkLoginSuccess").size() == 3);
        assertEquals(1, server.count("paymentVerify"));
    }

    @Test
    public void payWithoutProductOrOrderStartsNothing() throws Exception {
        // A call missing either productId or orderId sends no options request; the later valid
        // call makes the count exactly 1.
        egret.callFromPage("callNativeSdkPay", "{\"orderId\":\"o1\"}");
        egret.callFromPage("callNativeSdkPay", "{\"productId\":\"p1\"}");
        pay();
        assertEquals(1, server.count("productList"));
    }
}
