/*
 * Plain bean for one purchase, filled through setters and read through getters; nothing here
 * checks or relates the fields. toString prints all six fields, quoting the five strings and
 * leaving the price bare.
 */
package com.valvobex.psdk.bean;

/**
 * One purchase: the game's order id, the product and its price in fen.
 */
public class Payment {

    private String orderId;
    private String productId;
    private String productName;
    /**
     * Whole fen in an int: 600 is 6.00 yuan, and no fraction of a fen can be held.
     */
    private int productPrice;
    /**
     * channelInfo and ext are carried as given; this class neither checks nor parses them.
     */
    private String channelInfo;
    private String ext;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public String getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        // A null string field prints as 'null' inside its quotes, so ext='null' looks the same
        // whether ext is null or the text "null".
        return "Payment{orderId='" + orderId + "', productId='" + productId + "', productName='" + productName
                + "', productPrice=" + productPrice + ", channelInfo='" + channelInfo + "', ext='" + ext + "'}";
    }
}
