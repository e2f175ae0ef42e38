/*
 * ERP server stand-in: the model methods that /web/dataset/call_kw (and its older siblings) run on
 * the ERP server. ORM methods (search, search_read, search_count, read, name_get, name_search,
 * name_create, fields_get, fields_view_get, get_views, default_get, onchange, create, write, unlink,
 * copy, exists, web_search_read), mail thread methods (message_post, message_read, message_format,
 * set_message_starred, toggle_message_starred), user groups, menus, filters and xml ids; button
 * methods go to Operations. Test support only: it is not the real server.
 */
package stubs.erpserver;

import static stubs.erpserver.RecordStore.kv;
import static stubs.erpserver.RecordStore.list;

import stubs.erpserver.RecordStore.Field;
import stubs.erpserver.RecordStore.Model;
import stubs.erpserver.RecordStore.RpcError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Methods {

    private final RecordStore mStore;
    private final Views mViews;
    private final Operations mOperations;

    Methods(RecordStore store, Views views) {
        mStore = store;
        mViews = views;
        mOperations = new Operations(store, views, this);
    }

    Views views() {
        return mViews;
    }

    Operations operations() {
        return mOperations;
    }

    /** A positional argument, else the keyword argument of that name. */
    private static Object arg(List<Object> args, Map<String, Object> kwargs, int index, String name) {
        return args.size() > index ? args.get(index) : kwargs.get(name);
    }

    private static Integer integer(Object value) {
        return value == null || value instanceof Boolean ? null : (int) RecordStore.num(value);
    }

    private static List<String> names(Object value) {
        if (value == null || value instanceof Boolean) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (Object item : list(value)) {
            result.add(String.valueOf(item));
        }
        return result;
    }

    Object call(String modelName, String method, List<Object> args, Map<String, Object> kwargs) {
        Model model = mStore.model(modelName);
        int major = mStore.mMajor;
        Object ids = arg(args, kwargs, 0, "ids");
        switch (method) {
            case "search": {
                List<Map<String, Object>> rows = searchRead(model, arg(args, kwargs, 0, "domain"), arg(args, kwargs, 1, "offset"),
                        arg(args, kwargs, 2, "limit"), arg(args, kwargs, 3, "order"));
                if (Boolean.TRUE.equals(arg(args, kwargs, 4, "count"))) {
                    return (long) rows.size();
                }
                List<Object> result = new ArrayList<>();
                rows.forEach(row -> result.add(row.get("id")));
                return result;
            }
            case "search_count":
                return (long) searchRead(model, arg(args, kwargs, 0, "domain"), null, null, null).size();
            case "search_read":
                return readAll(model, searchRead(model, arg(args, kwargs, 0, "domain"), arg(args, kwargs, 2, "offset"),
                        arg(args, kwargs, 3, "limit"), arg(args, kwargs, 4, "order")), names(arg(args, kwargs, 1, "fields")));
            case "read": {
                mStore.check(model, "read", null);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Long id : RecordStore.ids(ids)) {
                    rows.add(mStore.existing(model, id));
                }
                return readAll(model, rows, names(arg(args, kwargs, 1, "fields")));
            }
            case "name_get":
                if (major >= 17) {
                    break;
                }
                List<Object> pairs = new ArrayList<>();
                for (Long id : RecordStore.ids(ids)) {
                    pairs.add(list(id, mStore.displayName(model, mStore.existing(model, id))));
                }
                return pairs;
            case "name_search": {
                List<Object> result = new ArrayList<>();
                Object name = arg(args, kwargs, 0, "name");
                Object limit = args.size() > 3 || kwargs.containsKey("limit") ? arg(args, kwargs, 3, "limit") : 100;
                for (var pair : mStore.nameSearch(model, name == null ? "" : name.toString(), arg(args, kwargs, 1, "args"),
                        (String) arg(args, kwargs, 2, "operator"), integer(limit))) {
                    result.add(list(pair[0], pair[1]));
                }
                return result;
            }
            case "name_create": {
                long id = mStore.create(model, kv(model.mRecName, arg(args, kwargs, 0, "name")));
                return list(id, mStore.displayName(model.mName, id));
            }
            case "fields_get":
                return mViews.fieldsGet(model, names(arg(args, kwargs, 0, "allfields")), names(arg(args, kwargs, 1, "attributes")));
            case "fields_view_get":
                if (major >= 17) {
                    break;
                }
                return mViews.fieldsViewGet(model, arg(args, kwargs, 0, "view_id"), (String) arg(args, kwargs, 1, "view_type"),
                        Boolean.TRUE.equals(arg(args, kwargs, 2, "toolbar")));
            case "get_views":
                if (major < 16) {
                    break;
                }
                return mViews.getViews(model, list(arg(args, kwargs, 0, "views")), RecordStore.map(arg(args, kwargs, 1, "options")));
            case "default_get":
                return defaultGet(model, names(arg(args, kwargs, 0, "fields_list")));
            case "onchange":
                if (major < 8) {
                    break;
                }
                return onchange(model, ids, RecordStore.map(arg(args, kwargs, 1, "values")), arg(args, kwargs, 2, "field_name"),
                        RecordStore.map(arg(args, kwargs, 3, "field_onchange")));
            case "create": {
                Object values = args.isEmpty() ? kwargs.getOrDefault("vals_list", kwargs.get("vals")) : args.get(0);
                if (values instanceof List) {
                    List<Object> created = new ArrayList<>();
                    for (Object item : (List<?>) values) {
                        created.add(mStore.create(model, RecordStore.map(item)));
                    }
                    return created;
                }
                return mStore.create(model, RecordStore.map(values));
            }
            // Only stock.move.line and stock.package_level get extra work around the write in this
            // stub, while the ERP server runs each model's own write logic.
            case "write":
                if (model.mName.equals("stock.move.line")) {
                    mOperations.moveLinesReserving(RecordStore.ids(ids), RecordStore.map(arg(args, kwargs, 1, "vals")));
                }
                mStore.write(model, RecordStore.ids(ids), RecordStore.map(arg(args, kwargs, 1, "vals")));
                if (model.mName.equals("stock.package_level")) {
                    mOperations.packageLevelsWritten(RecordStore.ids(ids), RecordStore.map(arg(args, kwargs, 1, "vals")));
                }
                return true;
            case "unlink":
                mStore.unlink(model, RecordStore.ids(ids));
                return true;
            case "copy":
                mStore.check(model, "create", null);
                return mStore.copy(model, RecordStore.id(ids), RecordStore.map(arg(args, kwargs, 1, "default")));
            case "exists": {
                List<Object> result = new ArrayList<>();
                for (Long id : RecordStore.ids(ids)) {
                    if (mStore.row(model, id) != null) {
                        result.add(id);
                    }
                }
                return result;
            }
            case "check_access_rights":
                return access(model, String.valueOf(arg(args, kwargs, 0, "operation")), arg(args, kwargs, 1, "raise_exception"));
            case "web_search_read":
                if (major < 14) {
                    break;
                }
                Map<String, Object> options = new HashMap<>(kwargs);
                String[] order = {"domain", "fields", "offset", "limit", "order"};
                for (int i = 0; i < args.size() && i < order.length; i++) {
                    options.put(order[i], args.get(i));
                }
                return webSearchRead(model, options);
            default:
                break;
        }
        Object result = special(model, method, args, kwargs);
        if (result == Operations.UNKNOWN) {
            result = mOperations.run(model, method, args, kwargs);
        }
        if (result == Operations.UNKNOWN) {
            throw new RpcError("AttributeError", "The method '" + method + "' does not exist on the model '" + modelName + "'");
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // ORM helpers

    private List<Map<String, Object>> searchRead(Model model, Object domain, Object offset, Object limit, Object order) {
        mStore.check(model, "read", null);
        Integer from = integer(offset);
        return mStore.search(model, domain, from == null ? 0 : from, integer(limit), order instanceof String ? (String) order : null);
    }

    List<Object> readAll(Model model, List<Map<String, Object>> rows, List<String> fields) {
        List<Object> result = new ArrayList<>();
        for (var row : rows) {
            result.add(mStore.read(model, row, fields));
        }
        return result;
    }

    private boolean access(Model model, String operation, Object raise) {
        boolean allowed = mStore.mayDo(model, operation);
        if (!allowed && !Boolean.FALSE.equals(raise)) {
            mStore.check(model, operation, null);
        }
        return allowed;
    }

    private Map<String, Object> defaultGet(Model model, List<String> fields) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (var field : model.mFields.values()) {
            Object value = (fields == null || fields.contains(field.mName)) && (field.isStored() || field.mRelated != null)
                    ? mStore.defaultValue(model, field) : null;
            if (value != null) {
                result.put(field.mName, value);
            }
        }
        return result;
    }

    /** Version 8+ onchange: defaults for a new record, values copied from a picked record, related fields. */
    private Map<String, Object> onchange(Model model, Object ids, Map<String, Object> values, Object fieldName, Map<String, Object> spec) {
        Map<String, Object> row = new HashMap<>();
        var existing = RecordStore.ids(ids);
        if (!existing.isEmpty()) {
            row.putAll(mStore.existing(model, existing.get(0)));
        }
        row.putIfAbsent("id", 0L);
        for (var entry : values.entrySet()) {
            Field field = model.mFields.get(entry.getKey());
            if (field != null && field.isStored() && !field.mName.equals("id")) {
                try {
                    row.put(field.mName, field.isToMany() ? RecordStore.ids(entry.getValue()) : mStore.internal(model, field, entry.getValue()));
                } catch (RpcError ignored) {
                    // Values of unsaved lines may point at nothing yet; they play no part here.
                }
            }
        }
        Map<String, Object> value = new LinkedHashMap<>();
        List<String> changed = new ArrayList<>();
        if (fieldName == null || Boolean.FALSE.equals(fieldName) || "".equals(fieldName) || fieldName instanceof List && ((List<?>) fieldName).isEmpty()) {
            for (var field : model.mFields.values()) {
                Object initial = field.isStored() && !values.containsKey(field.mName) && (spec.isEmpty() || spec.containsKey(field.mName))
                        ? mStore.defaultValue(model, field) : null;
                if (initial != null) {
                    row.put(field.mName, initial);
                    value.put(field.mName, out(model, field, initial));
                }
            }
            changed.addAll(model.mFields.keySet());
        } else {
            list(fieldName).forEach(name -> changed.add(String.valueOf(name)));
        }
        for (var name : changed) {
            Field field = model.mFields.get(name);
            Map<String, Object> picked = field == null || field.mOnchange == null || !(row.get(name) instanceof Long) ? null
                    : mStore.row(field.mRelation, (Long) row.get(name));
            for (var rule : picked == null ? Collections.<String, Object>emptyMap().entrySet() : field.mOnchange.entrySet()) {
                Field target = mStore.field(model, rule.getKey());
                Object copied = rule.getValue().equals("id") ? picked.get("id") : mStore.follow(mStore.mModels.get(field.mRelation), picked, (String) rule.getValue());
                row.put(target.mName, copied);
                value.put(target.mName, out(model, target, copied));
            }
        }
        for (var field : model.mFields.values()) {
            if (field.mRelated != null && changed.contains(field.mRelated.split("\\.")[0]) && (spec.isEmpty() || spec.containsKey(field.mName))
                    || field.mCompute != null && !field.mName.equals("display_name") && spec.containsKey(field.mName)) {
                value.put(field.mName, out(model, field, mStore.get(model, row, field)));
            }
        }
        // This stub returns only a value key, while the ERP server's onchange can also return a
        // warning.
        return kv("value", value);
    }

    /** Wire value of an onchange or specification read: many2one as {id, display_name} from version 17. */
    private Object out(Model model, Field field, Object internal) {
        if (field.mType.equals("many2one") && mStore.mMajor >= 17) {
            return internal == null ? false : kv("id", internal, "display_name", mStore.displayName(field.mRelation, (Long) internal));
        }
        return mStore.wire(model, field, internal);
    }

    /** {length, records} for a page of a search, read by field names or (17) by a specification. */
    Map<String, Object> webSearchRead(Model model, Map<String, Object> options) {
        List<Map<String, Object>> all = searchRead(model, options.get("domain"), null, null, options.get("order"));
        Integer offset = integer(options.get("offset"));
        Integer limit = integer(options.get("limit"));
        int from = offset == null ? 0 : Math.min(all.size(), offset);
        List<Map<String, Object>> page = all.subList(from, limit == null || limit <= 0 ? all.size() : Math.min(all.size(), from + limit));
        List<Object> records = new ArrayList<>();
        var specification = RecordStore.map(options.get("specification"));
        for (var row : page) {
            records.add(options.containsKey("specification") ? specified(model, row, specification) : mStore.read(model, row, names(options.get("fields"))));
        }
        return kv("length", (long) all.size(), "records", records);
    }

    /** A record read by a version 17 specification: {field: {} | {fields: {...}}}. */
    private Map<String, Object> specified(Model model, Map<String, Object> row, Map<String, Object> specification) {
        var result = kv("id", row.get("id"));
        for (var entry : specification.entrySet()) {
            Field field = mStore.field(model, entry.getKey());
            Object internal = mStore.get(model, row, field);
            var nested = RecordStore.map(RecordStore.map(entry.getValue()).get("fields"));
            if (field.isToMany() && !nested.isEmpty()) {
                List<Object> lines = new ArrayList<>();
                for (Long id : RecordStore.ids(internal)) {
                    lines.add(specified(mStore.mModels.get(field.mRelation), mStore.row(field.mRelation, id), nested));
                }
                result.put(field.mName, lines);
            } else {
                result.put(field.mName, out(model, field, internal));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Methods of particular models

    private Object special(Model model, String method, List<Object> args, Map<String, Object> kwargs) {
        Object first = arg(args, kwargs, 0, "ids");
        switch (model.mName + "." + method) {
            case "res.users.has_group": {
                long uid = mStore.mUid;
                String group = (String) kwargs.get("group_ext_id");
                for (Object item : args) {
                    if (item instanceof String) {
                        group = (String) item;
                    } else if (!RecordStore.ids(item).isEmpty()) {
                        uid = RecordStore.ids(item).get(0);
                    }
                }
                return mStore.hasGroup(uid, group);
            }
            case "res.users.action_get": {
                var action = mViews.findAction("base.action_res_users_my");
                return mStore.mMajor < 7 ? RecordStore.map(action[1]).get("id") : mViews.actionDict((Model) action[0], RecordStore.map(action[1]));
            }
            case "ir.ui.menu.load_menus":
                return mViews.loadMenus();
            case "ir.ui.menu.get_needaction_data":
                return needaction(RecordStore.ids(first));
            case "ir.filters.get_filters":
                return mViews.filters(mStore.model(String.valueOf(arg(args, kwargs, 0, "model"))), arg(args, kwargs, 1, "action_id"));
            case "ir.filters.create_or_replace": {
                var values = RecordStore.map(arg(args, kwargs, 0, "vals"));
                var same = mStore.search(model, list(list("name", "=", values.get("name")),
                        list("model_id", "=", values.get("model_id")), list("user_id", "=", values.getOrDefault("user_id", false))), 0, 1, null);
                if (same.isEmpty()) {
                    return mStore.create(model, values);
                }
                mStore.write(model, RecordStore.ids(same.get(0).get("id")), values);
                return same.get(0).get("id");
            }
            case "ir.model.access.check": {
                Object mode = arg(args, kwargs, 1, "mode");
                return access(mStore.model(String.valueOf(first)), mode == null ? "read" : String.valueOf(mode), arg(args, kwargs, 2, "raise_exception"));
            }
            case "ir.model.data.xmlid_to_res_id":
            case "ir.model.data.check_object_reference": {
                boolean pair = method.equals("check_object_reference");
                String xmlid = pair ? first + "." + arg(args, kwargs, 1, "xml_id") : String.valueOf(first);
                var target = mStore.xmlid(xmlid);
                if (target == null && (pair || Boolean.TRUE.equals(arg(args, kwargs, 1, "raise_if_not_found")))) {
                    throw new RpcError("ValueError", "External ID not found in the system: " + xmlid);
                }
                return target == null ? false : pair ? list(mStore.served((String) target[0]), target[1]) : target[1];
            }
            case "mail.message.message_read":
                return messageRead(args, kwargs);
            case "mail.message.message_format": {
                List<Object> result = new ArrayList<>();
                for (Long id : RecordStore.ids(first)) {
                    result.add(message(mStore.existing(model, id)));
                }
                return result;
            }
            case "mail.message.set_message_starred":
            case "mail.message.toggle_message_starred": {
                Long partner = mStore.partnerOf(mStore.mUid);
                Object starred = null;
                for (Long id : RecordStore.ids(first)) {
                    var row = mStore.existing(model, id);
                    List<Long> partners = new ArrayList<>(RecordStore.ids(row.get("starred_partner_ids")));
                    boolean star = method.startsWith("set") ? Boolean.TRUE.equals(arg(args, kwargs, 1, "starred")) : !partners.contains(partner);
                    partners.remove(partner);
                    if (star) {
                        partners.add(partner);
                    }
                    row.put("starred_partner_ids", partners);
                    starred = method.startsWith("set") ? star : null;
                }
                return starred;
            }
            default:
                break;
        }
        if (method.equals("message_post") && model.mMailThread) {
            return post(model, RecordStore.id(arg(args, kwargs, 0, "thread_id")), kwargs);
        }
        if ((method.startsWith("onchange_") || method.startsWith("on_change_")) && mStore.mMajor < 8) {
            // Legacy on_change methods: onchange_<field>(ids, value, ...).
            String name = method.replaceFirst("^on_?change_", "");
            // Only the field's onchange copy rules run in this stub, while the ERP server runs the
            // model's own on_change method code.
            Field field = model.mFields.get(name);
            if (field != null && field.mOnchange != null) {
                return onchange(model, first, kv(name, args.size() > 1 ? args.get(1) : false), name, Collections.emptyMap());
            }
        }
        return Operations.UNKNOWN;
    }

    /** get_needaction_data: per menu id, a counter when the menu's model declares a needaction domain. */
    private Map<String, Object> needaction(List<Long> menuIds) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Long id : menuIds) {
            var action = mViews.menuAction(id);
            Object resModel = action == null ? null : RecordStore.map(action[1]).get("res_model");
            Model target = resModel == null ? null : mStore.mModels.get(resModel);
            boolean enabled = target != null && target.mNeedaction != null;
            result.put(String.valueOf(id), kv("needaction_enabled", enabled, "needaction_counter", enabled ? (long) mStore.count(target, target.mNeedaction) : 0L));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Mail

    /** Posts a message on a record of a mail thread model; returns the new message id. */
    long post(Model model, long resId, Map<String, Object> kwargs) {
        mStore.existing(model, resId);
        Object subtype = kwargs.containsKey("subtype_xmlid") ? kwargs.get("subtype_xmlid") : kwargs.get("subtype");
        Object[] subtypeTarget = subtype instanceof String ? mStore.xmlid(((String) subtype).contains(".") ? (String) subtype : "mail." + subtype) : null;
        Object subtypeId = subtypeTarget != null ? subtypeTarget[1] : RecordStore.id(kwargs.get("subtype_id")) > 0 ? RecordStore.id(kwargs.get("subtype_id")) : null;
        String body = RecordStore.str(kwargs.get("body"));
        if ("plaintext".equals(kwargs.get("content_subtype"))) {
            body = "<p>" + body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>") + "</p>";
        }
        var attachments = RecordStore.ids(kwargs.get("attachment_ids"));
        for (Long attachment : attachments) {
            // Files uploaded for the composer move to the document, as on the server.
            var row = mStore.existing(mStore.mModels.get("ir.attachment"), attachment);
            if (RecordStore.id(row.get("res_id")) == 0 || "mail.compose.message".equals(row.get("res_model"))) {
                row.put("res_model", model.mName);
                row.put("res_id", resId);
            }
        }
        long author = RecordStore.id(kwargs.get("author_id")) > 0 ? RecordStore.id(kwargs.get("author_id")) : mStore.partnerOf(mStore.mUid);
        return mStore.insert("mail.message", "model", model.mName, "res_id", resId, "body", body, "subject", kwargs.get("subject"),
                "message_type", kwargs.getOrDefault("message_type", kwargs.getOrDefault("type", "notification")), "subtype_id", subtypeId,
                "parent_id", RecordStore.id(kwargs.get("parent_id")) > 0 ? RecordStore.id(kwargs.get("parent_id")) : null, "author_id", author,
                "date", RecordStore.now(), "attachment_ids", RecordStore.wrap(list(6, 0, attachments)),
                "partner_ids", RecordStore.wrap(list(6, 0, RecordStore.ids(kwargs.get("partner_ids")))));
    }

    /** message_read (versions 7 to 9): messages newest first (each thread followed by an "expandable" row for its replies), then one for the rest. */
    private List<Object> messageRead(List<Object> args, Map<String, Object> kwargs) {
        List<Object> domain = new ArrayList<>(list(arg(args, kwargs, 1, "domain")));
        var ids = RecordStore.ids(arg(args, kwargs, 0, "ids"));
        if (!ids.isEmpty()) {
            domain.add(list("id", "in", ids));
        }
        long parent = RecordStore.id(arg(args, kwargs, 5, "parent_id"));
        Integer level = integer(arg(args, kwargs, 3, "thread_level"));
        if (parent > 0 || level != null && level > 0) {
            domain.add(list("parent_id", "=", parent > 0 ? (Object) parent : false));
        }
        var unload = RecordStore.ids(arg(args, kwargs, 2, "message_unload_ids"));
        if (!unload.isEmpty()) {
            domain.add(list("id", "not in", unload));
        }
        Integer limit = integer(arg(args, kwargs, 6, "limit"));
        int size = limit == null || limit <= 0 ? 30 : limit;
        var found = mStore.search(mStore.mModels.get("mail.message"), domain, 0, null, "id desc");
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < found.size() && i < size; i++) {
            var message = message(found.get(i));
            result.add(message);
            if (level != null && level > 0 && (Long) message.get("child_nbr") > 0) {
                // A thread's replies: an "expandable" row after it, with the parent and the domain that lists them.
                result.add(kv("type", "expandable", "message_type", "expandable", "nb_messages", message.get("child_nbr"),
                        "parent_id", message.get("id"), "domain", List.of(list("parent_id", "=", message.get("id"))), "max_limit", false));
            }
        }
        if (found.size() > size) {
            long last = (Long) found.get(size - 1).get("id");
            List<Object> rest = new ArrayList<>(domain);
            rest.add(list("id", "<", last));
            result.add(kv("id", last - 1, "type", "expandable", "message_type", "expandable", "nb_messages", (long) (found.size() - size),
                    "parent_id", parent > 0 ? (Object) parent : false, "domain", rest, "max_limit", true));
        }
        return result;
    }

    /** A message as the mail thread calls return it: author avatar, attachments and tracking lines inlined. */
    Map<String, Object> message(Map<String, Object> row) {
        var result = mStore.read(mStore.mModels.get("mail.message"), row, null);
        Long author = (Long) row.get("author_id");
        Map<String, Object> partner = author == null ? null : mStore.row("res.partner", author);
        List<Object> attachments = new ArrayList<>();
        for (Long id : RecordStore.ids(row.get("attachment_ids"))) {
            var attachment = mStore.row("ir.attachment", id);
            if (attachment != null) {
                attachments.add(mStore.read(mStore.mModels.get("ir.attachment"), attachment, Arrays.asList("name", "datas_fname", "mimetype", "file_size")));
            }
        }
        List<Object> tracking = new ArrayList<>();
        for (Long id : RecordStore.ids(result.get("tracking_value_ids"))) {
            var value = mStore.row("mail.tracking.value", id);
            tracking.add(kv("id", id, "changed_field", value.get("field_desc"), "old_value", RecordStore.str(value.get("old_value_char")),
                    "new_value", RecordStore.str(value.get("new_value_char")), "field_type", value.get("field_type")));
        }
        result.putAll(kv("type", row.get("message_type"), "author_avatar", partner == null || partner.get("image") == null ? false : partner.get("image"),
                "is_author", author != null && author == mStore.partnerOf(mStore.mUid), "is_favorite", result.get("starred"),
                "child_nbr", (long) RecordStore.ids(result.get("child_ids")).size(), "attachment_ids", attachments, "tracking_value_ids", tracking));
        return result;
    }
}
