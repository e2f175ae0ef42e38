package com.bririzo.merp.ui.util;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

/**
 * Gives form components the record shown by their form and its parent record, against which
 * domains and contexts of the view arch are evaluated.
 */
public interface ModelProvider {

    /**
     * @return the record shown by the form
     */
    ErpRecord getModel();

    /**
     * @return the parent record (of an embedded x2many form), or an empty record
     */
    ErpRecord getParentModel();
}
