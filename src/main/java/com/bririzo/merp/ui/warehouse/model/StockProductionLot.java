/*
 * Wraps a lot record and chooses which lot model and fields to request from the server. getModel
 * prefers whichever lot model the FieldsProvider already knows, newer name first, and falls back
 * to the server's major version only when it knows neither. getFields filters the full field list
 * for that same model, or uses a short base list when the model is unknown. All date getters share
 * one private parser that returns a Date as is or parses server text, giving null for anything it
 * cannot read.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.ValueHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A lot or serial number (stock.production.lot, renamed stock.lot in version 16) with its
 * quantity and the expiry dates of the product_expiry module.
 */
public class StockProductionLot extends ErpRecord {
    public static final String MODEL = "stock.production.lot";
    public static final String MODEL_16 = "stock.lot";

    public static final String FIELD_PRODUCT = "product_id";
    public static final String FIELD_QTY = "product_qty";
    public static final String FIELD_UOM = "product_uom_id";
    public static final String FIELD_USE_DATE = "use_date";
    public static final String FIELD_REMOVAL_DATE = "removal_date";
    public static final String FIELD_ALERT_DATE = "alert_date";
    public static final String FIELD_LIFE_DATE = "life_date";
    public static final String FIELD_EXPIRATION_DATE = "expiration_date";
    public static final String FIELD_COMPANY = "company_id";

    public static final String[] FIELDS = {"id", "name", "display_name", FIELD_PRODUCT, FIELD_QTY,
            FIELD_UOM, FIELD_USE_DATE, FIELD_REMOVAL_DATE, FIELD_ALERT_DATE, FIELD_LIFE_DATE,
            FIELD_EXPIRATION_DATE, FIELD_COMPANY};

    /**
     * Requested when the provider has no field list for the lot model yet.
     */
    private static final String[] BASE_FIELDS = {"id", "name", "display_name", FIELD_PRODUCT,
            FIELD_QTY};

    public StockProductionLot(ErpRecord record) {
        super(record);
    }

    /**
     * @return the lot model of the connected server
     */
    public static String getModel() {
        FieldsProvider provider = FieldsProvider.getInstance();
        // Checked before MODEL so that a provider knowing both names resolves to the newer model.
        if (provider.isContains(MODEL_16)) {
            return MODEL_16;
        }
        if (provider.isContains(MODEL)) {
            return MODEL;
        }
        // Reached only when the provider knows neither model: major version 15 gives
        // stock.production.lot, 16 gives stock.lot.
        return ErpService.getInstance().getMajorVersion() >= 16 ? MODEL_16 : MODEL;
    }

    /**
     * @return the fields to request, limited to those the server has
     */
    public static String[] getFields() {
        String model = getModel();
        FieldsProvider provider = FieldsProvider.getInstance();
        // Filters against the model from getModel so the field list matches the model name the
        // request will use.
        return provider.isContains(model) ? provider.filterFields(model, FIELDS) : BASE_FIELDS;
    }

    public static ValueHelper.ErpRecordConverter<StockProductionLot> converter() {
        return StockProductionLot::new;
    }

    @Override
    public String getName() {
        return getStringValue("name");
    }

    public ErpIdPair getProduct() {
        return getErpIdPair(FIELD_PRODUCT);
    }

    /**
     * @return the quantity on hand of the lot, 0 when unknown
     */
    public float getQuantity() {
        Object value = get(FIELD_QTY);
        // A non-number, such as false for an empty field, gives 0 instead of a cast failure.
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    public ErpIdPair getUom() {
        return getErpIdPair(FIELD_UOM);
    }

    public ErpIdPair getCompanyId() {
        return getErpIdPair(FIELD_COMPANY);
    }

    /**
     * @return the best before date, or null
     */
    public Date getBestBeforeDate() {
        return date(FIELD_USE_DATE);
    }

    public Date getRemovalDate() {
        return date(FIELD_REMOVAL_DATE);
    }

    public Date getAlertDate() {
        return date(FIELD_ALERT_DATE);
    }

    /**
     * @return the end of life date: life_date up to version 13, expiration_date from 14
     */
    public Date getLifeDate() {
        Date date = date(FIELD_LIFE_DATE);
        // If a record has both fields, life_date wins.
        return date != null ? date : date(FIELD_EXPIRATION_DATE);
    }

    /**
     * Server dates are UTC text, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; false means no date.
     */
    private Date date(String field) {
        Object value = get(field);
        if (value instanceof Date) {
            return (Date) value;
        }
        // Covers null, false and any other non-string value as well as empty text.
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            return null;
        }
        String text = (String) value;
        // Length picks the pattern: ten characters in yyyy-MM-dd form use the date-only pattern,
        // and anything longer uses the date-time one.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Parsing as UTC keeps the returned Date at the server's instant rather than shifting it
        // by the device time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Text past 19 characters, such as fractional seconds, is cut to the length of the
            // date-time pattern before parsing.
            return format.parse(text.length() > 19 ? text.substring(0, 19) : text);
        } catch (ParseException e) {
            // Unparseable text is treated like a missing date rather than thrown.
            return null;
        }
    }
}
