package com.bririzo.merp.remote.dto.response.model;

import com.bririzo.merp.model.toolbar.Toolbar;
import com.bririzo.merp.model.toolbar.ToolbarTypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A view definition as fields_view_get returns it: the arch XML, the fields it shows, the model,
 * and the toolbar actions (print and more) when asked for.
 */
public class ErpDataset implements Serializable {

    @SerializedName("arch")
    private String mArch;

    @SerializedName("fields")
    private HashMap<String, ErpField> mFields;

    @SerializedName("model")
    private String mModel;

    @SerializedName("name")
    private String mName;

    @SerializedName("view_id")
    private ErpId mViewId;

    @SerializedName("type")
    private String mType;

    /**
     * Read with ToolbarTypeAdapter; null when the server sent no toolbar.
     */
    @SerializedName("toolbar")
    @JsonAdapter(ToolbarTypeAdapter.class)
    private Toolbar mToolBar;

    public ErpDataset() {
    }

    public String getArch() {
        return mArch;
    }

    public void setArch(String arch) {
        mArch = arch;
    }

    /**
     * The field definitions keyed by field name; never null.
     */
    public HashMap<String, ErpField> getFields() {
        if (mFields == null) {
            mFields = new HashMap<>();
        }
        return mFields;
    }

    public void setFields(HashMap<String, ErpField> fields) {
        mFields = fields;
    }

    public String getModel() {
        return mModel;
    }

    public String getName() {
        return mName;
    }

    public ErpId getViewId() {
        return mViewId;
    }

    /**
     * The view type ("form", "tree", ...) as the server names it.
     */
    public String getType() {
        return mType;
    }

    public Toolbar getToolBar() {
        return mToolBar;
    }
}
