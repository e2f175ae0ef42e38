package com.bririzo.merp.model.odoo;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

/**
 * An ir.attachment record: a stored file (type "binary") or a link (type "url").
 */
public class Attachment extends ErpRecord {

    public static final String MODEL = "ir.attachment";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_URL = "url";
    public static final String FIELD_MIMETYPE = "mimetype";
    public static final String FIELD_FILE_SIZE = "file_size";

    /**
     * The fields to read for an attachment.
     */
    public static final String[] FIELDS = {"id", FIELD_NAME, FIELD_TYPE, FIELD_URL, FIELD_MIMETYPE,
            FIELD_FILE_SIZE};

    /**
     * The storage type of an attachment.
     */
    public enum AttachmentType {
        BINARY("binary"),
        URL("url");

        private final String mValue;

        AttachmentType(String value) {
            mValue = value;
        }

        /**
         * The server's value of the "type" field.
         */
        public String getValue() {
            return mValue;
        }

        /**
         * The type with the given server value; BINARY for unknown values.
         */
        public static AttachmentType get(String value) {
            for (AttachmentType type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            return BINARY;
        }
    }

    public Attachment() {
    }

    public Attachment(ErpRecord record) {
        super(record);
    }

    /**
     * Wraps records read from the server as attachments.
     */
    public static ValueHelper.ErpRecordConverter<Attachment> converter() {
        return new ValueHelper.ErpRecordConverter<Attachment>() {
            @Override
            public Attachment convert(ErpRecord erpRecord) {
                return new Attachment(erpRecord);
            }
        };
    }

    public AttachmentType getAttachmentType() {
        return AttachmentType.get(getStringValue(FIELD_TYPE));
    }

    /**
     * The link of a "url" attachment.
     */
    public String getUrl() {
        return getStringValue(FIELD_URL);
    }

    /**
     * The file's MIME type, e.g. "image/png"; null when unknown.
     */
    public String getFileType() {
        return getStringValue(FIELD_MIMETYPE);
    }
}
