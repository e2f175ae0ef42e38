/*
 * Callback contract for relation fields: reports a changed view and supplies the editable and
 * parent records.
 */
package com.bririzo.merp.ui.util.components;

import android.view.View;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public interface RelationValueChangedListener {
    void valueChanged(View view);
    ErpRecord getEditableModel();
    ErpRecord getParentModel();
}
