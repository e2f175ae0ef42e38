package com.bririzo.merp.ui.mail.model;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A message of a mail thread ({@code mail.message}), as returned by {@code message_read} (the
 * thread format, with author avatar, favourite flag, attachment and tracking dictionaries and the
 * reply count) or by a plain read of the model. Replies that were not loaded come as an
 * {@link ExpandModel} attached to the message.
 */
public class OEMessage extends ErpRecord {

    public static final String FIELD_AUTHOR = "author_id";
    public static final String FIELD_AUTHOR_AVATAR = "author_avatar";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_RECORD_NAME = "record_name";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_ATTACHMENTS = "attachment_ids";
    public static final String FIELD_TRACKING_VALUES = "tracking_value_ids";
    /** Favourite flag of the thread format */
    public static final String FIELD_FAVORITE = "is_favorite";
    /** Favourite flag of a plain read (Odoo 9 and later) */
    public static final String FIELD_STARRED = "starred";
    /** Reply count of the thread format */
    public static final String FIELD_CHILD_COUNT = "child_nbr";
    public static final String FIELD_CHILDREN = "child_ids";
    public static final String FIELD_MODEL = "model";
    public static final String FIELD_RES_ID = "res_id";

    private ExpandModel mExpandModel;

    public OEMessage(ErpRecord record) {
        super(record);
    }

    /**
     * @return the author as (partner id, name), or null when the message has none
     */
    public ErpIdPair getAuthor() {
        Object value = get(FIELD_AUTHOR);
        ErpIdPair pair = getErpIdPair(FIELD_AUTHOR);
        if (pair != null) {
            return pair;
        }
        // The thread format may add the e-mail address as a third item.
        if (value instanceof List && ((List<?>) value).size() > 2) {
            List<?> list = (List<?>) value;
            ErpId id = ErpId.erpIdWithData(list.get(0));
            if (id != null) {
                return new ErpIdPair(id, ValueHelper.dataToString(list.get(1)));
            }
        }
        return null;
    }

    /**
     * @return the author's image as base64, or null
     */
    public String getAuthorAvatar() {
        Object value = get(FIELD_AUTHOR_AVATAR);
        return value instanceof String ? (String) value : null;
    }

    public String getSubject() {
        return textValue(FIELD_SUBJECT);
    }

    /**
     * @return the display name of the record the message is posted on
     */
    public String getRecordName() {
        return textValue(FIELD_RECORD_NAME);
    }

    /**
     * @return the HTML body
     */
    public String getBody() {
        return textValue(FIELD_BODY);
    }

    /**
     * @return the server date-time value ("yyyy-MM-dd HH:mm:ss", UTC)
     */
    public Object getDate() {
        return get(FIELD_DATE);
    }

    /**
     * @return the attachments: maps with "id" and "name" in the thread format, ids after a plain
     * read
     */
    public List<Object> getAttachments() {
        return listValue(FIELD_ATTACHMENTS);
    }

    /**
     * @return the tracked changes: maps with "changed_field", "old_value" and "new_value" in the
     * thread format, ids after a plain read
     */
    public List<Object> getTrackingValue() {
        return listValue(FIELD_TRACKING_VALUES);
    }

    public boolean isFavorite() {
        if (contains(FIELD_FAVORITE)) {
            return getBooleanValue(FIELD_FAVORITE);
        }
        return getBooleanValue(FIELD_STARRED);
    }

    /**
     * @return the number of replies to this message
     */
    public long getReplyCount() {
        if (contains(FIELD_CHILD_COUNT)) {
            return getLongValue(FIELD_CHILD_COUNT);
        }
        Object children = get(FIELD_CHILDREN);
        if (children instanceof List) {
            return ((List<?>) children).size();
        }
        return 0;
    }

    /**
     * @return the model of the record the message is posted on
     */
    public String getModel() {
        return textValue(FIELD_MODEL);
    }

    /**
     * @return the id of the record the message is posted on, or null
     */
    public ErpId getResourceId() {
        Object value = get(FIELD_RES_ID);
        if (value == null || Boolean.FALSE.equals(value)) {
            return null;
        }
        return ErpId.erpIdWithData(value);
    }

    /**
     * @return the replies not loaded yet, or null
     */
    public ExpandModel getExpandModel() {
        return mExpandModel;
    }

    public void setExpandModel(ExpandModel expandModel) {
        mExpandModel = expandModel;
    }

    private String textValue(String key) {
        Object value = get(key);
        // The server sends false for an empty value.
        if (value == null || value instanceof Boolean) {
            return null;
        }
        return String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private List<Object> listValue(String key) {
        Object value = get(key);
        if (value instanceof List) {
            return (List<Object>) value;
        }
        if (value instanceof Object[]) {
            List<Object> result = new ArrayList<>();
            for (Object item : (Object[]) value) {
                result.add(item);
            }
            return result;
        }
        return new ArrayList<>();
    }
}
