/* Stand-in for Google Play Billing v2 (com.android.billingclient.api.Purchase): a purchase made
   in the stand-in store. The signature is only the Base64 SHA-256 of the JSON, since the
   stand-in has no signing key. */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    /**
     * This holds only the list. The real result also carries a response code.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        public PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final String accountId;

    Purchase(String orderId, String packageName, String sku, long purchaseTime,
            int purchaseState, String purchaseToken, String accountId) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.accountId = accountId;
    }

    /** The same purchase in another state. */
    Purchase withState(int newState) {
        return new Purchase(orderId, packageName, sku, purchaseTime, newState,
                purchaseToken, accountId);
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("purchaseToken", purchaseToken);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build purchase JSON", e);
        }
    }

    public String getSignature() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
