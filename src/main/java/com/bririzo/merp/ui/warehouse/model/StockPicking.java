package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class StockPicking extends ErpRecord {
    public StockPicking(ErpRecord record) {
        super(record);
    }
}
