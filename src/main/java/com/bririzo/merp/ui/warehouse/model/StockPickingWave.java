package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class StockPickingWave extends ErpRecord {
    public StockPickingWave(ErpRecord record) {
        super(record);
    }
}
