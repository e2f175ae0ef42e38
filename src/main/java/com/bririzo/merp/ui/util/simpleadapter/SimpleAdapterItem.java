package com.bririzo.merp.ui.util.simpleadapter;

/**
 * One row of a {@link SimpleAdapter}: a title and an optional subtitle.
 */
public class SimpleAdapterItem {

    private String mTitle;
    private String mSubTitle;

    public SimpleAdapterItem(String title, String subTitle) {
        mTitle = title;
        mSubTitle = subTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }
}
