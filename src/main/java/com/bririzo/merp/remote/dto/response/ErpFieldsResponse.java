/*
 * Carries the result of an ERP response as a map from string keys to ErpField descriptions; it
 * stays null until set.
 */
package com.bririzo.merp.remote.dto.response;

import com.bririzo.merp.remote.dto.response.model.ErpField;

import java.util.HashMap;

public class ErpFieldsResponse extends ErpBaseResponse {

    private HashMap<String, ErpField> result;

    public HashMap<String, ErpField> getResult() {
        return result;
    }

    public void setResult(HashMap<String, ErpField> result) {
        this.result = result;
    }
}
