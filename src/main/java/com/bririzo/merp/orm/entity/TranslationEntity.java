/*
 * ORMLite entity for the "translation" table, holding a user's locale formats. It keeps the date
 * and time patterns both as received and converted to Java form, plus the value from
 * getDecimalPoint. The constructor fills it from a remote Translation response. Setting an
 * original date or time pattern also stores its converted form through ValueHelper, so each pair
 * of columns stays in step. The user link must be set before saving, because that column cannot be
 * null.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bririzo.merp.remote.dto.response.model.Translation;
import com.bririzo.merp.util.ValueHelper;

@DatabaseTable(tableName = "translation")
public class TranslationEntity extends BaseEntity {

    public static final String FIELD_LOCALE = "locale";
    @DatabaseField(columnName = FIELD_LOCALE)
    private String mLocale;

    public static final String FIELD_DATE_FORMAT = "date_format";
    @DatabaseField(columnName = FIELD_DATE_FORMAT)
    private String mDateFormat;

    public static final String FIELD_DATE_FORMAT_ORIGINAL = "date_format_orig";
    @DatabaseField(columnName = FIELD_DATE_FORMAT_ORIGINAL)
    private String mDateFormatOriginal;

    public static final String FIELD_TIME_FORMAT = "time_format";
    @DatabaseField(columnName = FIELD_TIME_FORMAT)
    private String mTimeFormat;

    public static final String FIELD_TIME_FORMAT_ORIGINAL = "time_format_orig";
    @DatabaseField(columnName = FIELD_TIME_FORMAT_ORIGINAL)
    private String mTimeFormatOriginal;

    public static final String FIELD_DECIMAL_FORMAT = "decimal_format";
    @DatabaseField(columnName = FIELD_DECIMAL_FORMAT)
    private String mFieldDecimalFormat;

    public static final String FIELD_USER = "user";
    /**
     * Foreign key to the owning account; ORMLite stores the account's id, and the DAO finds and
     * replaces rows by this column together with locale.
     */
    @DatabaseField(columnName = FIELD_USER, foreign = true, canBeNull = false)
    private UserAccountEntity mUser;

    /**
     * ORMLite uses this no-argument constructor when it reads rows.
     */
    public TranslationEntity() {
    }

    /**
     * The user is left unset here; when the response has no language parameters, every format
     * field stays null.
     */
    public TranslationEntity(String locale, Translation translation) {
        mLocale = locale;
        Translation.LanguageParameters languageParameters = translation.getLanguageParameters();
        if (languageParameters != null) {
            setDateFormatOriginal(languageParameters.getDateFormat());
            setTimeFormatOriginal(languageParameters.getTimeFormat());
            setFieldDecimalFormat(languageParameters.getDecimalPoint());
        }
    }

    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public UserAccountEntity getUser() {
        return mUser;
    }

    public void setUser(UserAccountEntity user) {
        mUser = user;
    }

    public String getDateFormat() {
        return mDateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.mDateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return mTimeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.mTimeFormat = timeFormat;
    }

    /**
     * This also overwrites mDateFormat with its Java conversion, so a direct setDateFormat call
     * must come after it to take effect.
     */
    public void setDateFormatOriginal(String mDateFormatOriginal) {
        this.mDateFormatOriginal = mDateFormatOriginal;
        setDateFormat(ValueHelper.convertDateFormatToJava(mDateFormatOriginal));
    }

    /**
     * Time patterns go through the same convertDateFormatToJava conversion as date patterns.
     */
    public void setTimeFormatOriginal(String mTimeFormatOriginal) {
        this.mTimeFormatOriginal = mTimeFormatOriginal;
        setTimeFormat(ValueHelper.convertDateFormatToJava(mTimeFormatOriginal));
    }

    /**
     * Stored unchanged, with none of the conversion applied to the date and time originals.
     */
    public void setFieldDecimalFormat(String fieldDecimalFormat) {
        this.mFieldDecimalFormat = fieldDecimalFormat;
    }
}
