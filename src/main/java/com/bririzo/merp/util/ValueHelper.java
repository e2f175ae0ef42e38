/*
 * Converts the loosely typed values the server sends (false for "no value", [id, name] lists,
 * numbers as text) into Java types, formats numbers and dates for display, and evaluates the
 * Python literals found in domains and contexts. Most numeric conversions go through toNumber, and
 * most reference helpers unwrap pairs, records, maps and lists the same way. Text domains and
 * contexts reach the nested PyEval parser through getDomain; processDomains and
 * domainFieldsFromActionContext build on that, and getDefaultFilters builds on processDomains. The
 * two static server formats are shared, so every use locks on the format itself. Time zone, user
 * id, user context and companies are read from the running ErpService session when one exists.
 */
package com.bririzo.merp.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static helpers for the values the server sends and takes: emptiness tests, conversions, date and
 * number formatting, and the evaluation of the Python literals (domains, contexts) found in
 * actions and views.
 */
public final class ValueHelper {

    /**
     * The server's date format, UTC.
     */
    public static final SimpleDateFormat ERP_SHORT_DATE_FORMAT = utcFormat("yyyy-MM-dd");

    /**
     * The server's date-time format, UTC.
     */
    public static final SimpleDateFormat ERP_FULL_DATE_FORMAT = utcFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Context keys with this prefix name a field or filter to apply when a search opens; callers
     * strip it by its length, so "search_default_state" yields "state".
     */
    private static final String SEARCH_DEFAULT_PREFIX = "search_default_";

    private ValueHelper() {
    }

    /**
     * Locale.US keeps ASCII digits whatever the device language, and UTC matches the zone of
     * server values. SimpleDateFormat is not thread-safe, so the shared instances built here are
     * always used inside a block synchronized on the instance.
     */
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Turns ErpRecords into typed records.
     */
    public interface ErpRecordConverter<T> {
        T convert(ErpRecord record);
    }

    // ------------------------------------------------------------------ emptiness

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    /**
     * Whether an id counts as empty is decided by ErpId.isEmptyId.
     */
    public static boolean isEmpty(ErpId value) {
        return value == null || value.isEmptyId();
    }

    /**
     * A pair with an empty key is empty even when it carries a name.
     */
    public static boolean isEmpty(ErpIdPair value) {
        return value == null || isEmpty(value.getKey());
    }

    public static boolean notNull(Object value) {
        return value != null;
    }

