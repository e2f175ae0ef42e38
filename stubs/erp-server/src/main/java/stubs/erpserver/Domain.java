/*
 * ERP server stand-in: evaluates search domains the way the ERP server does, on in-memory records.
 * A domain is a list in prefix notation: "&", "|" and "!" operators and [field, operator, value] leaves,
 * consecutive terms joined by AND. Operators: = != <> < > <= >= in, not in, like, not like, ilike,
 * not ilike, =like, =ilike, child_of, parent_of. Fields may be dotted paths through relations;
 * many2one values compare by id (or by name for text operators); to-many leaves match when any
 * linked record matches. Test support only: it is not the real server.
 */
package stubs.erpserver;

import stubs.erpserver.RecordStore.Field;
import stubs.erpserver.RecordStore.Model;
import stubs.erpserver.RecordStore.RpcError;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Turns a prefix-notation domain into one predicate over row maps. Terms are read last to first:
 * leaves and operators push and pop predicates on a stack, and whatever remains is ANDed together,
 * so [A, B] and ["&", A, B] give the same test. Leaves on dotted or related paths recurse into the
 * linked model and match when any linked row passes. child_of and parent_of first collect the
 * whole id family by walking the model's parent field. Relational leaves compare linked ids, or
 * display names for non-numeric text, and negative operators invert the positive result. Scalar
 * leaves go through compare, which treats null, empty text, and False against a non-Boolean
 * operand as empty. Malformed terms, missing operands and unknown operators raise RpcError with
 * ValueError.
 */
final class Domain {

    private Domain() {
    }

    static boolean matches(RecordStore store, Model model, Map<String, Object> row, List<Object> domain) {
        return compile(store, model, domain).test(row);
    }

    /** Builds a predicate from a domain; evaluation runs from the end, as the server's parser does. */
    static Predicate<Map<String, Object>> compile(RecordStore store, Model model, List<Object> domain) {
        Deque<Predicate<Map<String, Object>>> stack = new ArrayDeque<>();
        List<Object> terms = new ArrayList<>(domain == null ? Collections.emptyList() : domain);
        Collections.reverse(terms);
        for (Object term : terms) {
            if ("!".equals(term)) {
                stack.push(pop(stack, term).negate());
            } else if ("&".equals(term) || "|".equals(term)) {
                Predicate<Map<String, Object>> first = pop(stack, term);
                Predicate<Map<String, Object>> second = pop(stack, term);
                stack.push("&".equals(term) ? first.and(second) : first.or(second));
            } else if (term instanceof List && ((List<?>) term).size() == 3) {
                List<?> leaf = (List<?>) term;
                stack.push(leaf(store, model, leaf.get(0), String.valueOf(leaf.get(1)).toLowerCase(), leaf.get(2)));
            } else {
                throw new RpcError("ValueError", "Invalid domain term " + term);
            }
        }
        Predicate<Map<String, Object>> result = row -> true;
        while (!stack.isEmpty()) {
            result = result.and(stack.pop());
        }
        return result;
    }

    private static Predicate<Map<String, Object>> pop(Deque<Predicate<Map<String, Object>>> stack, Object operator) {
        if (stack.isEmpty()) {
            throw new RpcError("ValueError", "Invalid domain: operator " + operator + " lacks an operand");
        }
        return stack.pop();
    }

    private static Predicate<Map<String, Object>> leaf(RecordStore store, Model model, Object left, String operator, Object right) {
        if (!(left instanceof String)) {
            // Constant leaves such as (1, '=', 1) and (0, '=', 1).
            boolean constant = compare(left, operator, right);
            return row -> constant;
        }
        String path = (String) left;
        int dot = path.indexOf('.');
        Field field = store.field(model, dot < 0 ? path : path.substring(0, dot));
        if (field.mRelated != null) {
            // A related field is searched through its path, so a to-many link matches on any record.
            return leaf(store, model, field.mRelated + (dot < 0 ? "" : path.substring(dot)), operator, right);
        }
        if (dot > 0) {
            if (!field.isRelational()) {
                throw new RpcError("ValueError", "Invalid field path " + path + " on model " + store.served(model.mName));
            }
            Model relation = store.mModels.get(field.mRelation);
            Predicate<Map<String, Object>> rest = leaf(store, relation, path.substring(dot + 1), operator, right);
            return row -> {
                for (Long id : RecordStore.ids(store.get(model, row, field))) {
                    var linked = store.row(relation, id);
                    if (linked != null && rest.test(linked)) {
                        return true;
                    }
                }
                return false;
            };
        }
        Object operand = field.mModelName && right instanceof String && store.canonical((String) right) != null
                ? store.canonical((String) right) : right;
        if (operator.equals("child_of") || operator.equals("parent_of")) {
            Model tree = field.isRelational() ? store.mModels.get(field.mRelation) : model;
            Set<Long> family = family(store, tree, operand, operator.equals("child_of"));
            return row -> {
                for (Long id : RecordStore.ids(store.get(model, row, field))) {
                    if (family.contains(id)) {
                        return true;
                    }
                }
                return false;
            };
        }
        if (field.isRelational()) {
            return row -> relational(store, field, store.get(model, row, field), operator, operand);
        }
        return row -> compare(store.get(model, row, field), operator, operand);
    }

