package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

/**
 * A sale.order record, read for the delivery address of its pickings.
 */
public class SaleOrder extends ErpRecord {
    public static final String MODEL = "sale.order";

    public static final String FIELD_PARTNER = "partner_id";
    public static final String FIELD_PARTNER_SHIPPING = "partner_shipping_id";
    public static final String FIELD_STATE = "state";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PARTNER, FIELD_PARTNER_SHIPPING,
            FIELD_STATE};

    public SaleOrder(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        return FieldsProvider.getInstance().filterFields(MODEL, FIELDS);
    }

    public static ValueHelper.ErpRecordConverter<SaleOrder> converter() {
        return SaleOrder::new;
    }

    public ErpIdPair getPartner() {
        return getErpIdPair(FIELD_PARTNER);
    }

    /**
     * @return the delivery address, or null
     */
    public ErpIdPair getPartnerShippingId() {
        return getErpIdPair(FIELD_PARTNER_SHIPPING);
    }
}
