/* Stand-in for Google Play Billing v2 (com.android.billingclient.api.BillingClient): contacts no
   store. One static in-process store knows only the products a test added; a flow is paid only
   for skus a test marked paid or pending, otherwise the user is taken to have canceled.
   Answers are posted to the main looper. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    // The store, shared by every client in the process. Guarded by STORE.
    private static final Object STORE = new Object();
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Integer> paidStates = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> consumedPayloads = new ArrayList<>();
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * This does nothing here. The real v2 builder's build() throws unless this was called, and
         * also throws when no listener is set; the stub's build checks neither.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Here ready turns true at once, before the setup callback runs, and
        // onBillingServiceDisconnected is never called. The real client is ready only after the
        // Play service has connected.
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(ok());
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
            final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (STORE) {
            for (String sku : params.getSkusList()) {
                SkuDetails details = products.get(sku);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(ok(), found);
            }
        });
    }

    /**
     * No purchase screen opens. The outcome comes from the marks set by markPaid, and the call
     * returns OK even when the posted update reports a cancel.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        Purchase purchase = null;
        synchronized (STORE) {
            Integer state = paidStates.get(sku);
            if (state != null) {
                orderCount++;
                String orderId = String.format(Locale.US, "GPA.0000-%04d", orderCount);
                purchase = new Purchase(orderId, context.getPackageName(), sku,
                        System.currentTimeMillis(), state, UUID.randomUUID().toString(),
                        params.getAccountId());
                owned.add(purchase);
            }
        }
        final BillingResult result;
        final List<Purchase> purchases;
        if (purchase != null) {
            result = ok();
            purchases = Collections.singletonList(purchase);
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
            purchases = null;
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result, purchases);
                }
            });
        }
        return ok();
    }

    /**
     * skuType is ignored: every owned purchase is returned, whatever the type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (STORE) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        boolean consumed = false;
        synchronized (STORE) {
            for (int i = 0; i < owned.size(); i++) {
                Purchase purchase = owned.get(i);
                if (purchase.getPurchaseToken().equals(token)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    owned.remove(i);
                    consumedPayloads.add(params.getDeveloperPayload());
                    consumed = true;
                    break;
                }
            }
        }
        final BillingResult result = consumed
                ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, token);
            }
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    // ---- Test hooks on the static store ----

    /** Adds a product the store knows; the price text is e.g. "TWD 30.00". */
    public static void addProduct(String sku, String title, String description,
            long priceAmountMicros, String currencyCode) {
        String amount = BigDecimal.valueOf(priceAmountMicros, 6)
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString();
        String price = currencyCode + " " + amount;
        synchronized (STORE) {
            products.put(sku, new SkuDetails(sku, title, description, price,
                    priceAmountMicros, currencyCode));
        }
    }

    /**
     * Makes flows for sku end paid with purchaseState (Purchase.PurchaseState.PURCHASED or
     * PENDING), and moves already owned purchases of sku to that state.
     */
    public static void markPaid(String sku, int purchaseState) {
        synchronized (STORE) {
            paidStates.put(sku, purchaseState);
            for (int i = 0; i < owned.size(); i++) {
                Purchase purchase = owned.get(i);
                if (purchase.getSku().equals(sku)) {
                    owned.set(i, purchase.withState(purchaseState));
                }
            }
        }
    }

    /** The developer payloads of successful consumes, in order. */
    public static List<String> consumedPayloads() {
        synchronized (STORE) {
            return new ArrayList<>(consumedPayloads);
        }
    }

    /** Empties the store: products, paid marks, owned purchases, consumes, order numbers. */
    public static void resetStore() {
        synchronized (STORE) {
            products.clear();
            paidStates.clear();
            owned.clear();
            consumedPayloads.clear();
            orderCount = 0;
        }
    }
}
