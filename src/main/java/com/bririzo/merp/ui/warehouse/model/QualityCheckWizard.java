package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.Map;

/**
 * The values of a quality.check.wizard as its onchange returns them: the check being done
 * ("current_check_id") with its product, test type, instructions and measure, read as a
 * {@link QualityCheck}. Its id is the id of that check, so the dialog writes results to the check.
 */
public class QualityCheckWizard extends QualityCheck {
    public static final String MODEL = "quality.check.wizard";

    public static final String FIELD_CURRENT_CHECK = "current_check_id";

    /**
     * @param values the wizard's values from an onchange result
     */
    public QualityCheckWizard(Map<String, Object> values) {
        super(new ErpRecord(values));
    }

    /**
     * @return the id of the current check (a [id, name] value or a bare id), or null
     */
    @Override
    public ErpId getId() {
        ErpIdPair check = ValueHelper.dataToErpIdPair(get(FIELD_CURRENT_CHECK));
        return check != null ? check.getKey() : null;
    }

    @Override
    public ErpIdPair getProduct() {
        return ValueHelper.dataToErpIdPair(get(FIELD_PRODUCT));
    }
}
