/*
 * ERP server stand-in: the view, action and menu side of the ERP server. Builds fields_view_get and
 * get_views replies from the ir.ui.view records of data.json (or a default arch when a model has
 * none of the asked type), with field definitions, embedded x2many sub-views and, up to version 16,
 * the JSON "modifiers" attribute on each element (from 17 on, invisible/readonly/required as
 * expressions). Also shapes fields_get, action dicts and the menus of load_menus.
 * Test support only: it is not the real server.
 */
package stubs.erpserver;

import static stubs.erpserver.RecordStore.kv;
import static stubs.erpserver.RecordStore.list;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubs.erpserver.RecordStore.Field;
import stubs.erpserver.RecordStore.Model;
import stubs.erpserver.RecordStore.RpcError;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class Views {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> VIEW_TAGS = Arrays.asList("tree", "list", "form", "kanban", "search", "calendar");
    static final List<String> ACTION_MODELS = Arrays.asList("ir.actions.act_window", "ir.actions.server",
            "ir.actions.report", "ir.actions.client", "ir.actions.act_url");

    private final RecordStore mStore;

    Views(RecordStore store) {
        mStore = store;
    }

    // ---------------------------------------------------------------------------------------------
    // Field descriptions

    Map<String, Object> describe(Model model, Field field) {
        // Several keys here are fixed in this stub, unlike the real server, which gives them per
        // field. searchable is always true, company_dependent and manual are always false, and
        // depends is always an empty list. sortable simply copies whether the field is stored.
        var result = kv("type", field.mType, "string", field.mString, "name", field.mName, "readonly", field.mReadonly,
                "required", field.mRequired, "store", field.isStored(), "sortable", field.isStored(), "searchable", true,
                "company_dependent", false, "manual", false, "depends", new ArrayList<>());
        if (mStore.mMajor < 8) {
            // Servers before 8 describe each column as selectable.
            result.put("selectable", true);
        }
        if (field.mRelation != null) {
            // The domain and context of a relational field are always the empty "[]" and "{}" in
            // this stub, unlike the real server, which reports the field's own domain and context.
            result.putAll(kv("relation", mStore.served(field.mRelation), "domain", "[]", "context", "{}"));
        }
        if (field.mInverse != null) {
            result.put("relation_field", field.mInverse);
        }
        if (field.mRelated != null) {
            result.put("related", field.mRelated);
            Object selection = mStore.target(model, field).mExtra.get("selection");
            if (selection != null) {
                result.put("selection", selection);
            }
        }
        result.putAll(field.mExtra);
        return result;
    }

    Map<String, Object> fieldsGet(Model model, Collection<String> names, Collection<String> attributes) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (var field : model.mFields.values()) {
            if (!field.mSecret && (names == null || names.isEmpty() || names.contains(field.mName))) {
                Map<String, Object> description = describe(model, field);
                if (attributes != null && !attributes.isEmpty()) {
                    description.keySet().retainAll(attributes);
                }
                result.put(field.mName, description);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Views

    Map<String, Object> fieldsViewGet(Model model, Object viewId, String viewType, boolean toolbar) {
        String type = viewType == null || viewType.isEmpty() ? "form" : viewType.equals("list") ? "tree" : viewType;
        Model views = mStore.mModels.get("ir.ui.view");
        Map<String, Object> view;
        if (RecordStore.id(viewId) > 0) {
            view = mStore.existing(views, RecordStore.id(viewId));
            if (!model.mName.equals(view.get("model"))) {
                throw new RpcError("ValueError", "View " + viewId + " is not a view of " + mStore.served(model.mName));
            }
            type = (String) view.get("type");
        } else {
            var found = mStore.search(views, list(list("model", "=", model.mName), list("type", "=", type)), 0, 1, "priority, id");
            view = found.isEmpty() ? null : found.get(0);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        String arch = process(model, view != null ? (String) view.get("arch") : defaultArch(model, type), fields);
        var result = kv("arch", arch, "fields", fields, "model", mStore.served(model.mName), "name", view != null ? view.get("name") : "default",
                "type", type, "view_id", view != null ? view.get("id") : false, "field_parent", false);
        if (toolbar) {
            result.put("toolbar", toolbar(model));
        }
        return result;
    }

    /** The get_views reply (16+): {views: {type: {arch, id, model, toolbar, filters}}, models: {model: fields}}. */
    Map<String, Object> getViews(Model model, List<Object> requested, Map<String, Object> options) {
        Map<String, Object> views = new LinkedHashMap<>();
        for (Object pair : requested) {
            var item = list(pair);
            Map<String, Object> view = fieldsViewGet(model, item.get(0), (String) item.get(1), Boolean.TRUE.equals(options.get("toolbar")));
            var entry = kv("arch", view.get("arch"), "id", view.get("view_id"), "model", view.get("model"));
            if (view.containsKey("toolbar")) {
                entry.put("toolbar", view.get("toolbar"));
            }
            if ("search".equals(item.get(1)) && Boolean.TRUE.equals(options.get("load_filters"))) {
                entry.put("filters", filters(model, options.get("action_id")));
            }
            views.put((String) item.get(1), entry);
        }
        // Every field of the asked model is described here, and no other model. The real server
        // limits this to the fields its views use and adds entries for the models of x2many
        // fields.
        var fields = fieldsGet(model, null, null);
        return kv("views", views, "models", kv(mStore.served(model.mName), mStore.mMajor >= 17 ? kv("fields", fields) : fields));
    }

    /** The user's and everyone's saved filters of a model, as ir.filters get_filters returns them. */
    List<Object> filters(Model model, Object actionId) {
        Model filters = mStore.mModels.get("ir.filters");
        var domain = list(list("model_id", "=", model.mName), list("user_id", "in", list(mStore.mUid, false)));
        if (RecordStore.id(actionId) > 0) {
            domain.add(list("action_id", "in", list(RecordStore.id(actionId), false)));
        }
        List<Object> result = new ArrayList<>();
        for (var row : mStore.search(filters, domain, 0, null, null)) {
            result.add(mStore.read(filters, row, Arrays.asList("name", "is_default", "domain", "context", "user_id", "sort", "action_id", "model_id")));
        }
        return result;
    }

    /** The view the server makes up for a model that has none of the asked type. */
    private String defaultArch(Model model, String type) {
        String name = "<field name=\"" + model.mRecName + "\"/>";
        switch (type) {
            case "form": {
                StringBuilder arch = new StringBuilder("<form><sheet><group>");
                int count = 0;
                for (var field : model.mFields.values()) {
                    // The 12-field cap and the skipping of binary fields belong to this stub. The
                    // real server's default form lists each non-automatic field.
                    if (field.isStored() && !field.mType.equals("binary") && !field.mSecret && !field.mName.matches("id|create_.*|write_.*") && count++ < 12) {
                        arch.append("<field name=\"").append(field.mName).append("\"/>");
                    }
                }
                return arch.append("</group></sheet></form>").toString();
            }
            case "tree":
                return "<tree>" + name + "</tree>";
            case "search":
                return "<search>" + name + "</search>";
            case "kanban":
                return "<kanban><templates><t t-name=\"kanban-box\"><div class=\"oe_kanban_global_click\">" + name + "</div></t></templates></kanban>";
            case "calendar":
                for (var field : model.mFields.values()) {
                    if (field.mType.startsWith("date") && !field.mName.matches("create_.*|write_.*")) {
                        return "<calendar date_start=\"" + field.mName + "\" string=\"" + mStore.served(model.mName) + "\">" + name + "</calendar>";
                    }
                }
                // falls through: no date field to show
            default:
                throw RpcError.user("No default view of type '" + type + "' could be found!");
        }
    }

    private String process(Model model, String arch, Map<String, Object> fields) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(arch))).getDocumentElement();
            walk(model, root, fields);
            return serialize(root);
        } catch (RpcError e) {
            throw e;
        } catch (Exception e) {
            throw new RpcError("ValueError", "Invalid view arch: " + e.getMessage());
        }
    }

    /** Collects the view's fields (x2many sub-views under their field) and sets the modifiers. */
    private void walk(Model model, Element element, Map<String, Object> fields) throws Exception {
        applyModifiers(model, element);
        if (!element.getTagName().equals("field")) {
            for (var child : children(element)) {
                walk(model, child, fields);
            }
            return;
        }
        Field field = model.mFields.get(element.getAttribute("name"));
        if (field == null) {
            throw new RpcError("ValueError", "Field `" + element.getAttribute("name") + "` does not exist in " + mStore.served(model.mName));
        }
        Map<String, Object> description = describe(model, field);
        Map<String, Object> subViews = new LinkedHashMap<>();
        for (var child : children(element)) {
            if (VIEW_TAGS.contains(child.getTagName()) && field.mRelation != null) {
                Map<String, Object> subFields = new LinkedHashMap<>();
                walk(mStore.mModels.get(field.mRelation), child, subFields);
                subViews.put(child.getTagName().equals("list") ? "tree" : child.getTagName(), kv("arch", serialize(child), "fields", subFields));
            }
        }
        if (!subViews.isEmpty()) {
            description.put("views", subViews);
        }
        fields.put(field.mName, description);
    }

    private static List<Element> children(Element element) {
        List<Element> result = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** Merges invisible/readonly/required attributes, states and the field definition into the modifiers. */
    private void applyModifiers(Model model, Element element) {
        Map<String, Object> modifiers = element.hasAttribute("modifiers")
                ? RecordStore.Json.map(GSON.fromJson(element.getAttribute("modifiers"), JsonObject.class)) : new LinkedHashMap<>();
        boolean column = element.getParentNode() instanceof Element && ((Element) element.getParentNode()).getTagName().equals("tree");
        for (var name : new String[]{"invisible", "readonly", "required"}) {
            // Only the plain invisible, readonly and required attributes and states feed the
            // modifiers in this stub. An attrs attribute is ignored and left on the element,
            // unlike the real server before 17, which merges attrs into the modifiers.
            if (element.getAttribute(name).matches("1|(?i:true)")) {
                modifiers.putIfAbsent(column && name.equals("invisible") ? "tree_invisible" : name, true);
            }
        }
        if (element.hasAttribute("states")) {
            modifiers.putIfAbsent("invisible", RecordStore.wrap(list("state", "not in", new ArrayList<>(Arrays.asList(element.getAttribute("states").split(","))))));
        }
        Field field = element.getTagName().equals("field") ? model.mFields.get(element.getAttribute("name")) : null;
        if (field != null && field.mReadonly) {
            modifiers.putIfAbsent("readonly", true);
        }
        if (field != null && field.mRequired) {
            modifiers.putIfAbsent("required", true);
        }
        element.removeAttribute("modifiers");
        if (mStore.mMajor < 17) {
            if (!modifiers.isEmpty()) {
                element.setAttribute("modifiers", GSON.toJson(modifiers));
            }
            return;
        }
        element.removeAttribute("states");
        for (var entry : modifiers.entrySet()) {
            String name = entry.getKey().equals("tree_invisible") ? "column_invisible" : entry.getKey();
            if (Boolean.FALSE.equals(entry.getValue())) {
                element.removeAttribute(name);
            } else {
                element.setAttribute(name, Boolean.TRUE.equals(entry.getValue()) ? "1" : python(list(entry.getValue())));
            }
        }
    }

    /** A domain as the Python expression version 17 views carry, e.g. state == 'done' and qty > 0. */
    static String python(List<Object> domain) {
        Deque<String> stack = new ArrayDeque<>();
        List<Object> terms = new ArrayList<>(domain);
        Collections.reverse(terms);
        for (Object term : terms) {
            if ("!".equals(term)) {
                stack.push("not (" + stack.pop() + ")");
            } else if ("&".equals(term) || "|".equals(term)) {
                stack.push("(" + stack.pop() + ("&".equals(term) ? " and " : " or ") + stack.pop() + ")");
            } else {
                var leaf = list(term);
                String operator = String.valueOf(leaf.get(1)).replace("<>", "!=");
                stack.push(leaf.get(0) + " " + (operator.equals("=") ? "==" : operator) + " " + pythonValue(leaf.get(2)));
            }
        }
        return String.join(" and ", stack);
    }

    private static String pythonValue(Object value) {
        if (value == null || value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? "True" : "False";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            ((List<?>) value).forEach(item -> items.add(pythonValue(item)));
            return "[" + String.join(", ", items) + "]";
        }
        return value instanceof Number ? value.toString() : "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String serialize(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    /** Actions bound to a model: reports under "print", the others under "action". */
    Map<String, Object> toolbar(Model model) {
        List<Object> print = new ArrayList<>();
        List<Object> action = new ArrayList<>();
        for (var kind : new String[]{"ir.actions.report", "ir.actions.act_window", "ir.actions.server"}) {
            Model actions = mStore.mModels.get(kind);
            for (var row : mStore.table(actions).values()) {
                if (model.mName.equals(row.get("binding_model"))) {
                    (kind.equals("ir.actions.report") ? print : action).add(actionDict(actions, row));
                }
            }
        }
        return kv("print", print, "action", action, "relate", new ArrayList<>());
    }

    // ---------------------------------------------------------------------------------------------
    // Actions

    /** Finds an action by id, numeric string or xml id: {model, record}, or null. */
    Object[] findAction(Object reference) {
        long id = RecordStore.id(reference);
        if (id <= 0 && reference instanceof String) {
            var target = mStore.xmlid((String) reference);
            return target == null || !ACTION_MODELS.contains(target[0]) ? null
                    : new Object[]{mStore.mModels.get(target[0]), mStore.row((String) target[0], (Long) target[1])};
        }
        for (var kind : ACTION_MODELS) {
            if (mStore.row(kind, id) != null) {
                return new Object[]{mStore.mModels.get(kind), mStore.row(kind, id)};
            }
        }
        return null;
    }

    Map<String, Object> actionDict(Model model, Map<String, Object> row) {
        var action = mStore.read(model, row, null);
        action.keySet().removeAll(Arrays.asList("create_uid", "create_date", "write_uid", "write_date", "binding_model"));
        action.put("type", mStore.served(model.mName));
        if (row.get("binding_model") != null) {
            action.put("binding_model_id", mStore.served((String) row.get("binding_model")));
        }
        if (model.mName.equals("ir.actions.act_window")) {
            // views: [[view id or false, type], ...] from view_mode, the action's own view taking its type.
            List<Object> views = new ArrayList<>();
            Long viewId = (Long) row.get("view_id");
            String viewType = viewId == null ? null : (String) mStore.row("ir.ui.view", viewId).get("type");
            for (var mode : RecordStore.str(row.get("view_mode")).split(",")) {
                boolean own = mode.trim().equals(viewType);
                views.add(list(own ? (Object) viewId : false, mode.trim()));
                viewType = own ? null : viewType;
            }
            action.put("views", views);
            action.put("flags", kv());
        }
        return action;
    }

    /** An action opening a record form in a dialog, as button methods return. */
    Map<String, Object> formAction(String name, String canonical, Long resId, Map<String, Object> context) {
        var action = kv("name", name, "type", "ir.actions.act_window", "res_model", mStore.served(canonical), "view_mode", "form",
                "views", RecordStore.wrap(list(false, "form")), "view_id", false, "target", "new", "context", context);
        if (resId != null) {
            action.put("res_id", resId);
        }
        return action;
    }

    static Map<String, Object> closeAction() {
        return kv("type", "ir.actions.act_window_close");
    }

    // ---------------------------------------------------------------------------------------------
    // Menus

    /** The menus the user may see: no groups or one of the user's, and every parent visible too. */
    List<Map<String, Object>> visibleMenus() {
        Model menus = mStore.mModels.get("ir.ui.menu");
        var groups = mStore.groups(mStore.mUid);
        Set<Object> allowed = new HashSet<>();
        for (var row : mStore.table(menus).values()) {
            boolean open = RecordStore.ids(row.get("groups_id")).isEmpty();
            for (Long group : RecordStore.ids(row.get("groups_id"))) {
                open |= groups.contains(mStore.xmlidOf("res.groups", group));
            }
            if (open) {
                allowed.add(row.get("id"));
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (var row : mStore.sort(menus, new ArrayList<>(mStore.table(menus).values()), null)) {
            boolean visible = allowed.contains(row.get("id"));
            for (Map<String, Object> parent = row; visible && parent.get("parent_id") != null; parent = mStore.row(menus, (Long) parent.get("parent_id"))) {
                visible = allowed.contains(parent.get("parent_id"));
            }
            if (visible) {
                result.add(row);
            }
        }
        return result;
    }

    private Map<String, Object> menuNode(Map<String, Object> row, boolean withData) {
        Model menus = mStore.mModels.get("ir.ui.menu");
        String xmlid = mStore.xmlidOf("ir.ui.menu", (Long) row.get("id"));
        var node = kv("id", row.get("id"), "name", row.get("name"), "sequence", RecordStore.id(row.get("sequence")),
                "parent_id", mStore.wire(menus, menus.mFields.get("parent_id"), row.get("parent_id")),
                "action", row.get("action") == null ? false : row.get("action"), "web_icon", row.get("web_icon") == null ? false : row.get("web_icon"),
                "xmlid", xmlid == null ? "" : xmlid);
        if (withData) {
            node.put("web_icon_data", row.get("web_icon_data") == null ? false : row.get("web_icon_data"));
        }
        return node;
    }

    /** load_menus: a nested tree up to version 13, a map of menus by id with a "root" entry from 14 on. */
    Object loadMenus() {
        List<Map<String, Object>> visible = visibleMenus();
        if (mStore.mMajor < 14) {
            Map<String, Object> root = rootNode(visible, true);
            List<Object> all = new ArrayList<>();
            visible.forEach(row -> all.add(row.get("id")));
            root.put("all_menu_ids", all);
            return root;
        }
        var result = kv("root", kv("id", "root", "name", "root", "parent_id", false, "children", childIds(visible, null)));
        for (var row : visible) {
            Map<String, Object> node = menuNode(row, true);
            node.put("children", childIds(visible, (Long) row.get("id")));
            result.put(String.valueOf(row.get("id")), node);
        }
        return result;
    }

    Map<String, Object> rootNode(List<Map<String, Object>> visible, boolean withData) {
        return kv("id", false, "name", "root", "parent_id", list(-1, ""), "children", tree(visible, null, withData));
    }

    private List<Object> tree(List<Map<String, Object>> visible, Long parent, boolean withData) {
        List<Object> result = new ArrayList<>();
        for (Object id : childIds(visible, parent)) {
            Map<String, Object> node = menuNode(mStore.row("ir.ui.menu", (Long) id), withData);
            node.put("children", tree(visible, (Long) id, withData));
            result.add(node);
        }
        return result;
    }

    private static List<Object> childIds(List<Map<String, Object>> visible, Long parent) {
        List<Object> result = new ArrayList<>();
        for (var row : visible) {
            if (parent == null ? row.get("parent_id") == null : parent.equals(row.get("parent_id"))) {
                result.add(row.get("id"));
            }
        }
        return result;
    }

    /** The action a menu opens ({model, record}), or null. */
    Object[] menuAction(long menuId) {
        var menu = mStore.row("ir.ui.menu", menuId);
        return menu == null || menu.get("action") == null ? null : findAction(((String) menu.get("action")).split(",")[1]);
    }
}
