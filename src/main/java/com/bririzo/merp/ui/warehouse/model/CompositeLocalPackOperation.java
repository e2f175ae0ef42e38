/*
 * Bundles a product variant, its template and a pack operation so the three can be sorted
 * together. Ordering is by the operation's location value first. Ties fall through to the
 * template's rack, then row, then case.
 */
package com.bririzo.merp.ui.warehouse.model;

import java.io.Serializable;

public class CompositeLocalPackOperation implements Comparable, Serializable {
    private ProductVariant mProduct;
    private ProductTemplate mTemplate;
    private PackOperation mOperation;

    public ProductVariant getProduct() {
        return mProduct;
    }

    public ProductTemplate getTemplate() {
        return mTemplate;
    }

    public PackOperation getOperation() {
        return mOperation;
    }

    public CompositeLocalPackOperation(ProductVariant product, ProductTemplate template, PackOperation operation) {
        mProduct = product;
        mTemplate = template;
        mOperation = operation;
    }

    @Override
    public int compareTo(Object object) {
        CompositeLocalPackOperation compareTo = (CompositeLocalPackOperation)object;

        // The location values are compared with their own compareTo, so a null operation, location
        // or value on either side throws NullPointerException here.
        int comparatorsValue = getOperation().getLocation().getValue().compareTo(compareTo.getOperation().getLocation().getValue());

        if (comparatorsValue == 0)
            comparatorsValue = compareDetails(this.getTemplate().getRack(), compareTo.getTemplate().getRack());

        if (comparatorsValue == 0)
            comparatorsValue = compareDetails(this.getTemplate().getRow(), compareTo.getTemplate().getRow());

        if (comparatorsValue == 0)
            comparatorsValue = compareDetails(this.getTemplate().getCase(), compareTo.getTemplate().getCase());

        return comparatorsValue;
    }

    /**
     * Nulls sort after any non-null string, and two nulls are equal; rack "A" against a null rack
     * gives -1, so "A" comes first. Non-null strings compare lexicographically, so "10" sorts
     * before "9".
     */
    private int compareDetails(String current, String compateTo) {
        if ((current == null) && (compateTo == null))
            return 0;
        if ((current == null) && (compateTo != null))
            return 1;
        if ((current != null) && (compateTo == null))
            return -1;
        return current.compareTo(compateTo);
    }
}
