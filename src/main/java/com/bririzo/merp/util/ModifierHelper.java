/*
 * Decides whether a view modifier applies to a record. checkBooleanModifier reads the named entry
 * and settles booleans and numbers at once. A string goes through ValueHelper.PyEval, and a list
 * or array (or an expression that evaluates to one) goes to matchDomain. matchDomain splits the
 * domain into terms and folds them on a stack. Each leaf goes through matchLeaf, which looks up
 * the field's value in the record and hands it to compare, which in turn uses same, order,
 * contains or like. The class holds no state.
 */
package com.bririzo.merp.util;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Evaluates the view modifiers (invisible, readonly, required, ...) of form and list elements
 * against a record. A modifier is a boolean, a domain the record must match, or (newer servers) a
 * Python expression over the record's fields.
 */
public final class ModifierHelper {

    private ModifierHelper() {
    }

    /**
     * @param name      the modifier, e.g. "invisible"
     * @param modifiers the element's modifiers; null means none
     * @param record    the record the element shows
     * @return whether the modifier applies to the record; false when the element does not have it
     */
    public static boolean checkBooleanModifier(String name, Map modifiers, ErpRecord record) {
        // With no modifier map or no name, nothing applies.
        if (modifiers == null || name == null) {
            return false;
        }
        Object value = modifiers.get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any nonzero number counts as true, so 0 and 0.0 give false and 1 or 2.5 give true.
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        try {
            if (value instanceof CharSequence) {
                String text = value.toString().trim();
                if (text.isEmpty()) {
                    return false;
                }
                Object evaluated = ValueHelper.PyEval.evaluate(text, record, null);
                // An expression can evaluate to a domain, e.g. a list of (field, operator, value)
                // triples, which is then matched like a literal domain.
                if (evaluated instanceof List || evaluated instanceof Object[]) {
                    return matchDomain(evaluated, record);
                }
                return ValueHelper.PyEval.truthy(evaluated);
            }
            if (value instanceof List || value instanceof Object[]) {
                return matchDomain(value, record);
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from evaluation or matching is logged here, and the method then
            // returns false, so the modifier is treated as not applying.
            Logger.e("ModifierHelper", "Unreadable modifier " + name + ": " + value, e);
        }
        return false;
    }

    /**
     * Whether the record matches the domain (prefix notation, implicit "and" between terms).
     */
    static boolean matchDomain(Object domain, ErpRecord record) {
        List<Object> terms = new ArrayList<>();
        if (domain instanceof Object[]) {
            Object[] array = (Object[]) domain;
            // A bare leaf such as {"state", "=", "done"} must become a single term; otherwise its
            // three items would be read as three separate terms.
            if (isLeaf(array)) {
                terms.add(array);
            } else {
                terms.addAll(Arrays.asList(array));
            }
        } else if (domain instanceof Collection) {
            terms.addAll((Collection<?>) domain);
        }
        // An empty domain matches every record.
        if (terms.isEmpty()) {
            return true;
        }
        // Evaluate right to left on a stack, as prefix notation allows.
        Deque<Boolean> stack = new ArrayDeque<>();
        // Example: for ["|", A, B], B is pushed, then A, and "|" pops A and B and pushes A || B.
        // "!" negates the single value on top.
        for (int i = terms.size() - 1; i >= 0; i--) {
            Object term = terms.get(i);
            if ("!".equals(term)) {
                stack.push(!pop(stack));
            } else if ("&".equals(term)) {
                boolean a = pop(stack);
                boolean b = pop(stack);
                stack.push(a && b);
            } else if ("|".equals(term)) {
                boolean a = pop(stack);
                boolean b = pop(stack);
                stack.push(a || b);
            } else {
                stack.push(matchLeaf(term, record));
            }
        }
        // Whatever is left on the stack is combined with AND, which gives the implicit "and": [A,
        // B] leaves two values and yields A && B.
        boolean result = true;
        while (!stack.isEmpty()) {
            result &= stack.pop();
        }
        return result;
    }

    private static boolean pop(Deque<Boolean> stack) {
        // An empty stack gives true, so an operator that lacks operands treats the missing ones as
        // matching.
        return stack.isEmpty() || stack.pop();
    }

    private static boolean isLeaf(Object[] array) {
        // A leaf has exactly three items, a string operator in the middle, and a first item that
        // is not itself nested; this tells {"a", "=", 1} apart from a domain of three terms.
        return array.length == 3 && array[1] instanceof String && !(array[0] instanceof Object[])
                && !(array[0] instanceof Collection);
    }

    private static boolean matchLeaf(Object term, ErpRecord record) {
        Object[] leaf;
        if (term instanceof Object[]) {
            leaf = (Object[]) term;
        } else if (term instanceof List) {
            leaf = ((List<?>) term).toArray();
        } else {
            // A term that is neither an array nor a list matches only when it is Boolean.TRUE. A
            // list or array of any length other than three always matches.
            return Boolean.TRUE.equals(term);
        }
        if (leaf.length != 3) {
            return true;
        }
        Object left;
        // A string on the left is a field name. If the record is null or lacks the field, the
        // value is False; otherwise it is the record's value passed through PyEval.fieldValue, as
        // the right-hand value also is.
        if (leaf[0] instanceof String) {
            String field = (String) leaf[0];
            left = record != null && record.contains(field)
                    ? ValueHelper.PyEval.fieldValue(record.get(field)) : Boolean.FALSE;
        } else {
            left = leaf[0];
        }
        // The operator is lowercased, so "NOT IN" and "not in" match the same case.
        String operator = String.valueOf(leaf[1]).toLowerCase(Locale.ROOT);
        return ValueHelper.PyEval.truthy(compare(left, operator, ValueHelper.PyEval.fieldValue(leaf[2])));
    }

    /**
     * Applies a comparison operator (Python and domain operators) to two values.
     */
    static Object compare(Object left, String operator, Object right) {
        // Unknown operators give TRUE. "child_of" and "parent_of" behave exactly like "in".
        switch (operator) {
            case "=":
            case "==":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "<":
                return order(left, right) < 0;
            case ">":
                return order(left, right) > 0;
            case "<=":
                return order(left, right) <= 0;
            case ">=":
                return order(left, right) >= 0;
            case "in":
            case "child_of":
            case "parent_of":
                return contains(right, left);
            case "not in":
                return !contains(right, left);
            case "like":
            case "=like":
                return like(left, right, false);
            case "ilike":
            case "=ilike":
                return like(left, right, true);
            case "not like":
                return !like(left, right, false);
            case "not ilike":
                return !like(left, right, true);
            default:
                return Boolean.TRUE;
        }
    }

    private static boolean same(Object a, Object b) {
        // null and False count as equal to each other. Numbers compare as doubles, so 1 equals
        // 1.0, and a Boolean against a number counts as 1 or 0, so true equals 1. Arrays become
        // lists so that their elements are compared.
        if (isFalse(a) && isFalse(b)) {
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Boolean && b instanceof Number) {
            return ((Boolean) a ? 1 : 0) == ((Number) b).doubleValue();
        }
        if (b instanceof Boolean && a instanceof Number) {
            return ((Boolean) b ? 1 : 0) == ((Number) a).doubleValue();
        }
        if (a instanceof Object[]) {
            a = Arrays.asList((Object[]) a);
        }
        if (b instanceof Object[]) {
            b = Arrays.asList((Object[]) b);
        }
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isFalse(Object value) {
        return value == null || Boolean.FALSE.equals(value);
    }

    private static int order(Object a, Object b) {
        // Numbers compare by value. Otherwise null or False sorts below any other value.
        // Everything else compares by its text, so "10" sorts before "9".
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (isFalse(a) || isFalse(b)) {
            return isFalse(a) && isFalse(b) ? 0 : (isFalse(a) ? -1 : 1);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean contains(Object container, Object value) {
        // A string container means substring search. A Map means key lookup by the value's text. A
        // collection value matches if any of its items is in the container, e.g. [2, 5] in [1, 2]
        // is true. A non-container falls back to equality.
        if (container instanceof CharSequence && value != null) {
            return container.toString().contains(String.valueOf(value));
        }
        Collection<?> items = null;
        if (container instanceof Collection) {
            items = (Collection<?>) container;
        } else if (container instanceof Object[]) {
            items = Arrays.asList((Object[]) container);
        } else if (container instanceof Map) {
            return ((Map<?, ?>) container).containsKey(String.valueOf(value));
        }
        if (items == null) {
            return same(container, value);
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (contains(items, item)) {
                    return true;
                }
            }
            return false;
        }
        for (Object item : items) {
            if (same(item, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object value, Object pattern, boolean ignoreCase) {
        // A null or False value never matches.
        if (isFalse(value) || pattern == null) {
            return false;
        }
        String text = String.valueOf(value);
        // "%" and "_" are removed and the rest must occur anywhere in the text, e.g. the pattern
        // "WH%01" becomes "WH01".
        String needle = String.valueOf(pattern).replace("%", "").replace("_", "");
        if (ignoreCase) {
            text = text.toLowerCase(Locale.ROOT);
            needle = needle.toLowerCase(Locale.ROOT);
        }
        return text.contains(needle);
    }
}
