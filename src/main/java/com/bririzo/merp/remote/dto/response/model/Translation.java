package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The reply of /web/webclient/translations. Only the language parameters (date, time and number
 * formats of the user's language) are kept.
 */
public class Translation implements Serializable {

    @SerializedName("lang_parameters")
    private LanguageParameters mLanguageParameters;

    @SerializedName("multi_lang")
    private Boolean mMultiLang;

    public LanguageParameters getLanguageParameters() {
        return mLanguageParameters;
    }

    /**
     * Formats of a language, in the server's strftime notation (e.g. "%m/%d/%Y").
     */
    public static class LanguageParameters implements Serializable {

        @SerializedName("date_format")
        private String mDateFormat;

        @SerializedName("time_format")
        private String mTimeFormat;

        @SerializedName("decimal_point")
        private String mDecimalPoint;

        @SerializedName("thousands_sep")
        private String mThousandsSeparator;

        @SerializedName("direction")
        private String mDirection;

        public String getDateFormat() {
            return mDateFormat;
        }

        public String getTimeFormat() {
            return mTimeFormat;
        }

        public String getDecimalPoint() {
            return mDecimalPoint;
        }
    }
}
