package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class StockPackageLevel extends ErpRecord {
    public StockPackageLevel(ErpRecord record) {
        super(record);
    }
}
