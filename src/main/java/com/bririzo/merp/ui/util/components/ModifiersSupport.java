package com.bririzo.merp.ui.util.components;

import android.view.View;

/**
 * A form view whose state follows the field modifiers of the view arch ("invisible", "required",
 * "readonly"), re-evaluated against the edited record each time it changes.
 */
public interface ModifiersSupport {

    /**
     * @return the view itself, as added to the form
     */
    View getView();

    /**
     * @param visibilityModifier value of the "invisible" modifier: true hides the view
     */
    void setVisibilityModifier(boolean visibilityModifier);

    /**
     * @param requiredModifier value of the "required" modifier: true marks the field as required
     */
    void setRequiredModifier(boolean requiredModifier);

    /**
     * @param readOnlyModifier value of the "readonly" modifier: true locks the field for editing
     */
    void setReadOnlyModifier(boolean readOnlyModifier);
}