    /**
     * True when the server value means "no value" for a field of the type: null, false (except
     * for boolean fields), an empty text, an empty list or an empty id.
     */
    public static boolean isEmptyField(Object value, ErpFieldType type) {
        // Null means no value for every type, so it is tested before the boolean case.
        if (value == null) {
            return true;
        }
        // For boolean fields false is a real value, so any non-null value, even an empty text,
        // counts as set.
        if (type == ErpFieldType.BOOLEAN) {
            return false;
        }
        // The server sends false for unset fields of other types.
        if (Boolean.FALSE.equals(value)) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof ErpId) {
            return ((ErpId) value).isEmptyId();
        }
        if (value instanceof ErpIdPair) {
            return isEmpty((ErpIdPair) value);
        }
        // Numbers, including 0, and any other object count as set: 0 in an integer field gives
        // false.
        return false;
    }

    // ------------------------------------------------------------------ comparison

    /**
     * Compares two records or references by id: each side may be an ErpRecord, an ErpIdPair, an
     * ErpId, an [id, name] list or a raw id. Two values without id are compared as they are.
     */
    public static boolean eq(Object first, Object second) {
        // Both sides are first reduced to a raw id. For eq([7, "Stock"], 7L) the list gives 7 and
        // the Long gives 7, and the number branch returns true.
        Object a = idOf(first);
        Object b = idOf(second);
        // When either side has no id, they match only if neither has one and the original values
        // are equal. eq(null, null) is true, eq(false, false) is true, but eq(false, null) is
        // false because false does not equal null.
        if (a == null || b == null) {
            return a == null && b == null && (first == null ? second == null : first.equals(second));
        }
        // Numbers are compared by their long values, so Integer 5 and Long 5 match.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        // Mixed kinds are compared as text, so the number 5 and the text "5" match.
        return a.toString().equals(b.toString());
    }

    @Nullable
    private static Object idOf(Object value) {
        // False is how the server writes an empty reference, so it has no id like null.
        if (value == null || Boolean.FALSE.equals(value)) {
            return null;
        }
        if (value instanceof ErpId) {
            return ((ErpId) value).getData();
        }
        if (value instanceof ErpIdPair) {
            ErpId key = ((ErpIdPair) value).getKey();
            return key != null ? key.getData() : null;
        }
        if (value instanceof ErpRecord) {
            ErpId id = ((ErpRecord) value).getId();
            return id != null ? id.getData() : null;
        }
        // A list stands for its first element, reduced again, so [7, "Name"] gives 7 and an empty
        // list gives no id.
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : idOf(list.get(0));
        }
        // Numbers, texts and anything else are their own id.
        return value;
    }

    // ------------------------------------------------------------------ conversion

    /**
     * Converts each record with the converter; a null list gives an empty list.
     */
    public static <T> List<T> convertRecords(List<? extends ErpRecord> records, ErpRecordConverter<T> converter) {
        // The result is always a new list, never null, even for a null input.
        List<T> result = new ArrayList<>();
        if (records != null) {
            for (ErpRecord record : records) {
                // Records are converted in order; a null record inside the list is passed to the
                // converter as it is.
                result.add(converter.convert(record));
            }
        }
        return result;
    }

    @Nullable
    private static Number toNumber(Object data) {
        // Null and false mean "no number"; false is tested here so that the later Boolean branch
        // sees only true.
        if (data == null || data instanceof Boolean && !((Boolean) data)) {
            return null;
        }
        if (data instanceof Number) {
            return (Number) data;
        }
        // True counts as 1, as in Python.
        if (data instanceof Boolean) {
            return 1;
        }
        if (data instanceof ErpId) {
            ErpId id = (ErpId) data;
            // A numeric id gives its long value; any other id has its raw data converted again, so
            // a text id "12" gives 12L.
            return id.isNumber() ? id.longValue() : toNumber(id.getData());
        }
        if (data instanceof ErpIdPair) {
            return toNumber(((ErpIdPair) data).getKey());
        }
        // A non-empty list gives its first element, so [7, "Name"] gives 7; an empty list falls
        // through to null.
        if (data instanceof List && !((List<?>) data).isEmpty()) {
            return toNumber(((List<?>) data).get(0));
        }
        if (data instanceof CharSequence) {
            String text = data.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                // Whole numbers parse as Long so large ids keep every digit; others parse as
                // Double with a comma read as the decimal point, so "2,5" gives 2.5. Text such as
                // "1,234.5" becomes "1.234.5", fails, and gives null, as does an integer too long
                // for a long.
                if (text.matches("[+-]?\\d+")) {
                    return Long.parseLong(text);
                }
                return Double.parseDouble(text.replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Maps, dates and other objects are no number.
        return null;
    }

    /**
     * @return the value as Integer; 0 for false, null when it is no number.
     */
    public static Integer dataToInt(Object data) {
        // False gives 0 here, while toNumber would give null; true gives 1 through toNumber.
        if (Boolean.FALSE.equals(data)) {
            return 0;
        }
        Number number = toNumber(data);
        // intValue truncates: "2.9" gives 2.
        return number != null ? number.intValue() : null;
    }

    /**
     * @return the value as Long (ids and [id, name] lists give the id), null when it is no number.
     */
    public static Long dataToLong(Object data) {
        // Unlike dataToInt, false gives null here; 2.9 gives 2 and [7, "Name"] gives 7.
        Number number = toNumber(data);
        return number != null ? number.longValue() : null;
    }

    /**
     * Same as {@link #dataToLong(Object)}.
     */
    public static Long dataToLongObject(Object data) {
        return dataToLong(data);
    }

    /**
     * @return the value as Float; 0 when it is empty or no number.
     */
    public static Float dataToFloat(Object data) {
        // Empty or unreadable values give 0 rather than null, unlike the Integer and Long
        // variants.
        Number number = toNumber(data);
        return number != null ? number.floatValue() : 0f;
    }

    public static boolean dataToBoolean(Object data) {
        // Booleans are returned as they are, numbers are true when not zero.
        if (data instanceof Boolean) {
            return (Boolean) data;
        }
        if (data instanceof Number) {
            return ((Number) data).doubleValue() != 0;
        }
        if (data instanceof CharSequence) {
            String text = data.toString().trim();
            // Text is false only when blank, "0" or "false" in any case; "no" or "0.0" are true.
            return !text.isEmpty() && !"false".equalsIgnoreCase(text) && !"0".equals(text);
        }
        // Any other non-null object is true, including an empty list or map.
        return data != null;
    }

    /**
     * Text of a server value: "" for null and false, the name of a reference, numbers without a
     * useless ".0".
     */
    public static String dataToString(Object data) {
        return dataToString(data, "");
    }

    public static String dataToString(Object data, String defaultValue) {
        // Null and false are the server's empty value, so both give the default.
        if (data == null || Boolean.FALSE.equals(data)) {
            return defaultValue;
        }
        // Floating values go through floatToString, so 2.0 shows as "2"; whole numbers fall
        // through to toString.
        if (data instanceof Float || data instanceof Double || data instanceof BigDecimal) {
            return floatToString(((Number) data).doubleValue());
        }
        if (data instanceof ErpIdPair) {
            // A pair gives its name; a pair with an id but no name gives the default.
            String value = ((ErpIdPair) data).getValue();
            return value != null ? value : defaultValue;
        }
        if (data instanceof ErpId) {
            // An id shows its raw data, converted again, so a numeric id shows its digits.
            Object raw = ((ErpId) data).getData();
            return raw != null ? dataToString(raw, defaultValue) : defaultValue;
        }
        if (data instanceof Date) {
            // A Date is written as the server's UTC date-time text under the shared format's lock.
            synchronized (ERP_FULL_DATE_FORMAT) {
                return ERP_FULL_DATE_FORMAT.format((Date) data);
            }
        }
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            // A two-item list whose second item is text is read as [id, name] and gives the name;
            // other lists use List.toString.
            if (list.size() == 2 && list.get(1) instanceof CharSequence) {
                return list.get(1).toString();
            }
        }
        return data.toString();
    }

    /**
     * Parses a server date ("yyyy-MM-dd") or date-time ("yyyy-MM-dd HH:mm:ss", UTC).
     *
     * @return the date, or null when the value is no date.
     */
    @Nullable
    public static Date dataToDate(Object data) {
        // Date values pass through, Calendar values give their instant, and anything else but text
        // is no date.
        if (data instanceof Date) {
            return (Date) data;
        }
        if (data instanceof Calendar) {
            return ((Calendar) data).getTime();
        }
        if (!(data instanceof CharSequence)) {
            return null;
        }
        String text = data.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Text longer than ten characters is taken as a date-time and cut to its first 19
            // characters, so fractional seconds after "HH:mm:ss" are dropped before parsing.
            if (text.length() > 10) {
                synchronized (ERP_FULL_DATE_FORMAT) {
                    return ERP_FULL_DATE_FORMAT.parse(text.length() > 19 ? text.substring(0, 19) : text);
                }
            }
            // Ten characters or fewer are a plain date, parsed as midnight UTC of that day.
            synchronized (ERP_SHORT_DATE_FORMAT) {
                return ERP_SHORT_DATE_FORMAT.parse(text);
            }
        } catch (ParseException e) {
            // Text that does not match either format gives null rather than an exception.
            return null;
        }
    }

    /**
     * @return a pair from an [id, name] list, a pair, a record (id with display_name or name),
     * a map of such a record or a bare id; null for false and null.
     */
    @Nullable
    public static ErpIdPair dataToErpIdPair(Object data) {
        // Null and false are no reference.
        if (data == null || Boolean.FALSE.equals(data)) {
            return null;
        }
        if (data instanceof ErpIdPair) {
            return (ErpIdPair) data;
        }
        // A record's name is its display_name, or its name when display_name is empty.
        if (data instanceof ErpRecord) {
            ErpRecord record = (ErpRecord) data;
            String name = record.getStringValue(ErpRecord.FIELD_DISPLAY_NAME);
            if (isEmpty(name)) {
                name = record.getStringValue(ErpRecord.FIELD_NAME);
            }
            return new ErpIdPair(record.getId(), name);
        }
        // A map is treated as the fields of a record; its keys are taken to be texts.
        if (data instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) data;
            return dataToErpIdPair(new ErpRecord(map));
        }
        // A list is [id, name]: the first item becomes the id, the second, when present, the name
        // through toString; a one-item list gives a pair without name.
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            if (list.isEmpty()) {
                return null;
            }
            Object name = list.size() > 1 ? list.get(1) : null;
            return new ErpIdPair(ErpId.erpIdWithData(list.get(0)), name != null ? name.toString() : null);
        }
        // Arrays are read the same way as lists, for tuples such as those built by PyEval.
        if (data instanceof Object[]) {
            Object[] array = (Object[]) data;
            if (array.length == 0) {
                return null;
            }
            Object name = array.length > 1 ? array[1] : null;
            return new ErpIdPair(ErpId.erpIdWithData(array[0]), name != null ? name.toString() : null);
        }
        // A bare ErpId or any other value becomes a pair without name.
        if (data instanceof ErpId) {
            return new ErpIdPair((ErpId) data, (String) null);
        }
        return new ErpIdPair(ErpId.erpIdWithData(data), (String) null);
    }

    /**
     * Display text of a many2one value ([id, name], pair, record); null for a plain id.
     */
    @Nullable
    public static String getToOneValue(Object data) {
        // A pair gives its stored name, which may be null.
        if (data instanceof ErpIdPair) {
            return ((ErpIdPair) data).getValue();
        }
        if (data instanceof ErpRecord) {
            ErpRecord record = (ErpRecord) data;
            String name = record.getStringValue(ErpRecord.FIELD_DISPLAY_NAME);
            return isEmpty(name) ? record.getStringValue(ErpRecord.FIELD_NAME) : name;
        }
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            Object name = map.get(ErpRecord.FIELD_DISPLAY_NAME);
            // A null or false display_name falls back to the name entry.
            if (name == null || Boolean.FALSE.equals(name)) {
                name = map.get(ErpRecord.FIELD_NAME);
            }
            return name != null && !Boolean.FALSE.equals(name) ? name.toString() : null;
        }
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            // The second item of a list or array is the name, unless it is null or false.
            if (list.size() > 1 && list.get(1) != null && !Boolean.FALSE.equals(list.get(1))) {
                return list.get(1).toString();
            }
        }
        if (data instanceof Object[]) {
            Object[] array = (Object[]) data;
            if (array.length > 1 && array[1] != null && !Boolean.FALSE.equals(array[1])) {
                return array[1].toString();
            }
        }
        // Plain ids and all other values have no display text.
        return null;
    }

    /**
     * Id of a many2one value ([id, name], pair, record, id); null when there is none.
     */
    @Nullable
    public static ErpId getToOneKey(Object data) {
        // Null and false have no key.
        if (data == null || Boolean.FALSE.equals(data)) {
            return null;
        }
        if (data instanceof ErpId) {
            return (ErpId) data;
        }
        if (data instanceof ErpIdPair) {
            return ((ErpIdPair) data).getKey();
        }
        if (data instanceof ErpRecord) {
            return ((ErpRecord) data).getId();
        }
        // A map gives its id entry, unless that entry is missing or false.
        if (data instanceof Map) {
            Object id = ((Map<?, ?>) data).get(ErpRecord.FIELD_ID);
            return id != null && !Boolean.FALSE.equals(id) ? ErpId.erpIdWithData(id) : null;
        }
        // Lists and arrays give the key of their first item, so [7, "Name"] gives the id 7.
        if (data instanceof List) {
            List<?> list = (List<?>) data;
            return list.isEmpty() ? null : getToOneKey(list.get(0));
        }
        if (data instanceof Object[]) {
            Object[] array = (Object[]) data;
            return array.length == 0 ? null : getToOneKey(array[0]);
        }
        // Bare numbers and texts are ids themselves; other objects, true among them, give null.
        if (data instanceof Number || data instanceof CharSequence) {
            return ErpId.erpIdWithData(data);
        }
        return null;
    }

    // ------------------------------------------------------------------ numbers

    /**
     * A number without trailing zeros and without exponent: 2, 2.5, 0.125.
     */
    public static String floatToString(float value) {
        // Float.toString is used instead of widening to double, so 0.1f prints "0.1" and not the
        // 0.10000000149011612 its double value holds.
        return floatToString(Float.toString(value));
    }

    public static String floatToString(double value) {
        return floatToString(Double.toString(value));
    }

    /**
     * The shortest decimal text is turned into a BigDecimal and stripped of trailing zeros;
     * toPlainString avoids exponents, so "1.0E10" becomes "10000000000" and "2.50" becomes "2.5".
     */
    private static String floatToString(String decimal) {
        try {
            BigDecimal number = new BigDecimal(decimal).stripTrailingZeros();
            // Any zero, including "-0.0", is returned as "0".
            if (number.signum() == 0) {
                return "0";
            }
            return number.toPlainString();
        } catch (NumberFormatException e) {
            // NaN and infinities are not valid BigDecimal text, so their own text ("NaN",
            // "Infinity") is returned.
            return decimal;
        }
    }

    /**
     * Rounds away the binary noise of float arithmetic (0.30000001 becomes 0.3).
     */
    public static float scale(float value) {
        // NaN and infinities cannot become a BigDecimal, so they are returned unchanged.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Going through the shortest decimal text and rounding half up to four decimals: 1.23456f
        // gives 1.2346.
        return new BigDecimal(Float.toString(value)).setScale(4, RoundingMode.HALF_UP).floatValue();
    }

    public static String floatDataToString(Object data) {
        Number number = toNumber(data);
        // Values that are no number give "" rather than "0".
        return number != null ? floatToString(number.doubleValue()) : "";
    }

    public static String intDataToString(Object data) {
        Number number = toNumber(data);
        // Fractions are truncated: 2.9 gives "2".
        return number != null ? Long.toString(number.longValue()) : "";
    }

    /**
     * Hours as a float (1.5) to "HH:MM" (01:30).
     */
    public static String floatTimeValue(float value) {
        // The sign is handled apart, so -1.5 gives "-01:30" instead of flooring toward -2.
        boolean negative = value < 0;
        float abs = Math.abs(value);
        int hours = (int) Math.floor(abs);
        // For 1.5: hours 1, minutes round(0.5 * 60) = 30, so "01:30".
        int minutes = Math.round((abs - hours) * 60);
        // Rounding can reach a full hour: 1.9999 gives round(59.994) = 60 minutes, carried over as
        // "02:00".
        if (minutes == 60) {
            hours++;
            minutes = 0;
        }
        return String.format(Locale.US, "%s%02d:%02d", negative ? "-" : "", hours, minutes);
    }

    /**
     * Reads a typed "hours.minutes" number (1.30 = one hour thirty) as hours (1.5).
     */
    public static Float timeToFloatValue(Float value) {
        if (value == null) {
            return null;
        }
        // The sign is taken off first so that floor works on the magnitude.
        boolean negative = value < 0;
        float abs = Math.abs(value);
        int hours = (int) Math.floor(abs);
        // Rounding absorbs float error: for 1.30f the fraction is about 0.2999999, times 100
        // rounds to 30, and the result is 1 + 30 / 60 = 1.5. Minutes above 59 are not limited:
        // 1.75 gives 1 + 75 / 60 = 2.25.
        int minutes = Math.round((abs - hours) * 100);
        float result = hours + minutes / 60f;
        return negative ? -result : result;
    }

    /**
     * Reads "HH:MM" as hours (1:30 = 1.5); text that is no time gives 0.
     */
    public static Float stringTimeToFloatValue(String value) {
        // Null or empty text gives 0, not null.
        if (isEmpty(value)) {
            return 0f;
        }
        String text = value.trim();
        // The minus sign is removed first, so "-1:30" gives -1.5 and not -1 + 0.5.
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        String[] parts = text.split(":");
        try {
            // "1:30" gives 1 + 30 / 60 = 1.5, ":45" gives 0.75, "2" gives 2; any part after a
            // second colon is ignored, and non-digits give 0.
            float hours = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0].trim());
            float minutes = parts.length > 1 && !parts[1].trim().isEmpty() ? Integer.parseInt(parts[1].trim()) : 0;
            float result = hours + minutes / 60f;
            return negative ? -result : result;
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Formats a float with the digits of its field ([precision, scale]; 2 decimals without) in
     * the user's locale. Empty values are returned as they are.
     */
    public static Object applyDecimalTranslation(Context context, Object value, Object digits) {
        // Booleans are left alone because toNumber would turn true into 1; anything that is no
        // number is returned unchanged, so the result is either formatted text or the original
        // value.
        Number number = value instanceof Boolean ? null : toNumber(value);
        if (number == null) {
            return value;
        }
        int decimals = 2;
        // The field's digits are [precision, scale]: [16, 3] gives three decimals; missing or
        // short digits keep two.
        if (digits instanceof List && ((List<?>) digits).size() > 1) {
            Number scale = toNumber(((List<?>) digits).get(1));
            if (scale != null) {
                decimals = scale.intValue();
            }
        } else if (digits instanceof Object[] && ((Object[]) digits).length > 1) {
            Number scale = toNumber(((Object[]) digits)[1]);
            if (scale != null) {
                decimals = scale.intValue();
            }
        }
        // Minimum and maximum fraction digits are both set, so 1234.5 with two decimals shows as
        // "1,234.50" in English and "1.234,50" in German, rounded by NumberFormat's default
        // rounding mode.
        NumberFormat format = NumberFormat.getNumberInstance(userLocale(context));
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(number.doubleValue());
    }

    // ------------------------------------------------------------------ dates

    private static Locale userLocale(Context context) {
        // The first locale of the context's configuration; without a context the JVM default.
        if (context != null) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return Locale.getDefault();
    }

    private static TimeZone userTimeZone() {
        // The session's time zone when a service instance exists and its session has one,
        // otherwise the device zone.
        ErpService service = ErpService.peekInstance();
        if (service != null) {
            TimeZone zone = service.getSession().getTimeZone();
            if (zone != null) {
                return zone;
            }
        }
        return TimeZone.getDefault();
    }

    private static DateFormat localDateFormat(Context context) {
        // With a context the format follows the device's date settings; without one it is the
        // JVM's short format.
        return context != null ? android.text.format.DateFormat.getDateFormat(context)
                : DateFormat.getDateInstance(DateFormat.SHORT);
    }

    private static DateFormat localTimeFormat(Context context) {
        return context != null ? android.text.format.DateFormat.getTimeFormat(context)
                : DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
     * Shows a server date or date-time in the user's format; date-times move from UTC to the
     * user's time zone. Values that are no date are returned as they are.
     */
    public static Object applyDateTimeTranslation(Context context, Object value, ErpFieldType type) {
        // Values that are no date are returned as they are, so callers may get back non-text
        // objects.
        Date date = dataToDate(value);
        if (date == null) {
            return value;
        }
        // Dates are parsed as midnight UTC, so they are also shown in UTC; in a zone behind UTC
        // they would otherwise show the day before.
        if (type == ErpFieldType.DATE) {
            DateFormat format = localDateFormat(context);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        }
        // Date-times move from UTC to the session's time zone, and date and time are joined with
        // one space.
        TimeZone zone = userTimeZone();
        DateFormat dateFormat = localDateFormat(context);
        DateFormat timeFormat = localTimeFormat(context);
        dateFormat.setTimeZone(zone);
        timeFormat.setTimeZone(zone);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * Shows a date or date-time in the user's format as it is, without moving it to another
     * time zone. Values that are no date are returned as they are.
     */
    public static Object applyDateTimeTranslationWithoutTimezone(Context context, Object value, ErpFieldType type) {
        Date date = dataToDate(value);
        if (date == null) {
            return value;
        }
        // Server text was parsed as UTC, so formatting it in UTC gives back the wall-clock text it
        // had; Date and Calendar values keep the formats' default zone.
        boolean serverText = value instanceof CharSequence;
        DateFormat dateFormat = localDateFormat(context);
        if (serverText) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        if (type == ErpFieldType.DATE) {
            return dateFormat.format(date);
        }
        DateFormat timeFormat = localTimeFormat(context);
        if (serverText) {
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * A date in the device's medium date format.
     */
    public static String formatDate(Date date) {
        // Uses the device locale and zone, not a context; null gives an empty text.
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * A date as the server's UTC date-time text.
     */
    public static String getConvertedDateTimeToString(Date date) {
        // Null gives null here, unlike formatDate.
        if (date == null) {
            return null;
        }
        synchronized (ERP_FULL_DATE_FORMAT) {
            return ERP_FULL_DATE_FORMAT.format(date);
        }
    }

    /**
     * Converts a server strftime format ("%m/%d/%Y") to a Java pattern ("MM/dd/yyyy").
     */
    public static String convertDateFormatToJava(String format) {
        // Plain text between directives is gathered and added quoted only when needed. For
        // "%m/%d/%Y" the result is "MM" + "/" + "dd" + "/" + "yyyy".
        if (format == null) {
            return null;
        }
        StringBuilder pattern = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A percent sign with a following character is a directive; a lone trailing percent
            // sign is kept as literal text.
            if (c == '%' && i + 1 < format.length()) {
                char directive = format.charAt(++i);
                String mapped = strftimeToJava(directive);
                if (mapped == null) {
                    // Unknown directives stay as literal text: "%%" becomes "%", "%x" stays "%x"
                    // and is quoted later because it holds a letter.
                    literal.append(directive == '%' ? "%" : "%" + directive);
                    continue;
                }
                // Literal text gathered so far is flushed before the pattern letters so the order
                // of the parts is kept.
                appendLiteral(pattern, literal);
                pattern.append(mapped);
            } else {
                literal.append(c);
            }
        }
        appendLiteral(pattern, literal);
        return pattern.toString();
    }

    private static void appendLiteral(StringBuilder pattern, StringBuilder literal) {
        if (literal.length() == 0) {
            return;
        }
        String text = literal.toString();
        boolean needsQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII letters and the quote have a meaning in Java date patterns, so only text
            // containing them is quoted, with quotes doubled: " de " becomes "' de '".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'') {
                needsQuotes = true;
                break;
            }
        }
        pattern.append(needsQuotes ? "'" + text.replace("'", "''") + "'" : text);
        literal.setLength(0);
    }

    @Nullable
    private static String strftimeToJava(char directive) {
        // Directives without a Java equivalent give null. %e maps to an unpadded day, %p to the
        // AM/PM marker, %z to the numeric offset and %Z to the zone name.
        switch (directive) {
            case 'Y':
                return "yyyy";
            case 'y':
                return "yy";
            case 'm':
                return "MM";
            case 'd':
                return "dd";
            case 'e':
                return "d";
            case 'H':
                return "HH";
            case 'I':
                return "hh";
            case 'M':
                return "mm";
            case 'S':
                return "ss";
            case 'p':
                return "a";
            case 'b':
            case 'h':
                return "MMM";
            case 'B':
                return "MMMM";
            case 'a':
                return "EEE";
            case 'A':
                return "EEEE";
            case 'j':
                return "DDD";
            case 'Z':
                return "zzz";
            case 'z':
                return "Z";
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ texts

    /**
     * "stock.group_adv_location" becomes "group_adv_location"; text without a dot stays.
     */
    public static String removeModuleName(String key) {
        // Keeps the part after the last dot, so "a.b.c" gives "c".
        if (key == null) {
            return null;
        }
        int dot = key.lastIndexOf('.');
        return dot >= 0 ? key.substring(dot + 1) : key;
    }

    /**
     * The last part of a hierarchical name: "All / Saleable / Office" becomes "Office".
     */
    public static String getSlashExcludedFormatString(String value) {
        // Both branches trim, so text without a slash is returned trimmed as well.
        if (value == null) {
            return null;
        }
        int slash = value.lastIndexOf('/');
        return slash >= 0 ? value.substring(slash + 1).trim() : value.trim();
    }

    /**
     * Shows the pair's name in the view, through the format resource unless it is 0. An empty
     * pair gives the view the hidden visibility.
     */
    public static void applyText(TextView view, ErpIdPair pair, @StringRes int format, int hiddenVisibility) {
        // A null view is ignored; the hidden visibility is whatever the caller passes, such as
        // GONE or INVISIBLE.
        if (view == null) {
            return;
        }
        if (pair == null || isEmpty(pair.getValue())) {
            view.setVisibility(hiddenVisibility);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The format resource receives the name as its only argument.
        view.setText(format != 0 ? view.getContext().getString(format, pair.getValue()) : pair.getValue());
    }

    /**
     * Joins the parts of a record's label with commas, skipping empty parts.
     */
    public static class RecordBuilder {

        private final Context mContext;
        /**
         * Parts in the order they were appended.
         */
        private final List<String> mParts = new ArrayList<>();

        public RecordBuilder(Context context) {
            mContext = context;
        }

        public RecordBuilder append(String part) {
            // Null and empty parts are skipped, so no doubled commas appear.
            if (!isEmpty(part)) {
                mParts.add(part);
            }
            return this;
        }

        public RecordBuilder append(@StringRes int format, Object... args) {
            // The formatted resource text goes through append, so an empty result is skipped too.
            return append(mContext.getString(format, args));
        }

        public String format() {
            // With no parts the label is an empty text.
            return TextUtils.join(", ", mParts);
        }

        @Override
        public String toString() {
            return format();
        }
    }

    // ------------------------------------------------------------------ domains and contexts

    /**
     * Evaluates a domain or context given as Python text against the record and its parent; a
     * list or map is returned as it is.
     */
    public static Object getDomain(Object domain, ErpRecord model, ErpRecord parent) {
        // Blank text gives null. Text that PyEval cannot read makes it throw
        // IllegalArgumentException (or NumberFormatException for a bad number); the callers in
        // this class catch RuntimeException for that. Lists, maps and null pass through unchanged.
        if (domain instanceof CharSequence) {
            String text = domain.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            return PyEval.evaluate(text, model, parent);
        }
        return domain;
    }

    /**
     * Merges contexts into one map. Each context may be Python text, a map, or a list or array
     * of such contexts (merged in order). The second context is the base: the first one's keys
     * win over it.
     */
    public static HashMap<String, Object> processDomains(ErpRecord model, ErpRecord parent, Object context, Object baseContext) {
        HashMap<String, Object> result = new HashMap<>();
        // The base goes in first, so entries of the second merge overwrite it: base {a: 1, b: 1}
        // and context {a: 2} give {a: 2, b: 1}.
        mergeContext(result, baseContext, model, parent);
        mergeContext(result, context, model, parent);
        return result;
    }

    public static HashMap<String, Object> processDomains(ErpRecord model, ErpRecord parent, Object context) {
        HashMap<String, Object> result = new HashMap<>();
        mergeContext(result, context, model, parent);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void mergeContext(Map<String, Object> target, Object context, ErpRecord model, ErpRecord parent) {
        // Null adds nothing.
        if (context == null) {
            return;
        }
        if (context instanceof CharSequence) {
            Object value;
            // Each text context is evaluated apart; one that cannot be read is logged and skipped
            // while the others still merge.
            try {
                value = getDomain(context, model, parent);
            } catch (RuntimeException e) {
                Logger.e("ValueHelper", "Unreadable context: " + context, e);
                return;
            }
            // Text that evaluates to anything but a map adds nothing.
            if (value instanceof Map) {
                target.putAll((Map<String, Object>) value);
            }
        } else if (context instanceof Map) {
            // Keys are made texts with String.valueOf, so a null key becomes "null".
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) context).entrySet()) {
                target.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (context instanceof Collection) {
            // Collections and arrays merge their items in order, so a later item wins over an
            // earlier one, and nested lists are flattened.
            for (Object item : (Collection<?>) context) {
                mergeContext(target, item, model, parent);
            }
        } else if (context instanceof Object[]) {
            for (Object item : (Object[]) context) {
                mergeContext(target, item, model, parent);
            }
        }
    }

    /**
     * Domain terms to send with a search, from a context: each {@code search_default_<field>}
     * entry for a known field becomes a term on that field.
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList domainFieldsFromActionContext(Object context, Set<String> fields, ErpRecord model, ErpRecord parent) {
        return domainFieldsFromActionContext(context, fields, model, parent, false);
    }

    /**
     * Domain terms to send with a search. With isDomain the value is a domain (text or list):
     * its terms are evaluated against the records and returned, leaves as Object[] and the
     * operators "&", "|", "!" as text. Otherwise it is a context, and each
     * {@code search_default_<field>} entry for a known field becomes a term; a domain found there
     * keeps only terms on known fields (others become always-true terms).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList domainFieldsFromActionContext(Object domainOrContext, Set<String> fields, ErpRecord model,
                                                          ErpRecord parent, boolean isDomain) {
        // Errors and unusable values give this empty list rather than null.
        ArrayList result = new ArrayList();
        Object value;
        try {
            value = getDomain(domainOrContext, model, parent);
        } catch (RuntimeException e) {
            Logger.e("ValueHelper", "Unreadable domain: " + domainOrContext, e);
            return result;
        }
        // A map is a context; with isDomain set it yields no terms.
        if (value instanceof Map) {
            if (isDomain) {
                return result;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (!key.startsWith(SEARCH_DEFAULT_PREFIX)) {
                    continue;
                }
                // "search_default_state" gives the field "state".
                String field = key.substring(SEARCH_DEFAULT_PREFIX.length());
                Object fieldValue = entry.getValue();
                // Keys for fields not in the set, a null set, and falsy values (0, "", False,
                // empty lists) give no term.
                if (fields == null || !fields.contains(field) || !PyEval.truthy(fieldValue)) {
                    continue;
                }
                String operator;
                // The operator follows the value type: text uses ilike, lists and tuples use in,
                // true gives no term, anything else uses "=". {search_default_partner_id: 7} gives
                // ["partner_id", "=", 7].
                if (fieldValue instanceof CharSequence) {
                    operator = "ilike";
                } else if (fieldValue instanceof Collection || fieldValue instanceof Object[]) {
                    operator = "in";
                } else if (fieldValue instanceof Boolean) {
                    continue;
                } else {
                    operator = "=";
                }
                result.add(new Object[]{field, operator, fieldValue});
            }
            return result;
        }
        // Otherwise the value is a domain: a list of terms, or a tuple.
        Collection<?> terms = null;
        if (value instanceof Collection) {
            terms = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            // A single evaluated tuple such as ('state', '=', 'done') is one leaf and becomes a
            // one-term domain; any other array is a list of terms.
            terms = isLeaf(array) ? Collections.singletonList(array) : java.util.Arrays.asList(array);
        }
        if (terms == null) {
            return result;
        }
        for (Object term : terms) {
            // Three-item lists and arrays are leaves; prefix operators such as "&", "|" and "!"
            // are kept as text; all other terms are dropped.
            Object[] leaf = toLeaf(term);
            if (leaf == null) {
                if (term instanceof CharSequence) {
                    result.add(term.toString());
                }
                continue;
            }
            // On the context path only, a leaf on an unknown field becomes the always-true (1,
            // '=', 1) instead of being removed, so the prefix operators keep the number of
            // operands they expect. A dotted path is checked by its first part: "partner_id.name"
            // by "partner_id".
            if (!isDomain && fields != null && leaf[0] instanceof String
                    && !fields.contains(((String) leaf[0]).split("\\.")[0])) {
                result.add(new Object[]{1, "=", 1});
            } else {
                result.add(leaf);
            }
        }
        return result;
    }

    private static boolean isLeaf(Object[] array) {
        // A leaf has three items, text in the middle and a first item that is not itself a list or
        // array; ("&", leaf, leaf) is no leaf because its middle item is an array.
        return array.length == 3 && array[1] instanceof String && !(array[0] instanceof Object[])
                && !(array[0] instanceof Collection);
    }

    @Nullable
    private static Object[] toLeaf(Object term) {
        if (term instanceof Object[]) {
            Object[] array = (Object[]) term;
            // Exactly three items make a leaf; a list is copied into an array so callers see one
            // shape.
            return array.length == 3 ? array : null;
        }
        if (term instanceof List) {
            List<?> list = (List<?>) term;
            return list.size() == 3 ? list.toArray() : null;
        }
        return null;
    }

    /**
     * Puts the active record's id in place of the {@code active_id} and {@code active_ids}
     * names of a context text (outside quoted strings); without a record they become False.
     */
    public static String replaceContextPlaceholders(String context, ErpId activeId) {
        if (context == null) {
            return null;
        }
        // A numeric id is written as digits, a text id in single quotes with its quotes escaped;
        // without an id active_id becomes False and active_ids becomes [].
        boolean hasId = activeId != null && !activeId.isEmptyId() && activeId.getData() != null;
        String id = hasId ? (activeId.isNumber() ? Long.toString(activeId.longValue())
                : "'" + activeId.stringValue().replace("'", "\\'") + "'") : "False";
        String ids = hasId ? "[" + id + "]" : "[]";
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < context.length()) {
            char c = context.charAt(i);
            // Quoted strings are copied as they are, escapes included, so a text such as
            // 'active_id' is never replaced; an unterminated quote copies the rest of the text.
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < context.length() && context.charAt(end) != c) {
                    if (context.charAt(end) == '\\') {
                        end++;
                    }
                    end++;
                }
                // One past the closing quote, clamped to the end when the string is unterminated.
                end = Math.min(end + 1, context.length());
                out.append(context, i, end);
                i = end;
            } else if (Character.isJavaIdentifierStart(c)) {
                int end = i;
                while (end < context.length() && Character.isJavaIdentifierPart(context.charAt(end))) {
                    end++;
                }
                String word = context.substring(i, end);
                // A name right after a dot is an attribute, so context.active_id is kept. With id
                // 42, "{'res_id': active_id, 'ids': active_ids}" becomes "{'res_id': 42, 'ids':
                // [42]}".
                boolean attribute = out.length() > 0 && out.charAt(out.length() - 1) == '.';
                if (!attribute && "active_ids".equals(word)) {
                    out.append(ids);
                } else if (!attribute && "active_id".equals(word)) {
                    out.append(id);
                } else {
                    out.append(word);
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * The search filters an action asks to apply at start: the filters and fields named by its
     * context's {@code search_default_<name>} entries, then the custom filters marked default.
     */
    public static List<SearchViewBuilder.Filter> getDefaultFilters(BaseAction action, SearchViewBuilder builder) {
        List<SearchViewBuilder.Filter> result = new ArrayList<>();
        if (builder == null) {
            return result;
        }
        if (action != null) {
            // The action's context is evaluated against empty records, so field names in it
            // resolve to False.
            HashMap<String, Object> context = processDomains(new ErpRecord(), new ErpRecord(), ActionUtil.getContext(action));
            for (Map.Entry<String, Object> entry : context.entrySet()) {
                // Only search_default entries with a truthy value turn on a filter.
                if (!entry.getKey().startsWith(SEARCH_DEFAULT_PREFIX) || !PyEval.truthy(entry.getValue())) {
                    continue;
                }
                String name = entry.getKey().substring(SEARCH_DEFAULT_PREFIX.length());
                // The name is looked up as a named filter first, then as a search field with a
                // definition, which builds a filter from the entry's value.
                SearchViewBuilder.Filter filter = builder.getFilterByName(name);
                if (filter == null) {
                    SearchViewBuilder.FilterField field = builder.getFilterFieldByName(name);
                    if (field != null && field.fieldDefinition != null) {
                        filter = field.createFilter(entry.getValue());
                    }
                }
                // Duplicates are skipped by the list's equals test, keeping the first occurrence
                // and its order.
                if (filter != null && !result.contains(filter)) {
                    result.add(filter);
                }
            }
        }
        // Filters marked default in the search view come after those from the context.
        if (builder.getSearchView() != null) {
            for (SearchViewBuilder.FilterGroup group : builder.getSearchView().getFilterGroups()) {
                for (SearchViewBuilder.Filter filter : group.getFilters()) {
                    if (filter.isDefault() && !result.contains(filter)) {
                        result.add(filter);
                    }
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ Python literals

    /**
     * Evaluates the Python expressions the server puts in domains, contexts and modifiers:
     * literals (numbers, strings, True/False/None, lists, tuples, dicts; JSON's true/false/null
     * too), names of the record's fields, {@code parent.<field>}, {@code uid}, {@code context},
     * {@code context.get(..)}, {@code current_date}, {@code time.strftime(..)},
     * {@code context_today().strftime(..)}, not/and/or, comparisons, in, + and -, and
     * {@code a if c else b}. Lists become ArrayLists, tuples Object[] and dicts maps; many2one
     * values of the records give their id. Unknown names give False.
     */
    static final class PyEval {

        /**
         * Each evaluation gets its own instance, so the cursor mPos is never shared between
         * evaluations. Every parse method starts at mPos and leaves it after what it consumed;
         * precedence runs from expression (if/else) through or, and, not, comparison, additive and
         * unary down to postfix and primary.
         */
        private final String mText;
        private final ErpRecord mModel;
        private final ErpRecord mParent;
        private int mPos;

        private PyEval(String text, ErpRecord model, ErpRecord parent) {
            mText = text;
            mModel = model;
            mParent = parent;
        }

        /**
         * The whole text must be consumed: "[1] x" parses [1] and then throws on the trailing "x".
         */
        static Object evaluate(String text, ErpRecord model, ErpRecord parent) {
            PyEval eval = new PyEval(text, model, parent);
            Object value = eval.expression();
            eval.skipSpace();
            if (eval.mPos < eval.mText.length()) {
                throw new IllegalArgumentException("Unexpected '" + eval.mText.substring(eval.mPos) + "' in " + text);
            }
            return value;
        }

        /**
         * Python truthiness: None, False, zero, empty texts, collections, maps and arrays, and
         * empty ids are false; any other object, such as a Calendar or a parent scope, is true.
         */
        static boolean truthy(Object value) {
            if (value == null) {
                return false;
            }
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            }
            if (value instanceof CharSequence) {
                return ((CharSequence) value).length() > 0;
            }
            if (value instanceof Collection) {
                return !((Collection<?>) value).isEmpty();
            }
            if (value instanceof Map) {
                return !((Map<?, ?>) value).isEmpty();
            }
            if (value instanceof Object[]) {
                return ((Object[]) value).length > 0;
            }
            if (value instanceof ErpId) {
                return !((ErpId) value).isEmptyId();
            }
            return true;
        }

        /**
         * The value a record field takes in an expression: ids for references.
         */
        static Object fieldValue(Object value) {
            // A pair gives its id data, or False without a key.
            if (value instanceof ErpIdPair) {
                ErpId key = ((ErpIdPair) value).getKey();
                return key != null ? key.getData() : Boolean.FALSE;
            }
            if (value instanceof ErpId) {
                return ((ErpId) value).getData();
            }
            if (value instanceof ErpRecord) {
                ErpId id = ((ErpRecord) value).getId();
                return id != null ? id.getData() : Boolean.FALSE;
            }
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                // A two-item list of a number and a text is [id, name] and gives the id; any other
                // list has each item mapped, so a list of pairs becomes a list of ids.
                if (list.size() == 2 && list.get(0) instanceof Number && list.get(1) instanceof CharSequence) {
                    return list.get(0);
                }
                List<Object> ids = new ArrayList<>();
                for (Object item : list) {
                    ids.add(fieldValue(item));
                }
                return ids;
            }
            return value;
        }

        private void skipSpace() {
            // Whitespace is skipped before every token, so spacing never matters between tokens.
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private boolean peek(String token) {
            skipSpace();
            // Skips spaces but does not consume the token.
            return mText.startsWith(token, mPos);
        }

        private boolean peekWord(String word) {
            skipSpace();
            if (!mText.startsWith(word, mPos)) {
                return false;
            }
            int end = mPos + word.length();
            // The word must end at a non-identifier character, so "origin" is not read as "or" and
            // "inner" not as "in".
            return end >= mText.length() || !Character.isJavaIdentifierPart(mText.charAt(end));
        }

        private boolean accept(String token) {
            if (peek(token)) {
                mPos += token.length();
                return true;
            }
            return false;
        }

        private boolean acceptWord(String word) {
            if (peekWord(word)) {
                mPos += word.length();
                return true;
            }
            return false;
        }

        private void expect(String token) {
            // Throws with the position and the text, which the callers log.
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected '" + token + "' at " + mPos + " in " + mText);
            }
        }

        /**
         * Python's "a if c else b": the value is parsed first, then the condition; both branches
         * are always evaluated. The else part is parsed as a full expression, so "1 if x else 2 if
         * y else 3" nests to the right.
         */
        private Object expression() {
            Object value = orExpression();
            if (peekWord("if")) {
                acceptWord("if");
                Object condition = orExpression();
                if (!acceptWord("else")) {
                    throw new IllegalArgumentException("Expected else in " + mText);
                }
                Object otherwise = expression();
                return truthy(condition) ? value : otherwise;
            }
            return value;
        }

        /**
         * Returns the first truthy operand or else the last, as Python does: "0 or 'a'" gives 'a',
         * "[] or False" gives False. Both sides are always evaluated.
         */
        private Object orExpression() {
            Object value = andExpression();
            while (acceptWord("or")) {
                Object right = andExpression();
                value = truthy(value) ? value : right;
            }
            return value;
        }

        /**
         * Returns the first falsy operand or else the last: "1 and 2" gives 2, "0 and x" gives 0.
         */
        private Object andExpression() {
            Object value = notExpression();
            while (acceptWord("and")) {
                Object right = notExpression();
                value = truthy(value) ? right : value;
            }
            return value;
        }

        /**
         * Recursive, so "not not x" works; the result is always a Boolean.
         */
        private Object notExpression() {
            if (acceptWord("not")) {
                return !truthy(notExpression());
            }
            return comparison();
        }

        /**
         * Comparisons fold left: in "a < b < c" the result of a < b becomes the left operand
         * compared with c. Two-character operators are tried before their one-character prefixes
         * so "<=" is not read as "<".
         */
        private Object comparison() {
            Object left = additive();
            while (true) {
                String operator;
                if (accept("==")) {
                    operator = "==";
                } else if (accept("!=") || accept("<>")) {
                    operator = "!=";
                } else if (accept("<=")) {
                    operator = "<=";
                } else if (accept(">=")) {
                    operator = ">=";
                } else if (accept("<")) {
                    operator = "<";
                } else if (accept(">")) {
                    operator = ">";
                } else if (peekWord("not") && mText.substring(mPos + 3).trim().startsWith("in")) {
                    acceptWord("not");
                    acceptWord("in");
                    operator = "not in";
                } else if (acceptWord("in")) {
                    operator = "in";
                } else if (acceptWord("is")) {
                    // "is" and "is not" are compared as == and !=, so "x is None" compares x with
                    // null.
                    operator = acceptWord("not") ? "!=" : "==";
                } else {
                    return left;
                }
                Object right = additive();
                left = ModifierHelper.compare(left, operator, right);
            }
        }

        /**
         * Left associative: "5 - 2 - 1" gives (5 - 2) - 1 = 2.
         */
        private Object additive() {
            Object value = unary();
            while (true) {
                if (accept("+")) {
                    value = add(value, unary());
                } else if (peek("-") && !peek("->")) {
                    accept("-");
                    value = subtract(value, unary());
                } else {
                    return value;
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static Object add(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return number(((Number) a).doubleValue() + ((Number) b).doubleValue(), a, b);
            }
            if (a instanceof List && b instanceof List) {
                List<Object> list = new ArrayList<>((List<Object>) a);
                list.addAll((List<Object>) b);
                return list;
            }
            return String.valueOf(a) + b;
        }

        /**
         * Only numbers are subtracted; any other left operand is returned unchanged.
         */
        private static Object subtract(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return number(((Number) a).doubleValue() - ((Number) b).doubleValue(), a, b);
            }
            return a;
        }

        private static Object number(double value, Object a, Object b) {
            // The result is a Long unless either operand is a Double or Float: 1 + 2 gives 3L, 1 +
            // 2.5 gives 3.5.
            boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return integral ? (Object) (long) value : (Object) value;
        }

        private Object unary() {
            // A Long is negated exactly, other numbers become a negated Double, and non-numbers
            // are returned unchanged.
            if (accept("-")) {
                Object value = unary();
                if (value instanceof Long) {
                    return -(Long) value;
                }
                if (value instanceof Number) {
                    return -((Number) value).doubleValue();
                }
                return value;
            }
            if (accept("+")) {
                return unary();
            }
            return postfix(primary());
        }

        /**
         * Subscripts, attributes and method calls chain left to right, as in "context.get('lang')"
         * or "parent.partner_id".
         */
        private Object postfix(Object value) {
            while (true) {
                if (accept("[")) {
                    Object index = expression();
                    expect("]");
                    value = subscript(value, index);
                } else if (peek(".") && !Character.isDigit(charAt(mPos + 1))) {
                    accept(".");
                    String name = identifier();
                    if (accept("(")) {
                        List<Object> args = arguments();
                        value = callMethod(value, name, args);
                    } else {
                        value = attribute(value, name);
                    }
                } else {
                    return value;
                }
            }
        }

        /**
         * Past the end it gives '\0', so one-character lookahead needs no bounds check.
         */
        private char charAt(int index) {
            return index < mText.length() ? mText.charAt(index) : '\0';
        }

        private static Object subscript(Object value, Object index) {
            if (value instanceof Map) {
                // Maps are looked up by a number key as it is and by any other key as text; a
                // missing entry is False.
                Object found = ((Map<?, ?>) value).get(index instanceof Number ? index : String.valueOf(index));
                return found != null ? found : Boolean.FALSE;
            }
            if (index instanceof Number) {
                int i = ((Number) index).intValue();
                if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    // Negative indexes count from the end: [1, 2, 3][-1] gives 3; out of range, or
                    // a non-number index on a list, gives False.
                    i = i < 0 ? list.size() + i : i;
                    return i >= 0 && i < list.size() ? list.get(i) : Boolean.FALSE;
                }
                if (value instanceof Object[]) {
                    Object[] array = (Object[]) value;
                    i = i < 0 ? array.length + i : i;
                    return i >= 0 && i < array.length ? array[i] : Boolean.FALSE;
                }
            }
            return Boolean.FALSE;
        }

        /**
         * Parent fields, map entries (through fieldValue) and a Calendar's year are readable; any
         * other attribute is False.
         */
        private Object attribute(Object value, String name) {
            if (value instanceof RecordScope) {
                return ((RecordScope) value).get(name);
            }
            if (value instanceof Map) {
                Object found = ((Map<?, ?>) value).get(name);
                return found != null ? fieldValue(found) : Boolean.FALSE;
            }
            if (value instanceof Calendar && "year".equals(name)) {
                return (long) ((Calendar) value).get(Calendar.YEAR);
            }
            return Boolean.FALSE;
        }

        private Object callMethod(Object target, String name, List<Object> args) {
            // context.get(key, default): a missing or null entry gives the default, or False
            // without one.
            if (target instanceof Map && "get".equals(name)) {
                Object found = args.isEmpty() ? null : ((Map<?, ?>) target).get(String.valueOf(args.get(0)));
                if (found == null) {
                    return args.size() > 1 ? args.get(1) : Boolean.FALSE;
                }
                return found;
            }
            // On parent, a False field also falls back to the default when one is given; without a
            // default the False is returned.
            if (target instanceof RecordScope && "get".equals(name)) {
                Object found = args.isEmpty() ? null : ((RecordScope) target).get(String.valueOf(args.get(0)));
                return found == null || Boolean.FALSE.equals(found) && args.size() > 1 ? (args.size() > 1 ? args.get(1) : Boolean.FALSE) : found;
            }
            // strftime formats a Calendar in its own zone; on any other target it formats the
            // current time in the device zone, through the converted Java pattern.
            if ("strftime".equals(name) && !args.isEmpty()) {
                Calendar calendar = target instanceof Calendar ? (Calendar) target : Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat(convertDateFormatToJava(String.valueOf(args.get(0))), Locale.US);
                format.setTimeZone(calendar.getTimeZone());
                return format.format(calendar.getTime());
            }
            // today() and now() ignore their target and give the current time in the session's
            // zone; in "datetime.date.today()" the name gives a Calendar, ".date" gives False, and
            // today() still returns a Calendar.
            if ("today".equals(name) || "now".equals(name)) {
                return Calendar.getInstance(userTimeZone());
            }
            // isoformat() gives the calendar's date as yyyy-MM-dd in its own zone.
            if ("isoformat".equals(name) && target instanceof Calendar) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(((Calendar) target).getTimeZone());
                return format.format(((Calendar) target).getTime());
            }
            // Every other method gives False.
            return Boolean.FALSE;
        }

        /**
         * Called after "(" was consumed: an empty list, a trailing comma and keyword arguments are
         * all accepted, and arguments are kept by position only.
         */
        private List<Object> arguments() {
            List<Object> args = new ArrayList<>();
            if (accept(")")) {
                return args;
            }
            do {
                if (peek(")")) {
                    break;
                }
                // keyword arguments keep only their value
                int mark = mPos;
                skipSpace();
                if (mPos < mText.length() && Character.isJavaIdentifierStart(mText.charAt(mPos))) {
                    identifier();
                    // A name followed by a single "=" is a keyword and only its value is kept; the
                    // "==" test keeps "a == b" an expression.
                    if (!peek("==") && accept("=")) {
                        args.add(expression());
                        continue;
                    }
                    // Not a keyword: the cursor goes back so the name is parsed again as part of
                    // an expression.
                    mPos = mark;
                }
                args.add(expression());
            } while (accept(","));
            expect(")");
            return args;
        }

        private String identifier() {
            skipSpace();
            int start = mPos;
            while (mPos < mText.length() && Character.isJavaIdentifierPart(mText.charAt(mPos))) {
                mPos++;
            }
            // Throws when no identifier character is at the cursor.
            if (start == mPos) {
                throw new IllegalArgumentException("Expected a name at " + start + " in " + mText);
            }
            return mText.substring(start, mPos);
        }

        private Object primary() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw new IllegalArgumentException("Unexpected end of " + mText);
            }
            char c = mText.charAt(mPos);
            if (c == '[') {
                mPos++;
                List<Object> list = new ArrayList<>();
                // List literals accept a trailing comma: "[1, 2,]" gives [1L, 2L].
                while (!accept("]")) {
                    list.add(expression());
                    if (!accept(",")) {
                        expect("]");
                        break;
                    }
                }
                return list;
            }
            if (c == '(') {
                mPos++;
                List<Object> items = new ArrayList<>();
                boolean tuple = false;
                while (!accept(")")) {
                    items.add(expression());
                    if (accept(",")) {
                        tuple = true;
                    } else {
                        expect(")");
                        break;
                    }
                }
                // "(x)" is grouping and gives x; "(x,)", "(1, 2)" and "()" give Object[] tuples.
                return tuple || items.isEmpty() ? items.toArray() : items.get(0);
            }
            if (c == '{') {
                mPos++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (!accept("}")) {
                    Object key = expression();
                    expect(":");
                    // Dict keys are made texts, so {1: 'a'} has the key "1"; the LinkedHashMap
                    // keeps literal order.
                    map.put(String.valueOf(key), expression());
                    if (!accept(",")) {
                        expect("}");
                        break;
                    }
                }
                return map;
            }
            if (c == '\'' || c == '"') {
                return string(c);
            }
            // A number may start with a dot, as in ".5".
            if (Character.isDigit(c) || c == '.' && Character.isDigit(charAt(mPos + 1))) {
                return numberLiteral();
            }
            if (Character.isJavaIdentifierStart(c)) {
                String name = identifier();
                // A name followed by "(" is a function call, otherwise a name lookup.
                if (accept("(")) {
                    return callFunction(name, arguments());
                }
                return name(name);
            }
            throw new IllegalArgumentException("Unexpected '" + c + "' in " + mText);
        }

        private String string(char quote) {
            StringBuilder out = new StringBuilder();
            mPos++;
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos++);
                if (c == quote) {
                    return out.toString();
                }
                // \n and \t become newline and tab; any other escaped character stands for itself,
                // so \' gives a quote. Text without a closing quote throws.
                if (c == '\\' && mPos < mText.length()) {
                    char escaped = mText.charAt(mPos++);
                    switch (escaped) {
                        case 'n':
                            out.append('\n');
                            break;
                        case 't':
                            out.append('\t');
                            break;
                        default:
                            out.append(escaped);
                    }
                } else {
                    out.append(c);
                }
            }
            throw new IllegalArgumentException("Unterminated string in " + mText);
        }

        private Object numberLiteral() {
            int start = mPos;
            boolean decimal = false;
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos);
                if (Character.isDigit(c)) {
                    mPos++;
                } else if (c == '.' || c == 'e' || c == 'E') {
                    // Any dot or exponent makes a Double: "1e3" gives 1000.0 and "10" gives 10L.
                    // Malformed or too long numbers make the parse methods throw
                    // NumberFormatException.
                    decimal = true;
                    mPos++;
                    if ((c == 'e' || c == 'E') && (charAt(mPos) == '-' || charAt(mPos) == '+')) {
                        mPos++;
                    }
                } else {
                    break;
                }
            }
            String text = mText.substring(start, mPos);
            return decimal ? (Object) Double.parseDouble(text) : (Object) Long.parseLong(text);
        }

        private Object callFunction(String name, List<Object> args) {
            Object first = args.isEmpty() ? null : args.get(0);
            switch (name) {
                // context_today() gives the current time in the session's zone, to be used with
                // strftime.
                case "context_today":
                    return Calendar.getInstance(userTimeZone());
                case "str":
                    // str() with no argument or None gives "", and False gives "False".
                    return first == null ? "" : dataToString(first, "False");
                case "int":
                    // int() and float() give 0 for values that are no number; int truncates, so
                    // int('2.9') gives 2.
                    Number integer = toNumber(first);
                    return integer != null ? integer.longValue() : 0L;
                case "float":
                    Number real = toNumber(first);
                    return real != null ? real.doubleValue() : 0d;
                case "bool":
                    return truthy(first);
                // len() of a value that is not a collection, text or array gives 0.
                case "len":
                    if (first instanceof Collection) {
                        return (long) ((Collection<?>) first).size();
                    }
                    if (first instanceof CharSequence) {
                        return (long) ((CharSequence) first).length();
                    }
                    return first instanceof Object[] ? (long) ((Object[]) first).length : 0L;
                case "list":
                case "tuple":
                // list, tuple and set all give a new ArrayList of the items, or an empty one.
                case "set":
                    if (first instanceof Collection) {
                        return new ArrayList<>((Collection<?>) first);
                    }
                    if (first instanceof Object[]) {
                        return new ArrayList<>(java.util.Arrays.asList((Object[]) first));
                    }
                    return new ArrayList<>();
                case "dict":
                    // dict() ignores its arguments and gives an empty map.
                    return new LinkedHashMap<String, Object>();
                default:
                    // Unknown functions give False.
                    return Boolean.FALSE;
            }
        }

        private Object name(String name) {
            // The literal names are tested first, so no record field can change True, False or
            // None.
            switch (name) {
                case "True":
                case "true":
                    return Boolean.TRUE;
                case "False":
                case "false":
                    return Boolean.FALSE;
                case "None":
                case "null":
                    return null;
                default:
                    break;
            }
            // Fields of the record come next and win over the special names below, so a field
            // called uid or context shadows them.
            if (mModel != null && mModel.contains(name)) {
                return fieldValue(mModel.get(name));
            }
            switch (name) {
                case "parent":
                    // Always a scope, even without a parent record; its fields then read as False.
                    return new RecordScope(mParent);
                case "context":
                    // A new HashMap copy of the session's user context, or an empty map without a
                    // service or user context.
                    ErpService contextService = ErpService.peekInstance();
                    return contextService != null
                            ? new HashMap<>(contextService.getSession().getUserContext() != null
                            ? contextService.getSession().getUserContext() : Collections.<String, Object>emptyMap())
                            : new HashMap<String, Object>();
                case "uid":
                    ErpService service = ErpService.peekInstance();
                    Integer userId = service != null ? service.getSession().getUserId() : null;
                    // The user id as a Long, or False when there is none.
                    return userId != null ? (Object) userId.longValue() : Boolean.FALSE;
                case "current_date":
                    // Today's date as yyyy-MM-dd in UTC, since the shared short format is set to
                    // UTC.
                    synchronized (ERP_SHORT_DATE_FORMAT) {
                        return ERP_SHORT_DATE_FORMAT.format(new Date());
                    }
                case "time":
                case "datetime":
                case "date":
                    // These module names give the current time in the session's zone, so
                    // "time.strftime('%Y')" formats in that zone.
                    return Calendar.getInstance(userTimeZone());
                default:
                    break;
            }
            if ("company_id".equals(name) || "allowed_company_ids".equals(name)) {
                ErpService service = ErpService.peekInstance();
                if (service != null) {
                    ErpSession session = service.getSession();
                    if ("company_id".equals(name)) {
                        // The session's company id when it is above zero, otherwise False.
                        return session.getCompanyId() > 0 ? (Object) session.getCompanyId() : Boolean.FALSE;
                    }
                    // The raw ids of the allowed companies; an empty list when the session has
                    // none.
                    List<Object> ids = new ArrayList<>();
                    if (session.getAllowedCompaniesIds() != null) {
                        for (ErpId id : session.getAllowedCompaniesIds()) {
                            ids.add(id.getData());
                        }
                    }
                    return ids;
                }
            }
            // Unknown names, and company names without a service, give False.
            return Boolean.FALSE;
        }

        /**
         * A record seen from an expression ({@code parent}): its fields are its attributes.
         */
        private static final class RecordScope {
            /**
             * May be null when there is no parent record.
             */
            private final ErpRecord mRecord;

            RecordScope(ErpRecord record) {
                mRecord = record;
            }

            Object get(String name) {
                // A null record or a missing field reads as False, like unknown names; present
                // fields go through fieldValue so references give their id.
                if (mRecord == null || !mRecord.contains(name)) {
                    return Boolean.FALSE;
                }
                return fieldValue(mRecord.get(name));
            }
        }
    }
}
