/*
 * Runs a one-time Google Play in-app purchase and then has a server verify it. A flow starts from
 * setIabData for a new purchase, or from checkLast, which replays an order saved in shared
 * preferences. Both connect the shared billing client and query the product's details. Then they
 * either launch the purchase screen or look up purchases already owned. A matching purchase is
 * saved, consumed, and sent with its signature and a payload to the payment verify API, and the
 * registered PurchaseCallback hears success or failure. The singleton keeps the activity, model,
 * SKU details and last purchase in fields that the asynchronous listeners read later, so these
 * flows share state.
 */
package com.fenranix.auth.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenranix.auth.LoadingDialog;
import com.fenranix.auth.Logger;
import com.fenranix.auth.R;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.ApiComponent;
import com.fenranix.auth.event.LogEventManager;
import com.fenranix.auth.listener.HttpCallBack;
import com.fenranix.auth.listener.PurchaseCallback;
import com.fenranix.auth.model.IabModel;
import com.fenranix.auth.model.callback.ErrorInfo;
import com.fenranix.auth.model.callback.Info;
import com.fenranix.auth.model.callback.ProductInfo;
import com.fenranix.auth.utils.DialogUtil;
import com.fenranix.auth.utils.EncryptionUtils;
import com.fenranix.auth.utils.LocaleManager;
import com.fenranix.auth.utils.SharedPreferencesUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
    /**
     * Built once by getInstance and reused for every purchase, so all fields below carry over from
     * one flow to the next.
     */
    private static BillingManager instance;
    private PurchaseCallback purchaseCallback;

    /**
     * The outer null test skips the lock once the instance exists, and the inner test stops two
     * threads that both passed the outer test from each building one.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }
    /**
     * Replaces any earlier listener; with none set, both notice methods drop their results.
     */
    public void setPurchaseCallbackListener(PurchaseCallback callback) {
        this.purchaseCallback = callback;
    }

    /**
     * Reached only from the verify API's success callback.
     */
    private void noticePurchaseCallback() {
        if (purchaseCallback != null) {
            purchaseCallback.onSuccess();
        }
    }

    /**
     * Every failure raised inside this class passes code "-1".
     */
    public void noticePurchaseCallback(String code, String msg, Activity mActivity) {
        if (purchaseCallback != null) {
            purchaseCallback.onFail(new ErrorInfo(code, msg, mActivity));
        }
    }

    private Activity mActivity;
    private IabModel mIabModel;
    private SkuDetails mSkuDetails;
    private SharedPreferencesUtils mSharedPreferencesUtils;
    private Logger mLogger;
    /**
     * Static and shared across flows until finish; its purchases listener is bound only when the
     * client is first built.
     */
    private static BillingClient billingClient;
    /**
     * Picks the branch taken after SKU details arrive: false launches a new purchase screen, while
     * true only looks for an owned purchase to finish, and no loading dialog is shown.
     */
    private Boolean isCheckLast = false;
    /**
     * Holds the last purchase handed to handlePurchase; the consume listener verifies this field,
     * not the token it receives, so a later purchase in the same batch overwrites an earlier one.
     */
    private Purchase mPurchase;
    private LoadingDialog loadingDialog;
    private Info mInfo;
    /**
     * Set by consumePurchase and later merged into the purchase JSON for verification, so consume
     * must come before callVerifyApi.
     */
    private String developerPayload;

    private BillingManager() {
        // The logger is read from SuperSDKManager once, when the singleton is built, and every
        // method here uses it.
        mLogger = SuperSDKManager.mLogger;
    }

    public void setIabData(Activity activity, IabModel iabModel) {
        mLogger.showLog(2, "setIabData");
        isCheckLast = false;
        mSharedPreferencesUtils = new SharedPreferencesUtils(activity.getApplicationContext());
        initData(activity, iabModel);
    }

    /**
     * Resumes an order stored by saveIabModel; an empty stored string, which clearIabModel writes,
     * means there is nothing to finish and billing is not touched.
     */
    public void checkLast(Activity activity) {
        mLogger.showLog(2, "Check Last Purchase Order");
        isCheckLast = true;
        mSharedPreferencesUtils = new SharedPreferencesUtils(activity.getApplicationContext());
        String lastOrder = mSharedPreferencesUtils.getPurchaseIabModel();
        if (lastOrder.isEmpty()) {
            mLogger.showLog(2, "Last Purchase Order is Empty");
            return;
        }

        initData(activity, getModel(lastOrder));
    }

    private void initData(Activity activity, IabModel iabModel) {
        // The client must exist before connectToPlayBillingService reads it; the fields are set
        // before any listener can fire and read them.
        initBillingClient(activity);
        mActivity = activity;
        mIabModel = iabModel;
        mLogger.showLog(2, "initData mIabModel= " + mIabModel.toString());

        boolean isConnect = connectToPlayBillingService();
        // When a connection was just started, the details query waits for onBillingSetupFinished;
        // when the client was already ready, it is queried here at once.
        if (!isConnect) {
            querySkuDetails();
        }
    }

    /**
     * Nulling the static client makes the next initData build a new one instead of reusing an
     * ended connection.
     */
    public void finish() {
        dismiss();
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    private void initBillingClient(Activity activity) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(mPurchasesUpdatedListener)
                    .build();
            mLogger.showLog(2, "init BillingClient");
        }
    }

    private BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // On setup failure only a toast is shown; the purchase callback is not told.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                mLogger.showLog(0, "onBillingSetupFinished fail: " + billingResult.getDebugMessage());
                Resources localeResources = LocaleManager.getLocalizedResources(mActivity);
                Toast.makeText(mActivity, localeResources.getString(R.string.text_in_app_purchase_not_available), Toast.LENGTH_LONG).show();
                return;
            }
            mLogger.showLog(2, "onBillingSetupFinished success");
            querySkuDetails();
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Starts a new connection right away; if it succeeds, onBillingSetupFinished queries
            // the details again and the flow continues.
            boolean isConnect = connectToPlayBillingService();
            mLogger.showLog(2, "onBillingServiceDisconnected connectToPlayBillingService is " + isConnect);
        }
    };

    // Returns true when a new connection was started, false when the client is already ready
    private Boolean connectToPlayBillingService() {
        Boolean isConnect = false;
        if (!billingClient.isReady()) {
            billingClient.startConnection(mBillingClientStateListener);
            isConnect = true;
        }
        return isConnect;
    }

    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // Responses other than OK end here with no callback.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                //Response skuDetailsList is null or empty because there were no matching SKUs available for purchase or query parameters were not formatted correctly.
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Only an entry whose id equals the model's product id is used; for
                        // example, asking for "gem" and getting back "gem" leads to one launch, or
                        // to one purchase query in recovery mode.
                        if (skuDetails.getSku().equals(mIabModel.getProductId())) {
                            mSkuDetails = skuDetails;

                            if (isCheckLast) {
                                mLogger.showLog(2, "onSkuDetailsResponse queryPurchases");
                                queryPurchase();
                            } else {
                                mLogger.showLog(2, "onSkuDetailsResponse launchBillingFlow");
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setAccountId(mSharedPreferencesUtils.getDecryptAccount())
                                        .setSkuDetails(skuDetails)
                                        .build();
                                billingClient.launchBillingFlow(mActivity, billingFlowParams);
                            }
                        }
                    }
                } else {
                    mLogger.showLog(2, "QuerySkuDetailsAsync Response Fail :" + billingResult.getResponseCode());
                    noticePurchaseCallback("-1", "QuerySkuDetailsAsync Response Fail", mActivity);
                }
            }
        }
    };

    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            mLogger.showLog(2, "onPurchasesUpdated : " + billingResult.getResponseCode());
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
                // Each returned purchase is filtered by checkItem inside handlePurchase.
                case BillingClient.BillingResponseCode.OK:
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                    break;
                //fall through
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.ERROR:
                    noticePurchaseCallback("-1", "購買失敗", mActivity);
                    break;
                // An earlier purchase of the item was never consumed, so owned purchases are
                // queried and finished instead of buying again.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    queryPurchase();
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    // Reconnecting lets a later attempt succeed; this purchase result itself is
                    // not retried.
                    boolean isConnect = connectToPlayBillingService();
                    mLogger.showLog(2, "onPurchasesUpdated connectToPlayBillingService is " + isConnect);
                    break;
            }
        }
    };

    /**
     * Only the model's product is queried, as a one-time (INAPP) item; the result goes to
     * mSkuDetailsResponseListener.
     */
    private void querySkuDetails() {
        List<String> productIds = new ArrayList<>();
        productIds.add(mIabModel.getProductId());
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, mSkuDetailsResponseListener);
    }

    private void queryPurchase() {
        // queryPurchases answers synchronously from the client, so owned purchases are handled on
        // this thread.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // A null list ends the query with no change to the saved model.
        if (purchasesResult.getPurchasesList() != null) {
            //Response 為[] 代表該交易已完成消耗，此時清除IabModel
            if (purchasesResult.getPurchasesList().isEmpty()) {
                clearIabModel();
                return;
            }

            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Purchases of other products are skipped, so an owned item from another flow is neither
     * consumed nor verified here.
     */
    private boolean checkItem(Purchase purchase) {
        boolean isCheck = true;
        if (!purchase.getSku().equals(mIabModel.getProductId())) {
            isCheck = false;
        }
        return isCheck;
    }

    private void handlePurchase(Purchase purchase) {
        mPurchase = purchase;

        if (!checkItem(purchase))
            return;
        else {
            // The model is stored before consuming, so if the app stops mid-flow, checkLast can
            // find and finish the order.
            saveIabModel();
            // Only a PURCHASED purchase is consumed; a pending one reports failure with the
            // pending text and stays saved for a later checkLast.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                consumePurchase(purchase.getPurchaseToken());
            else {
                Resources localeResources = LocaleManager.getLocalizedResources(mActivity);
                noticePurchaseCallback("-1", localeResources.getString(R.string.text_in_app_purchase_pending), mActivity);
            }
        }
    }

    private String setDeveloperPayload(String purchaseData) {
        JSONObject jsonObject = null;
        try {
            //將developerPayload手動加入到IAPPurchaseData
            jsonObject = new JSONObject(purchaseData);
            // Adds the key, or overwrites it if the purchase JSON already has one.
            jsonObject.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            mLogger.showLog(2, e.toString());
        }
        return String.valueOf(jsonObject);
    }

    private void callVerifyApi(Purchase purchase) {
        mLogger.showLog(2, "callVerifyApi");
        final String inappPurchaseData = purchase.getOriginalJson();
        final String inappDataSignature = purchase.getSignature();
        String purchaseDataWithPayload = setDeveloperPayload(inappPurchaseData);
        mLogger.showLog(2, "inapp_data_signature = " + inappDataSignature);
        mLogger.showLog(2, "inapp_purchase_data = " + purchaseDataWithPayload);

        final HashMap<String, String> params = new HashMap<>();
        // Unix time in seconds.
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("platform", "G");
        params.put("account", mSharedPreferencesUtils.getDecryptAccount());
        params.put("game_id", mIabModel.getGameId());
        params.put("network", "w");
        params.put("product_id", mIabModel.getProductId());
        params.put("sid", mSharedPreferencesUtils.getSid());
        params.put("standalone", mIabModel.getStandAlone());
        params.put("to_account", mSharedPreferencesUtils.getDecryptAccount());
        params.put("extra", mIabModel.getExtra());
        params.put("inapp_purchase_data", purchaseDataWithPayload);
        params.put("inapp_data_signature", inappDataSignature);
        // Added after every other entry, so the map handed to md5VerifyCode2 already holds all the
        // other fields.
        params.put("verify", EncryptionUtils.md5VerifyCode2(params));

        // The loading dialog appears only for a purchase the user started; recovery through
        // checkLast runs without it.
        if (!isCheckLast) {
            loadingDialog = DialogUtil.getLoadingDialog(mActivity, LocaleManager.getLocalizedResources(mActivity).getString(R.string.text_loading));
            checkAndShow(loadingDialog);
        }

        new ApiComponent(mActivity, mLogger).callPaymentVerifyApi(params, new HttpCallBack() {
            @Override
            public void onSuccess(Object response) {
                dismiss();
                noticePurchaseCallback();
                mLogger.showLog(2, "verify success");
                mInfo = createPurchaseInfo();
                logPurchaseEvent(mInfo, params);
            }

            @Override
            public void onFail(String errCode, String errMsg) {
                dismiss();
                // Code "11" is only logged and the caller gets neither success nor failure; every
                // other code reaches the failure callback.
                if (errCode.equals("11")) {
                    mLogger.showLog(0, "verify fail 重複訂單: " + errMsg);
                } else {
                    mLogger.showLog(0, "verify fail: " + errMsg);
                    noticePurchaseCallback("-1", "verify fail: " + errMsg, mActivity);
                }
            }
        });
    }

    /**
     * Reads mSkuDetails, set in the details listener, so verification must come after a successful
     * details query.
     */
    private Info createPurchaseInfo() {
        ProductInfo productInfo = new ProductInfo();
        productInfo.setProductId(mIabModel.getProductId());
        productInfo.setProductTitle(mSkuDetails.getTitle());
        productInfo.setProductContent(mSkuDetails.getDescription());
        productInfo.setPrice(mSkuDetails.getPrice());
        productInfo.setPriceAmountMicros(mSkuDetails.getPriceAmountMicros());
        productInfo.setCurrencyCode(mSkuDetails.getPriceCurrencyCode());
        Info info = new Info("purchase");
        info.setProductInfo(productInfo);
        return info;
    }

    private void logPurchaseEvent(Info mInfo, HashMap<String, String> mParams) {
        long price = mInfo.getProductInfo().getPriceAmount();
        String currencyCode = mInfo.getProductInfo().getCurrencyCode();
        String productId = mParams.get("product_id");
        // The model's extra value is reported as the trade id.
        String tradeId = mParams.get("extra");
        String sid = mParams.get("sid");

        LogEventManager eventManager = new LogEventManager(mActivity);
        eventManager.purchaseEvent(price, currencyCode, productId, tradeId, sid);
    }

    private void consumePurchase(String purchaseToken) {
        // A fresh payload is made for each consume, since it includes the current time.
        developerPayload = createPayload();
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .setDeveloperPayload(developerPayload)
                        .build();

        billingClient.consumeAsync(consumeParams, mConsumeResponseListener);
    }

    private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            // Action after consume
            mLogger.showLog(2, "onConsumeResponse: " + billingResult.getDebugMessage());
            // The saved model is cleared only when consume succeeds; on failure it stays saved, so
            // checkLast can try the purchase again.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                clearIabModel();
                mLogger.showLog(2, "onConsumeResponse success PurchaseToken: " + purchaseToken);
                callVerifyApi(mPurchase);
            }
        }
    };

    /**
     * The payload joins account, account, sid, product id and extra with "|", then appends "_" and
     * the millisecond time: account "a1", sid "s9", product "p", extra "x" and time 1000 give
     * "a1|a1|s9|p|x_1000", then Base64 DEFAULT, which ends in a newline.
     */
    private String createPayload() {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String payload = mSharedPreferencesUtils.getDecryptAccount() + "|" +
                mSharedPreferencesUtils.getDecryptAccount() + "|" +
                mSharedPreferencesUtils.getSid() + "|" +
                mIabModel.getProductId() + "|" + mIabModel.getExtra() + "_" +
                timeStamp;
        String encodedPayload = Base64.encodeToString(payload.getBytes(), Base64.DEFAULT);
        mLogger.showLog(2, "===>>>Payload: " + payload);
        return encodedPayload;
    }

    /**
     * Gson JSON of the current model; getModel reads it back with the same type.
     */
    private void saveIabModel() {
        Gson gson = new Gson();
        String json = gson.toJson(mIabModel, getIabModelType());
        mSharedPreferencesUtils.setPurchaseIabModel(json);
    }

    private IabModel getModel(String modelJson) {
        Gson gson = new Gson();
        IabModel model = gson.fromJson(modelJson, getIabModelType());
        mLogger.showLog(2, "modelList: " + model.getProductId());
        return model;
    }

    private Type getIabModelType() {
        // The anonymous TypeToken subclass captures IabModel as the Gson type.
        return new TypeToken<IabModel>() {
        }.getType();
    }

    private void clearIabModel() {
        mLogger.showLog(2, "clearIabModel");
        // An empty string is what checkLast treats as no pending order.
        mSharedPreferencesUtils.setPurchaseIabModel("");
    }

    private void checkAndShow(Dialog d) {
        // A finishing or missing activity cannot host a dialog, so showing is skipped.
        if (mActivity == null || mActivity.isFinishing())
            return;
        try {
            // runOnUiThread runs show on the main thread, at once if already there or posted
            // otherwise.
            mActivity.runOnUiThread(d::show);
        } catch (Exception e) {
            mLogger.showLog(2, "show dialog crash");
        }
    }

    private void dismiss() {
        // The dialog reference is kept after dismiss, so calling this again only dismisses the
        // same dialog again.
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
        } catch (Exception e) {
            mLogger.showLog(2, "dismiss dialog crash because activity recreate: " + e.toString());
        }
    }
}
