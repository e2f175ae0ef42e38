package com.bririzo.merp.remote;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.util.GsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The logged-in server session: session id, user, database, user context (language, time zone,
 * companies) and the user's companies. Built from the session-info reply
 * ({@code /web/session/get_session_info}) and stored as JSON in the preferences.
 */
public class ErpSession implements Serializable {

    private static final String KEY_LANG = "lang";
    private static final String KEY_TZ = "tz";
    private static final String KEY_ALLOWED_COMPANY_IDS = "allowed_company_ids";
    private static final String DEFAULT_LOCALE = "en_US";

    @SerializedName("session_id")
    private String mSessionId;

    @SerializedName("uid")
    private Integer mUserId;

    @SerializedName("db")
    private String mDb;

    @SerializedName("username")
    private String mUserName;

    @SerializedName("name")
    private String mName;

    @SerializedName("partner_id")
    private Long mPartnerId;

    @SerializedName("user_context")
    private Map<String, Object> mUserContext;

    @SerializedName("company_id")
    private long mCompanyId;

    @SerializedName("company_name")
    private String mCompanyName;

    @SerializedName("allowed_company_ids")
    private List<Long> mAllowedCompanyIds;

    @SerializedName("allowed_company_names")
    private List<String> mAllowedCompanyNames;

    /**
     * Whether the user context has been normalized since this object was built or read back.
     */
    private transient boolean mContextNormalized;

    /**
     * An empty session: no session id and no user.
     */
    public ErpSession() {
        mUserContext = new LinkedHashMap<>();
        mAllowedCompanyIds = new ArrayList<>();
        mAllowedCompanyNames = new ArrayList<>();
    }

    /**
     * Builds the session from the result of the session-info (or authenticate) call.
     *
     * @param sessionInfo the reply's result: a JSON object read as a map, or any object Gson can
     *                    turn into one
     */
    public ErpSession(Object sessionInfo) {
        this();
        Map<String, Object> info = toMap(sessionInfo);
        if (info == null) {
            return;
        }
        mSessionId = asString(info.get("session_id"));
        Long uid = asLong(info.get("uid"));
        mUserId = uid != null ? uid.intValue() : null;
        mDb = asString(info.get("db"));
        mUserName = asString(info.get("username"));
        mName = asString(info.get("name"));
        mPartnerId = asLong(info.get("partner_id"));

        Object context = info.get("user_context");
        if (context instanceof Map) {
            mUserContext = normalizeMap((Map<?, ?>) context);
        }

        Long companyId = asLong(info.get("company_id"));
        if (companyId != null) {
            mCompanyId = companyId;
        }
        readCompanies(info.get("user_companies"));

        // Without a company list from the server, the context's allowed companies are used.
        if (mAllowedCompanyIds.isEmpty()) {
            Object contextCompanies = mUserContext.get(KEY_ALLOWED_COMPANY_IDS);
            if (contextCompanies instanceof Collection) {
                for (Object id : (Collection<?>) contextCompanies) {
                    Long value = asLong(id);
                    if (value != null) {
                        mAllowedCompanyIds.add(value);
                        mAllowedCompanyNames.add(null);
                    }
                }
            }
        }
        if (mCompanyId == 0 && !mAllowedCompanyIds.isEmpty()) {
            mCompanyId = mAllowedCompanyIds.get(0);
        }
        if (mCompanyName == null && mCompanyId != 0) {
            int index = mAllowedCompanyIds.indexOf(mCompanyId);
            if (index >= 0 && index < mAllowedCompanyNames.size()) {
                mCompanyName = mAllowedCompanyNames.get(index);
            }
        }
    }

