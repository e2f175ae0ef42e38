/*
 * A form element holding an ordered list of pages; it counts as a container but keeps pages, not
 * children.
 */
package com.bririzo.merp.ui.util.form;

import java.util.ArrayList;
import java.util.List;

public class Notebook extends FormElement {
    private List<Page> mPages = new ArrayList<>();

    public List<Page> getPages() {
        return mPages;
    }

    @Override
    public boolean isContainer() {
        return true;
    }
}
