package com.fenranix.auth.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of productList: the payment options for one product.
 */
public class ProductListResponse extends CommonResponse {

    @SerializedName("item")
    private List<PaymentItem> item;

    public List<PaymentItem> getProductItemList() {
        return item;
    }
}
