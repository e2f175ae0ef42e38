package com.bririzo.merp.model.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builders of search domains in the server's prefix notation. A leaf is an Object[]
 * {field, operator, value}; a domain is an Object[] of leaves and the logical operators "&", "|"
 * and "!". Gson writes both as JSON arrays.
 */
public final class OEDomain {

    private static final String AND = "&";
    private static final String OR = "|";
    private static final String NOT = "!";

    private OEDomain() {
    }

    /**
     * A leaf {field, operator, value}.
     */
    private static Object[] leaf(String field, String operator, Object value) {
        return new Object[]{field, operator, value};
    }

    public static Object[] eq(String field, Object value) {
        return leaf(field, "=", value);
    }

    public static Object[] iLike(String field, String value) {
        return leaf(field, "ilike", value);
    }

    public static Object[] lte(String field, Object value) {
        return leaf(field, "<=", value);
    }

    public static Object[] gte(String field, Object value) {
        return leaf(field, ">=", value);
    }

    public static Object[] in(String field, Object[] values) {
        return leaf(field, "in", values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values)));
    }

    public static Object[] in(String field, Collection<?> values) {
        return leaf(field, "in", values == null ? new ArrayList<>() : new ArrayList<>(values));
    }

    /**
     * A domain of the given leaves and operators (leaves alone are joined by AND). A single leaf
     * passed alone is wrapped, so create(eq("id", 5)) gives [["id", "=", 5]].
     */
    public static Object[] create(Object... leaves) {
        if (leaves == null) {
            return new Object[0];
        }
        if (isLeaf(leaves)) {
            return new Object[]{leaves};
        }
        return Arrays.copyOf(leaves, leaves.length);
    }

    /**
     * The OR of all criteria: n - 1 "|" operators followed by the criteria. One criterion gives
     * itself, none an empty domain.
     */
    public static Object[] or(List<?> criteria) {
        if (criteria == null || criteria.isEmpty()) {
            return new Object[0];
        }
        List<Object> result = new ArrayList<>(criteria.size() * 2);
        for (int i = 1; i < criteria.size(); i++) {
            result.add(OR);
        }
        result.addAll(criteria);
        return result.toArray();
    }

    /**
     * The OR of the given criteria, as or(List). A single leaf passed alone counts as one
     * criterion.
     */
    public static Object[] or(Object... criteria) {
        if (criteria == null) {
            return new Object[0];
        }
        if (isLeaf(criteria)) {
            return new Object[]{criteria};
        }
        return or(Arrays.asList(criteria));
    }

    /**
     * True for an array shaped like one leaf: {field, operator, value} with a text field name
     * that is not a logical operator.
     */
    private static boolean isLeaf(Object[] items) {
        if (items.length != 3 || !(items[0] instanceof String) || !(items[1] instanceof String)) {
            return false;
        }
        String first = (String) items[0];
        if (AND.equals(first) || OR.equals(first) || NOT.equals(first)) {
            return false;
        }
        String second = (String) items[1];
        return !(AND.equals(second) || OR.equals(second) || NOT.equals(second));
    }
}
