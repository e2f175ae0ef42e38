package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.framents.QualityCheckDialogFragment;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;
import java.util.Map;

/**
 * The values of a quality.check.wizard as its onchange returns them: the check being done
 * ("current_check_id") with its product, test type, instructions and measure. Its id is the id of
 * that check, so the dialog writes results to the check.
 */
public class QualityCheckWizard extends ErpRecord implements QualityCheckDialogFragment.QualityCheckData {
    public static final String MODEL = "quality.check.wizard";

    public static final String FIELD_CURRENT_CHECK = "current_check_id";
    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_TEST_TYPE = "test_type";
    public static final String FIELD_MEASURE = "measure";
    public static final String FIELD_NORM_UNIT = "norm_unit";
    public static final String FIELD_WARNING_MESSAGE = "warning_message";
    public static final String FIELD_MEASURE_SUCCESS = "measure_success";
    public static final String FIELD_FAILURE_MESSAGE = "failure_message";
    public static final String FIELD_LINES = "check_line_ids";

    /**
     * @param values the wizard's values from an onchange result
     */
    public QualityCheckWizard(Map<String, Object> values) {
        super(values);
    }

    public QualityCheckWizard(ErpRecord record) {
        super(record);
    }

    public static String getModel() {
        return MODEL;
    }

    /**
     * @return the id of the current check (a [id, name] value or a bare id), or null
     */
    @Override
    public ErpId getId() {
        ErpIdPair check = ValueHelper.dataToErpIdPair(get(FIELD_CURRENT_CHECK));
        return check != null ? check.getKey() : null;
    }

    public ErpIdPair getCurrentCheck() {
        return ValueHelper.dataToErpIdPair(get(FIELD_CURRENT_CHECK));
    }

    @Override
    public ErpIdPair getProduct() {
        return ValueHelper.dataToErpIdPair(get(FIELD_PRODUCT));
    }

    @Override
    public String getTitle() {
        return getStringValue(FIELD_TITLE);
    }

    @Override
    public String getNote() {
        return getStringValue(FIELD_NOTE);
    }

    /**
     * @return the technical name of the test type, "" when unknown
     */
    @Override
    public String getTestTypeValue() {
        return ValueHelper.dataToString(get(FIELD_TEST_TYPE));
    }

    @Override
    public float getMeasure() {
        return getFloatValue(FIELD_MEASURE);
    }

    @Override
    public List<ErpId> getLinesIds() {
        return getToManyData(FIELD_LINES);
    }

    @Override
    public String getNormUnit() {
        return getStringValue(FIELD_NORM_UNIT);
    }

    @Override
    public String getWarningMessage() {
        return getStringValue(FIELD_WARNING_MESSAGE);
    }

    /**
     * @return "none", "pass" or "fail"; "" when unknown
     */
    @Override
    public String getMeasureSuccess() {
        return ValueHelper.dataToString(get(FIELD_MEASURE_SUCCESS));
    }

    @Override
    public String getFailureMessage() {
        return getStringValue(FIELD_FAILURE_MESSAGE);
    }
}
