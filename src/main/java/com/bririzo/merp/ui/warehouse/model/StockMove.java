package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class StockMove extends ErpRecord {
    public StockMove(ErpRecord record) {
        super(record);
    }
}
