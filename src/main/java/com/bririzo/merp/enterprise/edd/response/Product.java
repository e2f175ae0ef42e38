/*
 * Holds a product listing read from JSON by Gson. The top-level "products" array becomes a list of
 * ProductItem objects, each carrying a package name and a nested ProductInfo with text, dates and
 * flags. Callers read the list, then each item's info; the code only maps and returns fields.
 * Every field carries @Expose, so the mapping still holds when Gson is set to exclude unannotated
 * fields.
 */
package com.bririzo.merp.enterprise.edd.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable
{

    /**
     * Stays null when the JSON has no "products" key, so callers must check before iterating.
     */
    @SerializedName("products")
    @Expose
    private List<ProductItem> products = null;

    public List<ProductItem> getProducts() {
        return products;
    }

    public void setProducts(List<ProductItem> products) {
        this.products = products;
    }

    /**
     * Non-static inner class; each element of the "products" array maps to one instance.
     */
    public class ProductItem {

        @SerializedName("info")
        @Expose
        private ProductInfo info;
        /**
         * Typed as Object, so Gson fills this field and pricing with generic maps, lists or
         * primitives rather than a fixed shape; neither has a getter here.
         */
        @SerializedName("licensing")
        @Expose
        private Object licensing;
        @SerializedName("package_name")
        @Expose
        private String packageName;
        @SerializedName("pricing")
        @Expose
        private Object pricing;

        public ProductInfo getInfo() {
            return info;
        }


        public String getPackageName() {
            return packageName;
        }


    }

    public class ProductInfo {

        /**
         * Boxed Boolean, so it is null rather than false when the key is absent; the same holds
         * for tags and id.
         */
        @SerializedName("category")
        @Expose
        private Boolean category;
        @SerializedName("content")
        @Expose
        private String content;
        /**
         * Dates are kept as raw strings; nothing here parses them or checks their format.
         */
        @SerializedName("create_date")
        @Expose
        private String createDate;
        @SerializedName("excerpt")
        @Expose
        private String excerpt;
        @SerializedName("id")
        @Expose
        private Integer id;
        @SerializedName("link")
        @Expose
        private String link;
        @SerializedName("modified_date")
        @Expose
        private String modifiedDate;
        @SerializedName("slug")
        @Expose
        private String slug;
        @SerializedName("status")
        @Expose
        private String status;
        @SerializedName("tags")
        @Expose
        private Boolean tags;
        @SerializedName("thumbnail")
        @Expose
        private String thumbnail;
        @SerializedName("title")
        @Expose
        private String title;

        public Integer getId() {
            return id;
        }

        public String getSlug() {
            return slug;
        }

        public String getTitle() {
            return title;
        }


        public String getCreateDate() {
            return createDate;
        }


        public String getModifiedDate() {
            return modifiedDate;
        }

        public String getStatus() {
            return status;
        }

        public String getLink() {
            return link;
        }

        public String getContent() {
            return content;
        }

        public String getExcerpt() {
            return excerpt;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public Boolean getCategory() {
            return category;
        }

        public Boolean getTags() {
            return tags;
        }

    }

}
