package com.bririzo.merp.billing;

import java.io.Serializable;

/**
 * A store product (SKU) that a purchase token is bought for.
 */
public class ProductSku implements Serializable {
    /**
     * The product id as the store knows it; sent with token assignments.
     */
    public final String sku;

    public ProductSku(String sku) {
        this.sku = sku;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProductSku && (sku == null ? ((ProductSku) o).sku == null : sku.equals(((ProductSku) o).sku));
    }

    @Override
    public int hashCode() {
        return sku != null ? sku.hashCode() : 0;
    }

    @Override
    public String toString() {
        return sku;
    }
}
