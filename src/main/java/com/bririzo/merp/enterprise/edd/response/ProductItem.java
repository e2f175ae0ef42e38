package com.bririzo.merp.enterprise.edd.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Licence-server answer to the product lookup by package name: the product (item) id that the
 * licence calls send, and the package it belongs to.
 */
public class ProductItem implements Serializable {
    @SerializedName("id")
    private int mId;
    @SerializedName("package_name")
    private String mPackageName;

    /**
     * The product id, 0 when the server sent none.
     */
    public int getId() {
        return mId;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