    /** many2one, one2many and many2many leaves. */
    private static boolean relational(RecordStore store, Field field, Object value, String operator, Object operand) {
        var linked = RecordStore.ids(value);
        boolean negative = operator.equals("!=") || operator.equals("<>") || operator.startsWith("not");
        String positive = negative ? (operator.equals("!=") || operator.equals("<>") ? "=" : operator.substring(4)) : operator;
        boolean found;
        if (operand == null || Boolean.FALSE.equals(operand)
                || (operand instanceof List && ((List<?>) operand).isEmpty() && positive.equals("="))) {
            found = linked.isEmpty();
        } else if (operand instanceof String && !((String) operand).matches("\\d+")) {
            // A text operand is matched against the linked records' names.
            found = false;
            for (Long id : linked) {
                String name = store.displayName(field.mRelation, id);
                found |= compare(name, positive.equals("=") ? "=" : positive.equals("in") ? "in" : positive, operand);
            }
        } else if (positive.equals("=") || positive.equals("in")) {
            var wanted = RecordStore.list(operand);
            found = false;
            for (Object item : wanted) {
                if (item == null || Boolean.FALSE.equals(item)) {
                    found |= linked.isEmpty();
                } else {
                    found |= linked.contains(RecordStore.id(item));
                }
            }
        } else {
            found = false;
            for (Long id : linked) {
                found |= compare(id, positive, operand);
            }
        }
        return negative != found;
    }

    /** Scalar comparison as the database does it; empty values only equal False. */
    static boolean compare(Object value, String operator, Object operand) {
        boolean empty = value == null || Boolean.FALSE.equals(value) && !(operand instanceof Boolean) || "".equals(value);
        switch (operator) {
            case "=":
            case "==":
                if (operand == null || Boolean.FALSE.equals(operand)) {
                    return empty || Boolean.FALSE.equals(value);
                }
                return !empty && same(value, operand);
            case "!=":
            case "<>":
                return !compare(value, "=", operand);
            case "in":
            case "not in": {
                boolean found = false;
                for (Object item : RecordStore.list(operand)) {
                    found |= compare(value, "=", item);
                }
                return operator.equals("in") == found;
            }
            case "<":
            case ">":
            case "<=":
            case ">=": {
                if (value == null || operand == null || Boolean.FALSE.equals(operand)) {
                    return false;
                }
                int order = RecordStore.compareValues(value, operand instanceof Number || !(value instanceof Number) ? operand : RecordStore.num(operand));
                return operator.equals("<") ? order < 0 : operator.equals(">") ? order > 0 : operator.equals("<=") ? order <= 0 : order >= 0;
            }
            case "like":
            case "ilike":
            case "=like":
            case "=ilike":
            case "not like":
            case "not ilike": {
                boolean negative = operator.startsWith("not ");
                String kind = negative ? operator.substring(4) : operator;
                if (empty) {
                    return negative;
                }
                boolean wrap = !kind.startsWith("=");
                String pattern = like(String.valueOf(operand), wrap);
                int flags = kind.contains("ilike") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                boolean found = Pattern.compile(pattern, flags | Pattern.DOTALL).matcher(value.toString()).matches();
                return negative != found;
            }
            default:
                throw new RpcError("ValueError", "Invalid domain operator " + operator);
        }
    }

    private static boolean same(Object value, Object operand) {
        if (value instanceof Number || operand instanceof Number) {
            try {
                return RecordStore.num(value) == RecordStore.num(operand);
            } catch (RpcError e) {
                return false;
            }
        }
        if (value instanceof Boolean || operand instanceof Boolean) {
            return Boolean.TRUE.equals(value) == Boolean.TRUE.equals(operand);
        }
        return value.toString().equals(operand.toString());
    }

    /** SQL LIKE pattern to a regular expression: % any text, _ one character. */
    private static String like(String operand, boolean wrap) {
        StringBuilder regex = new StringBuilder(wrap ? ".*" : "");
        for (char c : operand.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.append(wrap ? ".*" : "").toString();
    }

    /** The ids below (child_of) or above (parent_of) the given ones, themselves included. */
    static Set<Long> family(RecordStore store, Model model, Object operand, boolean down) {
        Set<Long> result = new HashSet<>();
        List<Long> start = new ArrayList<>();
        if (operand instanceof String && !((String) operand).matches("\\d+")) {
            for (var pair : store.nameSearch(model, (String) operand, null, "ilike", 0)) {
                start.add((Long) pair[0]);
            }
        } else {
            start.addAll(RecordStore.ids(operand));
        }
        String parent = model.mParent;
        Deque<Long> pending = new ArrayDeque<>(start);
        while (!pending.isEmpty()) {
            Long id = pending.pop();
            if (!result.add(id) || parent == null) {
                continue;
            }
            if (down) {
                for (var row : store.table(model).values()) {
                    if (id.equals(row.get(parent))) {
                        pending.push((Long) row.get("id"));
                    }
                }
            } else {
                var row = store.row(model, id);
                if (row != null && row.get(parent) != null) {
                    pending.push((Long) row.get(parent));
                }
            }
        }
        return result;
    }
}
