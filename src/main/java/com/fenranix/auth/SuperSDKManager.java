/*
 * Fronts the SDK for the game through one process-wide instance. initialize stores the game id and
 * key in static fields that every request here and on the login screen reads when signing its
 * parameters; until it runs both are empty strings. Login either replays the stored login type or
 * opens LoginActivity, and each success records its type for the next start. Purchase fetches the
 * product's payment options, shows them in a dialog and hands an in-app choice to BillingManager.
 * Login type, account, session and server id live in SharedPreferencesUtils.
 */
package com.fenranix.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fenranix.auth.adapter.MyAdapter;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.api.manager.AutoLoginApiManager;
import com.fenranix.auth.api.response.PaymentItem;
import com.fenranix.auth.billing.BillingManager;
import com.fenranix.auth.event.LogEventManager;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.PurchaseCallback;
import com.fenranix.auth.listener.SuperSDKCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.MapCommponent;
import com.fenranix.auth.utils.SharedPreferencesUtils;
import com.fenranix.auth.utils.StringUtils;
import com.fenranix.auth.utils.WecanUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point for the game: login, logout, purchase, the member screens and events.
 */
public class SuperSDKManager {

    /**
     * Static so fragments and anonymous callbacks can log without the instance; it starts disabled
     * at level 0.
     */
    public static Logger mLogger = new Logger();
    public static String gameID = "";
    /** Signs every request, see EncryptionUtils.md5VerifyCode2. */
    public static String gameKey = "";

    /**
     * Built once by instance(); the context of any later call is ignored.
     */
    private static SuperSDKManager instance;

    private Context mContext;
    private boolean showAlert = false;

    private SuperSDKManager(Context context) {
        // Keeps the application context rather than the one passed in, since the singleton
        // outlives any activity.
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized so two threads cannot both see null and build two instances.
     */
    public static synchronized SuperSDKManager instance(Context context) {
        if (instance == null) {
            instance = new SuperSDKManager(context);
        }
        return instance;
    }

    /**
     * showAlert 1 shows server errors of a login in an alert besides the callback. The mode is
     * taken for the game's call and not read.
     */
    public void initialize(int showAlert, String gameId, String gameKey, int mode) {
        SuperSDKManager.gameID = gameId;
        SuperSDKManager.gameKey = gameKey;
        // Only the value 1 turns alerts on; 0, 2 or any other value turns them off.
        this.showAlert = showAlert == 1;
        // The advertising id lookup blocks and may not run on the main thread, so it goes to a
        // worker; until it finishes googleAAID keeps its previous value, which a register right
        // after initialize would send.
        new Thread(() -> {
            try {
                WecanUtil.googleAAID = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
            } catch (Exception e) {
                // Any failure is logged as a warning (level 1) and leaves googleAAID unchanged.
                mLogger.showLog(1, "advertising id not available: " + e);
            }
        }).start();
    }

    public boolean isShowAlert() {
        return showAlert;
    }

    public void setLogEnable(boolean enable) {
        mLogger.setEnable(enable);
    }

    public void setLogLevel(int level) {
        mLogger.setLevel(level);
    }

    /**
     * Logs in again with the login type stored by the last success, or opens the login screen when
     * there is none. Every success stores its type and then recovers an unverified purchase.
     */
    public void startLogin(final Activity activity, final SuperSDKCallback callback) {
        final SharedPreferencesUtils preferences = new SharedPreferencesUtils(activity);
        SuperSDKCallback loginCallback = new SuperSDKCallback() {
            @Override
            public void onSuccess(Info ret) {
                // Stored before forwarding so the next startLogin replays the same method. A
                // "GuestBinding" success is stored too, and since it matches no case below, the
                // next start opens the login screen.
                preferences.setLoginType(ret.getCallbackType());
                callback.onSuccess(ret);
                BillingManager.getInstance().checkLast(activity);
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                callback.onFail(errorInfo);
            }
        };
        AutoLoginApiManager autoLogin = new AutoLoginApiManager(activity);
        // Example: a stored "Guest" logs in again with no UI; any value matching no case falls to
        // the login screen.
        switch (preferences.getLoginType()) {
            case "Google":
                autoLogin.googleLogin(activity, loginCallback);
                break;
            case "Line":
                autoLogin.lineLogin(activity, loginCallback);
                break;
            case "google_play_game":
                autoLogin.googlePlayLogin(activity, loginCallback);
                break;
            case "Facebook":
                autoLogin.facebookLogin(activity, loginCallback);
                break;
            case "Wecan":
                autoLogin.wecanLogin(activity, loginCallback);
                break;
            case "Mobile":
                autoLogin.mobileLogin(activity, loginCallback);
                break;
            case "Guest":
                autoLogin.guestLogin(activity, loginCallback);
                break;
            default:
                // The login screen also reports through loginCallback, so a login made there is
                // stored and triggers the purchase check.
                LoginActivity.start(activity, false, loginCallback);
                break;
        }
    }

    public void logout(Activity activity) {
        new SharedPreferencesUtils(activity).clear();
    }

    /**
     * Binds an account to the current guest on the login screen's register form.
     */
    public void showGuestBinding(Activity activity, SuperSDKCallback callback) {
        // true selects LoginActivity's guest-binding mode, showing only the register form.
        LoginActivity.start(activity, true, callback);
    }

    /**
     * Shows the logged-in account; switching account logs out and answers success.
     */
    public void showMemberCenter(final Activity activity, final SuperSDKCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.member_center_title)
                .setMessage(new SharedPreferencesUtils(activity).getGameAccount())
                .setPositiveButton(R.string.switch_account_btn, (dialog, which) -> {
                    // Logs out before answering, so the game handles "SwitchAccount" with
                    // preferences already cleared.
                    logout(activity);
                    callback.onSuccess(new Info("SwitchAccount"));
                })
                .show();
    }

