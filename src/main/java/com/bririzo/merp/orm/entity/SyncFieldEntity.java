/*
 * ORMLite mapping for a sync_fields row: one field of a sync model, with its display title, name,
 * a text mime value, an int secondary mime value and a sequence used for ordering. Rows are made
 * either through the full constructor or through the no-argument constructor that ORMLite calls
 * when reading. SyncFieldDaoImpl uses the column-name constants to filter by model and sort by
 * sequence.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sync_fields")
public class SyncFieldEntity extends BaseEntity {
    public static final String MODEL_ENTITY = "model_entity";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_NAME = "name";
    public static final String MIME_TYPE = "mime";
    public static final String MIME_TYPE_2 = "mime2";
    public static final String SEQUENCE = "sequence";

    /**
     * Required reference to the owning model, stored as its id in model_entity; when loaded, only
     * that id is filled in.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = MODEL_ENTITY)
    private SyncModelEntity mModelEntity;

    @DatabaseField(columnName = FIELD_TITLE)
    private String mFieldTitle;

    @DatabaseField(columnName = FIELD_NAME)
    private String mFieldName;

    @DatabaseField(columnName = MIME_TYPE)
    private String mMimeType;

    @DatabaseField(columnName = MIME_TYPE_2)
    private int mSecondaryMimeType;

    /**
     * Sort key for SyncFieldDaoImpl.getSyncFields, which lists a model's fields in ascending order
     * of this value.
     */
    @DatabaseField(columnName = SEQUENCE)
    private long mSequence;

    public SyncFieldEntity() { }

    /**
     * Sets every mapped field declared in this class; the row is stored only once the object is
     * passed to a DAO create call.
     */
    public SyncFieldEntity(SyncModelEntity modelEntity, String fieldTitle, String fieldName,
                           String mimeType, int secondaryMimeType, long sequence) {
        mModelEntity = modelEntity;
        mFieldTitle = fieldTitle;
        mFieldName = fieldName;
        mMimeType = mimeType;
        mSecondaryMimeType = secondaryMimeType;
        mSequence = sequence;
    }

    public SyncModelEntity getModelEntity() {
        return mModelEntity;
    }

    public void setModelEntity(SyncModelEntity modelEntity) {
        mModelEntity = modelEntity;
    }

    public String getFieldTitle() {
        return mFieldTitle;
    }

    public void setFieldTitle(String fieldTitle) {
        mFieldTitle = fieldTitle;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public int getSecondaryMimeType() {
        return mSecondaryMimeType;
    }

    public void setSecondaryMimeType(int secondaryMimeType) {
        mSecondaryMimeType = secondaryMimeType;
    }

    public long getSequence() {
        return mSequence;
    }

    public void setSequence(long sequence) {
        mSequence = sequence;
    }
}
