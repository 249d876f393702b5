package com.fenranix.auth.api.response;

import com.fenranix.auth.model.IabModel;
import com.google.gson.annotations.SerializedName;

/**
 * One payment option: a web-payment link, or, with no link, the in-app purchase of the IabModel.
 */
public class PaymentItem {

    @SerializedName("name")
    private String name;

    @SerializedName("link")
    private String link;

    private transient IabModel iabModel;

    public String getPaymentName() {
        return name;
    }

    public String getPaymentLink() {
        return link;
    }

    public IabModel getIabModel() {
        return iabModel;
    }

    public void setIabModel(IabModel iabModel) {
        this.iabModel = iabModel;
    }
}
