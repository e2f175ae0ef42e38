package com.bririzo.merp.remote.dto.request;

import java.io.Serializable;

/**
 * Paging of a search: the offset of the first record, the page size (0 for all records) and the
 * sort order ("name ASC, id DESC"; empty for the model's default order).
 */
public class ErpPageController implements Serializable {

    private int mOffset;
    private int mLimit;
    private String mSort;

    public ErpPageController(int offset, int limit, String order) {
        mOffset = offset;
        mLimit = limit;
        mSort = order;
    }

    /**
     * All records from the first one, in the model's default order.
     */
    public static ErpPageController unlimitedUnsorted() {
        return new ErpPageController(0, 0, "");
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * The page size; 0 means no limit.
     */
    public int getLimit() {
        return mLimit;
    }

    public String getSort() {
        return mSort;
    }

    public void setSort(String sort) {
        mSort = sort;
    }
}
