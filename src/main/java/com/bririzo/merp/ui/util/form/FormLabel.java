package com.bririzo.merp.ui.util.form;

/**
 * A standalone {@code <label string="..."/>} of a form arch (one without "for"), shown as a line
 * of text among the fields.
 */
public class FormLabel extends FormElement {

    private final String mText;

    public FormLabel(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public boolean isContainer() {
        return false;
    }
}
