package com.bririzo.merp.enterprise.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Check Version response
 */

@SuppressWarnings("unused")
public class CheckVersionResponse implements Serializable {

    /**
     * Update available flag
     */
    @SerializedName("have_update")
    private boolean mHaveUpdate;

    /**
     * Notes
     */
    @SerializedName("notes")
    private String mNotes;

    /**
     * Required flag
     */
    @SerializedName("required")
    private boolean mRequired;

    /**
     * Download url
     */
    @SerializedName("download_url")
    private String mDownloadUrl;

    /**
     * Constructor
     */
    public CheckVersionResponse() {
    }

    /**
     * Constructor
     * @param isUpdate set is update
     * @param required set required flag
     * @param notes set notes
     * @param downloadUrl set url.
     */
    public CheckVersionResponse(boolean isUpdate, boolean required, String notes, String downloadUrl) {
        // The arguments run update flag, required flag, notes, URL, which differs from the field
        // order. Swapping the two booleans still compiles, since both are boolean.
        this.mHaveUpdate = isUpdate;
        this.mRequired = required;
        this.mNotes = notes;
        this.mDownloadUrl = downloadUrl;
    }

    /**
     * Is update?
     *
     * @return returns true if update available
     */
    public boolean isHaveUpdate() {
        // A missing "have_update" key reads as false, so an empty or partial response means no
        // update.
        return mHaveUpdate;
    }

    /**
     * Is update set
     * @param mHaveUpdate value to set
     */
    public void setHaveUpdate(boolean mHaveUpdate) {
        this.mHaveUpdate = mHaveUpdate;
    }

    /**
     * Is required
     *
     * @return returns true if update required
     */
    public boolean isRequired() {
        // An absent "required" key also reads as false. The two flags are stored independently,
        // and this class does not tie one to the other.
        return mRequired;
    }

    /**
     * Is set required
     * @param mRequired is update required value to set
     */
    public void setRequired(boolean mRequired) {
        this.mRequired = mRequired;
    }

    /**
     * Get notes
     * @return returns notes
     */
    public String getNotes() {
        return mNotes;
    }

    /**
     * Set Notes
     * @param mNotes notes value to set
     */
    public void setNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    /**
     * Get download url
     * @return returns download url
     */
    public String getDownloadUrl() {
        // The URL is kept as a plain string, not parsed or checked. It is null when the key is
        // absent.
        return mDownloadUrl;
    }

    /**
     * Set download url
     * @param mDownloadUrl download url value to set
     */
    public void setDownloadUrl(String mDownloadUrl) {
        this.mDownloadUrl = mDownloadUrl;
    }
}