    /**
     * Reads {@code user_companies}: {@code current_company} is an id or [id, name];
     * {@code allowed_companies} is a list of [id, name] or a map id -> {id, name}.
     */
    private void readCompanies(Object userCompanies) {
        if (!(userCompanies instanceof Map)) {
            return;
        }
        Map<?, ?> companies = (Map<?, ?>) userCompanies;
        Object current = companies.get("current_company");
        if (current instanceof List && !((List<?>) current).isEmpty()) {
            List<?> pair = (List<?>) current;
            Long id = asLong(pair.get(0));
            if (id != null) {
                mCompanyId = id;
            }
            if (pair.size() > 1) {
                mCompanyName = asString(pair.get(1));
            }
        } else {
            Long id = asLong(current);
            if (id != null) {
                mCompanyId = id;
            }
        }

        Object allowed = companies.get("allowed_companies");
        if (allowed instanceof List) {
            for (Object item : (List<?>) allowed) {
                if (item instanceof List && !((List<?>) item).isEmpty()) {
                    List<?> pair = (List<?>) item;
                    Long id = asLong(pair.get(0));
                    if (id != null) {
                        mAllowedCompanyIds.add(id);
                        mAllowedCompanyNames.add(pair.size() > 1 ? asString(pair.get(1)) : null);
                    }
                } else if (item instanceof Map) {
                    addCompany((Map<?, ?>) item, null);
                } else {
                    Long id = asLong(item);
                    if (id != null) {
                        mAllowedCompanyIds.add(id);
                        mAllowedCompanyNames.add(null);
                    }
                }
            }
        } else if (allowed instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) allowed).entrySet()) {
                if (entry.getValue() instanceof Map) {
                    addCompany((Map<?, ?>) entry.getValue(), entry.getKey());
                }
            }
        }
    }

    private void addCompany(Map<?, ?> company, Object key) {
        Long id = asLong(company.get("id"));
        if (id == null) {
            id = asLong(key);
        }
        if (id != null) {
            mAllowedCompanyIds.add(id);
            mAllowedCompanyNames.add(asString(company.get("name")));
        }
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * The user id; 0 when nobody is logged in (callers unbox it).
     */
    public Integer getUserId() {
        return mUserId != null ? mUserId : 0;
    }

    public String getDb() {
        return mDb;
    }

    public void setDb(String db) {
        mDb = db;
    }

    /**
     * The login of the user.
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * The user context the server gave (lang, tz, uid, allowed companies...), to send with calls.
     * Never null; callers copy it and do not change it.
     */
    public Map<String, Object> getUserContext() {
        if (mUserContext == null) {
            mUserContext = new LinkedHashMap<>();
        } else if (!mContextNormalized) {
            // A session read back from the preferences holds JSON numbers as doubles.
            mUserContext = normalizeMap(mUserContext);
        }
        mContextNormalized = true;
        return mUserContext;
    }

    /**
     * The user's language code, for example "en_US".
     */
    public String getUserLocale() {
        String lang = asString(getUserContext().get(KEY_LANG));
        return lang == null || lang.isEmpty() ? DEFAULT_LOCALE : lang;
    }

    /**
     * The user's time zone from the context; the device's time zone when the user has none.
     */
    public TimeZone getTimeZone() {
        String tz = asString(getUserContext().get(KEY_TZ));
        if (tz == null || tz.isEmpty()) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(tz);
    }

    /**
     * The current company id; 0 when unknown.
     */
    public long getCompanyId() {
        return mCompanyId;
    }

    /**
     * The current company's name, or null when the server gave none.
     */
    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * Ids of the companies the user may work in.
     */
    public List<ErpId> getAllowedCompaniesIds() {
        List<ErpId> ids = new ArrayList<>();
        if (mAllowedCompanyIds != null) {
            for (Long id : mAllowedCompanyIds) {
                ids.add(ErpId.erpIdWithData(id));
            }
        }
        return ids;
    }

    /**
     * Names of the allowed companies, in the order of {@link #getAllowedCompaniesIds()}; an entry is
     * null when the server gave no name.
     */
    public List<String> getAllowedCompanies() {
        return mAllowedCompanyNames != null ? mAllowedCompanyNames : Collections.emptyList();
    }

    /**
     * True when the session carries a session id and a user.
     */
    public boolean isValid() {
        return mSessionId != null && !mSessionId.isEmpty() && mUserId != null && mUserId > 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return normalizeMap((Map<?, ?>) value);
        }
        try {
            Object map = GsonHelper.getGson().fromJson(GsonHelper.getGson().toJsonTree(value),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
            return map instanceof Map ? normalizeMap((Map<?, ?>) map) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Copies a JSON map, turning whole-number doubles (Gson reads every JSON number as a double)
     * back into longs, so ids go back to the server as integers.
     */
    private static Map<String, Object> normalizeMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), normalizeValue(entry.getValue()));
        }
        return result;
    }

    private static Object normalizeValue(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 9.0E15) {
                return (long) number;
            }
            return value;
        }
        if (value instanceof Map) {
            return normalizeMap((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(normalizeValue(item));
            }
            return list;
        }
        return value;
    }

    private static String asString(Object value) {
        if (value == null || Boolean.FALSE.equals(value)) {
            return null;
        }
        return String.valueOf(value);
    }

    private static Long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof List && !((List<?>) value).isEmpty()) {
            return asLong(((List<?>) value).get(0));
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
