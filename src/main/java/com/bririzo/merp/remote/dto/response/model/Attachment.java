package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An uploaded file as the upload call answers it: the new ir.attachment id with its name and
 * type.
 */
public class Attachment implements Serializable {

    @SerializedName("id")
    private Long mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("filename")
    private String mFileName;

    @SerializedName("mimetype")
    private String mMimeType;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
