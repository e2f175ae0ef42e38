package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.framents.QualityCheckDialogFragment;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * A quality.check record: the check of one product of a picking, with its test type ("passfail",
 * "measure", "pictures", "lot"), instructions, measure and result.
 */
public class QualityCheck extends ErpRecord implements QualityCheckDialogFragment.QualityCheckData {
    public static final String MODEL = "quality.check";

    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_PICKING = "picking_id";
    public static final String FIELD_LOT = "lot_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_TEST_TYPE = "test_type";
    public static final String FIELD_MEASURE = "measure";
    public static final String FIELD_NORM_UNIT = "norm_unit";
    public static final String FIELD_WARNING_MESSAGE = "warning_message";
    public static final String FIELD_MEASURE_SUCCESS = "measure_success";
    public static final String FIELD_FAILURE_MESSAGE = "failure_message";
    public static final String FIELD_QUALITY_STATE = "quality_state";
    public static final String FIELD_LINES = "check_line_ids";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PRODUCT, FIELD_PICKING, FIELD_LOT,
            FIELD_TITLE, FIELD_NOTE, FIELD_TEST_TYPE, FIELD_MEASURE, FIELD_NORM_UNIT, FIELD_WARNING_MESSAGE,
            FIELD_MEASURE_SUCCESS, FIELD_FAILURE_MESSAGE, FIELD_QUALITY_STATE, FIELD_LINES};

    public QualityCheck(ErpRecord record) {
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

    public static ValueHelper.ErpRecordConverter<QualityCheck> converter() {
        return QualityCheck::new;
    }

    @Override
    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    public ErpIdPair getPicking() {
        return getErpIdPair(FIELD_PICKING);
    }

    @Override
    public String getTitle() {
        return getStringValue(FIELD_TITLE);
    }

    /**
     * @return the instructions as HTML, or null
     */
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

    /**
     * @return the failure instructions as HTML, or null
     */
    @Override
    public String getFailureMessage() {
        return getStringValue(FIELD_FAILURE_MESSAGE);
    }

    /**
     * @return "none", "pass" or "fail"; "" when unknown
     */
    public String getQualityState() {
        return ValueHelper.dataToString(get(FIELD_QUALITY_STATE));
    }
}
