package com.fenranix.auth.model.callback;

/**
 * What a successful SDK call hands on: its type ("Wecan", "Guest", "GuestBinding", "purchase", ...)
 * and, for a login, the session and member account.
 */
public class Info {

    private String callbackType;
    private String session;
    private String memberAccount;
    private String debugWhitelist;
    private ProductInfo productInfo;

    public Info(String callbackType) {
        this.callbackType = callbackType;
    }

    public Info(String callbackType, String session, String memberAccount) {
        this.callbackType = callbackType;
        this.session = session;
        this.memberAccount = memberAccount;
    }

    public String getCallbackType() {
        return callbackType;
    }

    public String getSession() {
        return session;
    }

    public String getDebugWhitelist() {
        return debugWhitelist;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }
}
