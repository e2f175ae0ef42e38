/*
 * Represents a procurement.group record, with the fields to fetch and a reader for its list of
 * procurement ids. The constructors take no arguments, an id-name pair, a raw value map or another
 * record, and all but the first delegate to ErpRecord. converter() supplies the factory that turns
 * fetched records into this type.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ProcurementGroup extends ErpRecord {
    public static final String MODEL = "procurement.group";
    public static final String FIELD_PROCUREMENTS = "procurement_ids";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PROCUREMENTS};

    public ProcurementGroup() {
    }

    public ProcurementGroup(ErpIdPair group) {
        super(group);
    }

    public ProcurementGroup(Map<String, Object> values) {
        super(values);
    }

    public ProcurementGroup(ErpRecord erpRecord) {
        super(erpRecord);
    }

    // Reads procurement_ids as a to-many list of ids through ErpRecord's helper.
    public List<ErpId> getPocurements() {
        return getToManyData(FIELD_PROCUREMENTS);
    }

    public static ValueHelper.ErpRecordConverter<ProcurementGroup> converter() {
        return new ValueHelper.ErpRecordConverter<ProcurementGroup>() {
            @Override
            public ProcurementGroup convert(ErpRecord erpRecord) {
                return new ProcurementGroup(erpRecord);
            }
        };
    }
}
