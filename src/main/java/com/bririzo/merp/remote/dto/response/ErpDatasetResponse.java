/*
 * Carries one ErpDataset as the result of an ERP response, on top of the base response's fields.
 */
package com.bririzo.merp.remote.dto.response;

import com.bririzo.merp.remote.dto.response.model.ErpDataset;

public class ErpDatasetResponse extends ErpBaseResponse {

    private ErpDataset result;

    public ErpDataset getResult() {
        return result;
    }

    public void setResult(ErpDataset result) {
        this.result = result;
    }
}
