/*
 * Store details of a purchased product, filled through setters; only the price amount and currency
 * code are read back.
 */
package com.fenranix.auth.model.callback;

/**
 * The purchased product as the store describes it; the price amount is in micros.
 */
public class ProductInfo {

    private String productId;
    private String productTitle;
    private String productContent;
    /**
     * Display price text, kept apart from the numeric amount.
     */
    private String price;
    /**
     * Price in millionths of the currency unit, e.g. 1990000 for 1.99.
     */
    private long priceAmountMicros;
    private String currencyCode;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public void setProductContent(String productContent) {
        this.productContent = productContent;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    /**
     * Returns micros, not units; LogEventManager.purchaseEvent divides by a million when given
     * this value.
     */
    public long getPriceAmount() {
        return priceAmountMicros;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
