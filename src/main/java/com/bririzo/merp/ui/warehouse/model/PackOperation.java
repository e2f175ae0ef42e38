package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class PackOperation extends ErpRecord {
    public PackOperation(ErpRecord record) {
        super(record);
    }
}
