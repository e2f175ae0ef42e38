/*
 * Pairs a name with an Android View through plain getters and setters with no checks; both stay
 * null after the no-argument constructor.
 */
package com.bririzo.merp.ui.util.form;

import android.view.View;

public class TabView {
    private String mName;
    private View mView;

    public TabView(String name, View view) {
        this.mName = name;
        this.mView = view;
    }

    public TabView() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        this.mView = view;
    }
}
