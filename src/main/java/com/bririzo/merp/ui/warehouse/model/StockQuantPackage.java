package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * A stock.quant.package record: a physical package with its location and, where the server
 * tells them, the pickings it is in.
 */
public class StockQuantPackage extends ErpRecord {
    public static final String MODEL = "stock.quant.package";

    public static final String FIELD_LOCATION = "location_id";
    public static final String FIELD_COMPANY = "company_id";
    public static final String FIELD_PICKINGS = "picking_ids";
    public static final String FIELD_PACKAGING = "packaging_id";
    public static final String FIELD_PACKAGE_TYPE = "package_type_id";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_LOCATION, FIELD_COMPANY,
            FIELD_PICKINGS, FIELD_PACKAGING, FIELD_PACKAGE_TYPE};

    public StockQuantPackage(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        FieldsProvider provider = FieldsProvider.getInstance();
        return provider.isContains(MODEL) ? provider.filterFields(MODEL, FIELDS)
                : new String[]{"id", "name", "display_name", FIELD_LOCATION};
    }

    public static ValueHelper.ErpRecordConverter<StockQuantPackage> converter() {
        return StockQuantPackage::new;
    }

    public ErpIdPair getLocation() {
        return getErpIdPair(FIELD_LOCATION);
    }

    public ErpIdPair getCompanyId() {
        return getErpIdPair(FIELD_COMPANY);
    }

    /**
     * @return the pickings the package is in; empty when the record does not tell them
     */
    public List<ErpId> getPickingIds() {
        return getToManyData(FIELD_PICKINGS);
    }
}
