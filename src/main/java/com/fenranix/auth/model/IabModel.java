/*
 * Purchase request the game builds and passes to startPurchase. That method stamps the game id on
 * it, and the payment dialog hands it to BillingManager for an in-app choice.
 */
package com.fenranix.auth.model;

/**
 * One in-app purchase as the game asks for it; saved as JSON until the server has verified it.
 */
public class IabModel {

    private String productId;
    private String standAlone;
    private String extra;
    /**
     * Set by startPurchase from SuperSDKManager.gameID, overwriting any value the game set.
     */
    private String gameId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getStandAlone() {
        return standAlone;
    }

    public void setStandAlone(String standAlone) {
        this.standAlone = standAlone;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    @Override
    public String toString() {
        // Lists all four fields, null ones as "null".
        return "IabModel{productId=" + productId + ", standAlone=" + standAlone + ", extra=" + extra + ", gameId=" + gameId + "}";
    }
}
