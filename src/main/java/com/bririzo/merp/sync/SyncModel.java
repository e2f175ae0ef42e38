/*
 * Serializable pair of a display title and a model name, with a no-argument constructor and
 * setters so either value can be filled in after creation.
 */
package com.bririzo.merp.sync;

import java.io.Serializable;

public class SyncModel implements Serializable {
    private String mTitle;
    private String mModelName;

    public SyncModel() {
    }

    public SyncModel(final String title, final String model) {
        mTitle = title;
        mModelName = model;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(final String model) {
        mModelName = model;
    }
}
