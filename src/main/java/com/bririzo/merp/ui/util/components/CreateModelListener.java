package com.bririzo.merp.ui.util.components;

import com.bririzo.merp.remote.dto.response.model.ErpId;

/**
 * Defines methods that are used when user creates a new instance of entity inside another form
 */
public interface CreateModelListener {
    /**
     * Callback executed when edit model form is closed
     * @param params Form callback params
     * @param id id of the edited record
     */
    void modelEdited(Object params, ErpId id);

    /**
     * Callback executed when create model form is closed
     * @param params Form callback params
     * @param succeed if form was submitted successfully then true, else false
     */
    void modelCreated(Object params, boolean succeed);
}
