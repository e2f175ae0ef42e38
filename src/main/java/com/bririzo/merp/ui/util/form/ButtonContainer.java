/*
 * Form element container with one primary button; EditFormBuilder renders its children inside that
 * button.
 */
package com.bririzo.merp.ui.util.form;

public class ButtonContainer extends FormElementContainer {

    private FormButton primaryButton;

    public FormButton getPrimaryButton() {
        return primaryButton;
    }

    public void setPrimaryButton(FormButton primaryButton) {
        this.primaryButton = primaryButton;
    }
}
