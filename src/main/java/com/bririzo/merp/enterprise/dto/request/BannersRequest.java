/*
 * Gson-serialized request body carrying only a package name, which defaults to the fixed app
 * package and can be replaced through its setter.
 */
package com.bririzo.merp.enterprise.dto.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannersRequest implements Serializable{

    @SerializedName("package")
    private String mPackage = "com.bririzo.merp.warehouse.lifetime";

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String aPackage) {
        mPackage = aPackage;
    }

    
}
