/*
 * A notebook page: a container with a title.
 */
package com.bririzo.merp.ui.util.form;

import com.bririzo.merp.util.ValueHelper;

public class Page extends FormElementContainer {
    private String mTitle;

    public Page() {
    }

    public Page(String name) {
        super(name);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;

        // Only titles that start with an underscore are changed, and then every underscore goes:
        // "_Other_Info" becomes "OtherInfo".
        if (!ValueHelper.isEmpty(title) && mTitle.startsWith("_")) {
            mTitle = mTitle.replace("_", "");
        }
    }
}