    /**
     * Asks the server for the payment options of the product and shows them; the in-app option
     * buys the given model through Play Billing, a web option opens its link in the browser.
     */
    public void startPurchase(final Activity activity, final IabModel iabModel, final PurchaseCallback callback) {
        // Stamps the game id on the model so the pending purchase carries it.
        iabModel.setGameId(gameID);
        MapCommponent mapCommponent = new MapCommponent();
        mapCommponent.setGameId(gameID);
        Map<String, String> params = mapCommponent.getMap();
        params.put("product_id", iabModel.getProductId());
        // verify is computed over the game id and product id and added last.
        params.put("verify", EncryptionUtils.md5VerifyCode2(params));

        new ApiComponent(activity, mLogger).callProductListApi(params, new HttpCallBack() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                // The cast relies on callProductListApi handing the item list itself as data.
                List<PaymentItem> items = (List<PaymentItem>) data;
                for (PaymentItem item : items) {
                    // Only link-less items, the in-app option, get the model; web options open
                    // their link and need none.
                    if (StringUtils.isEmpty(item.getPaymentLink())) {
                        item.setIabModel(iabModel);
                    }
                }
                // An empty list still opens the dialog, just with no rows.
                showPaymentOptions(activity, items, callback);
            }

            @Override
            public void onFail(String errorCode, String error) {
                callback.onFail(new ErrorInfo(errorCode, error, activity));
            }
        });
    }

    private void showPaymentOptions(final Activity activity, List<PaymentItem> items, final PurchaseCallback callback) {
        final Dialog dialog = new Dialog(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        MyAdapter adapter = new MyAdapter(activity);
        adapter.setData(items);
        // Dismisses first so the dialog yields one choice; an empty link selects Play Billing, any
        // other link the browser.
        adapter.setOnClickListener((paymentLink, model) -> {
            dialog.dismiss();
            if (StringUtils.isEmpty(paymentLink)) {
                BillingManager billingManager = BillingManager.getInstance();
                // The callback is set before setIabData so it is in place when billing answers.
                billingManager.setPurchaseCallbackListener(callback);
                billingManager.setIabData(activity, model);
            } else {
                // The browser path never calls the purchase callback.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink)));
            }
        });
        recyclerView.setAdapter(adapter);
        dialog.setContentView(recyclerView);
        dialog.show();
    }

    public void logEvent(Context context, String eventName, Bundle bundle) {
        new LogEventManager(context).logEvent(eventName, bundle);
    }

    /**
     * Keeps the role's account and server id, which purchases carry, and reports them to the server.
     */
    public void sendSidToServer(String accountId, String serverId, final SuperSDKCallback callback) {
        // Uses the stored application context, so this works without an activity.
        SharedPreferencesUtils preferences = new SharedPreferencesUtils(mContext);
        // Saved before the request, so account and server id are kept even if the report fails.
        preferences.setAccount(accountId);
        preferences.setSid(serverId);

        MapCommponent mapCommponent = new MapCommponent();
        mapCommponent.setGameId(gameID);
        mapCommponent.setAccount(accountId);
        Map<String, String> params = mapCommponent.getMap();
        params.put("sid", serverId);
        params.put("verify", EncryptionUtils.md5VerifyCode2(params));

        new ApiComponent(mContext, mLogger).callSendServer(params, new HttpCallBack() {
            @Override
            public void onSuccess(Object data) {
                // The Info carries only its type; no session or account.
                callback.onSuccess(new Info("SendSid"));
            }

            @Override
            public void onFail(String errorCode, String error) {
                callback.onFail(new ErrorInfo(errorCode, error, mContext));
            }
        });
    }
}
