/*
 * ERP server stand-in: the data layer that stands in for the ERP server's ORM and database.
 * Models with their field definitions and the records of one database live in memory, seeded from
 * data.json. It does the record work the JSON-RPC calls ask for: search with domains, order, limit and
 * offset; read with many2one pairs; create, write, unlink and copy with x2many commands; computed,
 * related and default values; tables computed on request (fields, xml ids, the stock forecast);
 * name sequences; access rules by user group; change tracking on mail threads. Test support only: it
 * is not the real server.
 */
package stubs.erpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Loads the model definitions and the seed records once in the constructor, then serves record
 * operations against in-memory tables keyed by id. A read passes each value through get, which
 * works out related, one2many and computed values again on every access, and then through wire,
 * which turns it into the read format. A create or write passes through check, assign and
 * writeAlso, then runs deferred tasks for related and one2many fields, and finally calls track.
 * Deleting a record also clears or cascades the references to it held in the stored relational
 * fields of each non-virtual model, or refuses when a field restricts. The caller sets mUid and
 * mContext before each call, because access checks, defaults and error messages all read them.
 */
final class RecordStore {

    /** An error the server reports as a JSON-RPC error; kind is the short exception name. */
    static final class RpcError extends RuntimeException {
        final String mKind;
        final int mCode;

        RpcError(String kind, String message) {
            this(kind, message, 200);
        }

        RpcError(String kind, String message, int code) {
            super(message);
            mKind = kind;
            mCode = code;
        }

        static RpcError user(String message) {
            return new RpcError("UserError", message);
        }
    }

    /** One field definition, read from the "fields" of a model in data.json. */
    static final class Field {
        final String mName;
        String mType = "char";
        String mString;
        String mRelation;
        String mInverse;
        String mRelated;
        String mOndelete;
        boolean mRequired;
        boolean mReadonly;
        boolean mTracking;
        boolean mSecret;
        boolean mThread;
        boolean mModelName;
        Object mDefault;
        Map<String, Object> mCompute;
        Map<String, Object> mOnchange;
        final Map<String, Object> mExtra = new LinkedHashMap<>();

        Field(String name) {
            mName = name;
        }

        boolean isStored() {
            return mCompute == null && mRelated == null && !"one2many".equals(mType);
        }

        boolean isToMany() {
            return "one2many".equals(mType) || "many2many".equals(mType);
        }

        boolean isRelational() {
            return isToMany() || "many2one".equals(mType);
        }
    }

    /** One model: its fields and the behaviour flags data.json gives it. */
    static final class Model {
        final String mName;
        String mRecName = "name";
        String mCodeField;
        String mOrder = "id";
        String mParent;
        boolean mParentInName;
        int mSince;
        int mUntil = 99;
        final List<Object[]> mAka = new ArrayList<>();
        Map<String, Object> mAcl = Collections.emptyMap();
        boolean mSelfWrite;
        boolean mMailThread;
        boolean mVirtual;
        Map<String, Object> mSequence;
        List<Object> mNeedaction;
        Map<String, Object> mNoUnlink;
        List<Object> mNameSearch;
        Map<String, Object> mWriteAlso = Collections.emptyMap();
        final Map<String, Field> mFields = new LinkedHashMap<>();

        Model(String name) {
            mName = name;
        }
    }

    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final String mDatabase;
    final String mVersion;
    final int mMajor;
    final Map<String, Model> mModels = new LinkedHashMap<>();
    final Map<String, TreeMap<Long, Map<String, Object>>> mTables = new HashMap<>();
    /** xml id ("module.name") to {canonical model, id}. */
    final Map<String, Object[]> mXmlIds = new LinkedHashMap<>();
    final List<String> mModules = new ArrayList<>();
    final JsonObject mRoot;

    /** The user and context of the call being served; requests are served one at a time. */
    long mUid = 1;
    Map<String, Object> mContext = new HashMap<>();
    private boolean mLoading = true;

    RecordStore(JsonObject root, String database, String version) {
        mRoot = root;
        mDatabase = database;
        mVersion = version;
        mMajor = (int) Double.parseDouble(version.replaceAll("[^0-9.]", "").replaceAll("^(\\d+(\\.\\d+)?).*", "$1"));
        for (var module : root.getAsJsonArray("modules")) {
            String[] parts = module.getAsString().split("@");
            if (parts.length == 1 || inRange(parts[1])) {
                mModules.add(parts[0]);
            }
        }
        for (var entry : root.getAsJsonObject("models").entrySet()) {
            Model model = parseModel(entry.getKey(), entry.getValue().getAsJsonObject());
            mModels.put(model.mName, model);
            mTables.put(model.mName, new TreeMap<>());
        }
        for (var entry : root.getAsJsonObject("records").entrySet()) {
            Model model = mModels.get(entry.getKey());
            if (model == null) {
                throw new IllegalStateException("data.json: records of unknown model " + entry.getKey());
            }
            for (var element : entry.getValue().getAsJsonArray()) {
                Map<String, Object> row = new LinkedHashMap<>();
                JsonElement versions = element.getAsJsonObject().get("versions");
                if (versions != null && !inRange(versions.getAsString())) {
                    continue;
                }
                for (var value : element.getAsJsonObject().entrySet()) {
                    String key = value.getKey();
                    Object raw = Json.java(value.getValue());
                    if (key.equals("xmlid") || key.equals("versions")) {
                        continue;
                    }
                    Field field = model.mFields.get(key);
                    if (field == null || !field.isStored() && !key.equals("id")) {
                        throw new IllegalStateException("data.json: " + model.mName + "." + key + " is not a stored field");
                    }
                    row.put(key, key.equals("id") ? Long.valueOf(((Number) raw).longValue())
                            : field.isToMany() ? ids(raw) : internal(model, field, raw));
                }
                for (var field : model.mFields.values()) {
                    if (field.isStored() && field.mDefault != null && !row.containsKey(field.mName) && !String.valueOf(field.mDefault).startsWith("=")) {
                        row.put(field.mName, field.isToMany() ? ids(field.mDefault) : internal(model, field, field.mDefault));
                    }
                }
                row.putIfAbsent("create_uid", 1L);
                row.putIfAbsent("write_uid", 1L);
                // A seeded row that has no audit fields gets the superuser and one fixed timestamp
                // for both, not the moment it was loaded.
                row.putIfAbsent("create_date", "2024-01-02 09:00:00");
                row.putIfAbsent("write_date", "2024-01-02 09:00:00");
                long id = (Long) row.get("id");
                mTables.get(model.mName).put(id, row);
                if (element.getAsJsonObject().has("xmlid")) {
                    mXmlIds.put(element.getAsJsonObject().get("xmlid").getAsString(), new Object[]{model.mName, id});
                }
            }
        }
        mLoading = false;
    }

    boolean inRange(String range) {
        String[] bounds = range.split("-");
        return mMajor >= Integer.parseInt(bounds[0]) && (bounds.length < 2 || mMajor <= Integer.parseInt(bounds[1]));
    }

    private Model parseModel(String name, JsonObject spec) {
        Model model = new Model(name);
        Map<String, Object> raw = Json.map(spec);
        model.mRecName = (String) raw.getOrDefault("rec_name", "name");
        model.mCodeField = (String) raw.get("code_field");
        model.mOrder = (String) raw.getOrDefault("order", "id");
        model.mParent = (String) raw.get("parent");
        model.mParentInName = Boolean.TRUE.equals(raw.get("parent_in_name"));
        if (raw.containsKey("versions")) {
            String[] range = ((String) raw.get("versions")).split("-");
            model.mSince = Integer.parseInt(range[0]);
            model.mUntil = range.length > 1 ? Integer.parseInt(range[1]) : 99;
        }
        for (Object aka : list(raw.get("aka"))) {
            String[] parts = ((String) aka).split("@");
            String[] range = parts[1].split("-");
            model.mAka.add(new Object[]{parts[0], Integer.parseInt(range[0]), Integer.parseInt(range[1])});
        }
        Object acl = raw.get("acl");
        model.mAcl = acl instanceof String ? kv("create", acl, "write", acl, "unlink", acl) : acl == null ? Collections.emptyMap() : map(acl);
        model.mSelfWrite = Boolean.TRUE.equals(raw.get("self_write"));
        model.mMailThread = Boolean.TRUE.equals(raw.get("mail_thread"));
        model.mVirtual = Boolean.TRUE.equals(raw.get("virtual"));
        model.mSequence = raw.containsKey("sequence") ? map(raw.get("sequence")) : null;
        model.mNeedaction = raw.containsKey("needaction") ? list(raw.get("needaction")) : null;
        model.mNoUnlink = raw.containsKey("no_unlink") ? map(raw.get("no_unlink")) : null;
        model.mNameSearch = raw.containsKey("name_search") ? list(raw.get("name_search")) : null;
        model.mWriteAlso = raw.containsKey("write_also") ? map(raw.get("write_also")) : Collections.emptyMap();
        addField(model, "id", "integer|ID|readonly");
        for (var entry : map(raw.get("fields")).entrySet()) {
            addField(model, entry.getKey(), entry.getValue());
        }
        Field display = addField(model, "display_name", "char|Display Name|readonly");
        display.mCompute = Collections.singletonMap("display", true);
        addField(model, "create_uid", "many2one:res.users|Created by|readonly");
        addField(model, "create_date", "datetime|Created on|readonly");
        addField(model, "write_uid", "many2one:res.users|Last Updated by|readonly");
        addField(model, "write_date", "datetime|Last Updated on|readonly");
        return model;
    }

    /** Shorthand "type[:relation[/inverse]]|Label|flag,flag", or an object with the shorthand under "t". */
    private Field addField(Model model, String name, Object spec) {
        Field field = new Field(name);
        Map<String, Object> extra = spec instanceof Map ? new LinkedHashMap<>(map(spec)) : new LinkedHashMap<>();
        String shorthand = spec instanceof Map ? (String) extra.remove("t") : (String) spec;
        String[] parts = shorthand.split("\\|");
        String[] type = parts[0].split(":", 2);
        field.mType = type[0];
        if (type.length > 1) {
            String[] relation = type[1].split("/");
            field.mRelation = relation[0];
            field.mInverse = relation.length > 1 ? relation[1] : null;
        }
        field.mString = parts.length > 1 ? parts[1] : name;
        for (var flag : parts.length > 2 ? parts[2].split(",") : new String[0]) {
            switch (flag) {
                case "required": field.mRequired = true; break;
                case "readonly": field.mReadonly = true; break;
                case "tracking": field.mTracking = true; break;
                case "secret": field.mSecret = true; break;
                case "thread": field.mThread = true; break;
                case "model": field.mModelName = true; break;
                case "cascade": field.mOndelete = "cascade"; break;
                case "restrict": field.mOndelete = "restrict"; break;
                default: throw new IllegalStateException("data.json: unknown flag " + flag + " on " + model.mName + "." + name);
            }
        }
        field.mRelated = (String) extra.remove("related");
        field.mDefault = extra.remove("default");
        field.mCompute = extra.containsKey("compute") ? map(extra.remove("compute")) : null;
        field.mOnchange = extra.containsKey("onchange") ? map(extra.remove("onchange")) : null;
        if (field.mCompute != null || field.mRelated != null) {
            field.mReadonly = field.mReadonly || field.mRelated == null;
        }
        field.mExtra.putAll(extra);
        model.mFields.put(name, field);
        return field;
    }

    // ---------------------------------------------------------------------------------------------
    // Models, names and versions

    /** The model name this server version uses for a canonical model. */
    String served(String canonical) {
        Model model = mModels.get(canonical);
        if (model != null) {
            for (var aka : model.mAka) {
                if (mMajor >= (Integer) aka[1] && mMajor <= (Integer) aka[2]) {
                    return (String) aka[0];
                }
            }
        }
        return canonical;
    }

    /** The canonical model for a name the client sent, or null when this version has no such model. */
    String canonical(String name) {
        for (var model : mModels.values()) {
            if (mMajor < model.mSince || mMajor > model.mUntil) {
                continue;
            }
            if (served(model.mName).equals(name)) {
                return model.mName;
            }
        }
        return null;
    }

    Model model(String name) {
        String canonical = canonical(name);
        if (canonical == null) {
            throw new RpcError("KeyError", "Object " + name + " doesn't exist");
        }
        return mModels.get(canonical);
    }

    /** The field a related path ends on, from the definitions alone. */
    Field target(Model model, Field field) {
        Model current = model;
        Field result = field;
        for (String part : field.mRelated == null ? new String[0] : field.mRelated.split("\\.")) {
            result = field(current, part);
            current = result.mRelation == null ? current : mModels.get(result.mRelation);
        }
        return result.mRelated != null && result != field ? target(current, result) : result;
    }

    Field field(Model model, String name) {
        Field field = model.mFields.get(name);
        if (field == null) {
            throw new RpcError("ValueError", "Invalid field '" + name + "' on model '" + served(model.mName) + "'");
        }
        return field;
    }

    TreeMap<Long, Map<String, Object>> table(Model model) {
        if (model.mVirtual) {
            return virtualTable(model);
        }
        return mTables.get(model.mName);
    }

    Map<String, Object> row(Model model, long id) {
        return table(model).get(id);
    }

    Map<String, Object> row(String canonical, long id) {
        return row(mModels.get(canonical), id);
    }

    Map<String, Object> existing(Model model, long id) {
        var row = row(model, id);
        if (row == null) {
            throw new RpcError("MissingError", "Record does not exist or has been deleted.\n(Record: "
                    + served(model.mName) + "(" + id + ",), User: " + mUid + ")");
        }
        return row;
    }

    /** Tables built on request from the model definitions and xml ids. */
    private TreeMap<Long, Map<String, Object>> virtualTable(Model model) {
        TreeMap<Long, Map<String, Object>> table = new TreeMap<>();
        long id = 1;
        if (model.mName.equals("ir.model.fields")) {
            for (var owner : mModels.values()) {
                for (var field : owner.mFields.values()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", id);
                    row.put("name", field.mName);
                    row.put("model", owner.mName);
                    row.put("ttype", field.mType);
                    row.put("relation", field.mRelation);
                    row.put("field_description", field.mString);
                    row.put("required", field.mRequired);
                    row.put("readonly", field.mReadonly);
                    row.put("store", field.isStored());
                    table.put(id++, row);
                }
            }
        } else if (model.mName.equals("ir.model.data")) {
            for (var entry : mXmlIds.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                String[] parts = entry.getKey().split("\\.", 2);
                row.put("id", id);
                row.put("module", parts[0]);
                row.put("name", parts[1]);
                row.put("complete_name", entry.getKey());
                row.put("model", entry.getValue()[0]);
                row.put("res_id", entry.getValue()[1]);
                table.put(id++, row);
            }
        } else if (model.mName.equals("report.stock.quantity")) {
            forecast(table);
        }
        return table;
    }

    /**
     * The stock forecast (report.stock.quantity) by product and day: "in" and "out" rows for the
     * moves expected to enter or leave the internal locations (on their transfer's scheduled day, late
     * ones today), and a "forecast" row for today and each such day with the stock expected then.
     */
    private void forecast(TreeMap<Long, Map<String, Object>> table) {
        String today = now().substring(0, 10);
        // product -> day -> {on hand, in, out}
        Map<Object, TreeMap<String, double[]>> days = new TreeMap<>();
        for (var quant : mTables.get("stock.quant").values()) {
            if (internalLocation(quant.get("location_id"))) {
                days.computeIfAbsent(quant.get("product_id"), p -> new TreeMap<>()).computeIfAbsent(today, d -> new double[3])[0]
                        += num(quant.get("quantity"));
            }
        }
        for (var move : mTables.get("stock.move").values()) {
            boolean in = internalLocation(move.get("location_dest_id"));
            if (in == internalLocation(move.get("location_id")) || List.of("draft", "done", "cancel").contains(move.get("state"))) {
                continue;
            }
            var picking = move.get("picking_id") == null ? null : row("stock.picking", (Long) move.get("picking_id"));
            String day = picking == null || picking.get("scheduled_date") == null ? today : str(picking.get("scheduled_date")).substring(0, 10);
            days.computeIfAbsent(move.get("product_id"), p -> new TreeMap<>()).computeIfAbsent(day.compareTo(today) < 0 ? today : day,
                    d -> new double[3])[in ? 1 : 2] += num(move.get("product_uom_qty"));
        }
        String[] states = {"forecast", "in", "out"};
        for (var product : days.entrySet()) {
            double stock = 0;
            for (var day : product.getValue().entrySet()) {
                double[] quantities = day.getValue();
                stock += quantities[0] + quantities[1] - quantities[2];
                quantities[0] = stock;
                for (int i = 0; i < states.length; i++) {
                    if (i == 0 || quantities[i] > 0) {
                        long id = table.size() + 1L;
                        table.put(id, kv("id", id, "date", day.getKey(), "product_id", product.getKey(), "state", states[i], "product_qty", quantities[i]));
                    }
                }
            }
        }
    }

    private boolean internalLocation(Object location) {
        var row = location == null ? null : row("stock.location", (Long) location);
        return row != null && ("internal".equals(row.get("usage")) || "transit".equals(row.get("usage")));
    }

    Object[] xmlid(String xmlid) {
        return mXmlIds.get(xmlid);
    }

    String xmlidOf(String canonical, long id) {
        for (var entry : mXmlIds.entrySet()) {
            if (entry.getValue()[0].equals(canonical) && entry.getValue()[1].equals(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Users and access

    Map<String, Object> user() {
        return row("res.users", mUid);
    }

    long partnerOf(long uid) {
        var user = row("res.users", uid);
        return user == null || user.get("partner_id") == null ? 0 : (Long) user.get("partner_id");
    }

    /** The xml ids of the groups of a user, implied groups included. */
    Set<String> groups(long uid) {
        Set<String> result = new LinkedHashSet<>();
        var user = row("res.users", uid);
        List<Long> pending = new ArrayList<>(user == null ? Collections.emptyList() : ids(user.get("groups_id")));
        Set<Long> seen = new HashSet<>();
        while (!pending.isEmpty()) {
            long groupId = pending.remove(0);
            var group = row("res.groups", groupId);
            if (group == null || !seen.add(groupId)) {
                continue;
            }
            String xmlid = xmlidOf("res.groups", groupId);
            if (xmlid != null) {
                result.add(xmlid);
            }
            pending.addAll(ids(group.get("implied_ids")));
        }
        return result;
    }

    boolean hasGroup(long uid, String xmlid) {
        return groups(uid).contains(xmlid);
    }

    boolean mayDo(Model model, String operation) {
        Object group = model.mAcl.get(operation);
        if (model.mVirtual && !operation.equals("read")) {
            return false;
        }
        return group == null || hasGroup(mUid, (String) group);
    }

    /**
     * Access here comes from one group per operation in data.json, plus a self_write user writing
     * their own single record. The real server's record rules, which narrow access record by
     * record, are not applied.
     */
    void check(Model model, String operation, Collection<Long> ids) {
        if (mayDo(model, operation)) {
            return;
        }
        if (model.mSelfWrite && operation.equals("write") && ids != null && ids.size() == 1 && ids.contains(mUid)) {
            return;
        }
        String verb = operation.equals("read") ? "read" : operation.equals("create") ? "create" : operation.equals("unlink") ? "delete" : "modify";
        throw new RpcError("AccessError", "Sorry, you are not allowed to " + verb + " this document. (" + served(model.mName) + ")");
    }

    // ---------------------------------------------------------------------------------------------
    // Values

    /** The internal value of a field of a record: ids as Long, to-many as a list of ids, empty as null. */
    Object get(Model model, Map<String, Object> row, Field field) {
        if (field.mName.equals("id")) {
            return row.get("id");
        }
        if (field.mRelated != null) {
            return follow(model, row, field.mRelated);
        }
        if (field.mType.equals("one2many")) {
            return children(model, row, field);
        }
        if (field.mCompute != null) {
            return compute(model, row, field);
        }
        return row.get(field.mName);
    }

    Object get(Model model, Map<String, Object> row, String name) {
        return get(model, row, field(model, name));
    }

    /** Follows a dotted path of many2one (or first to-many) links from a record to the value at its end. */
    Object follow(Model model, Map<String, Object> row, String path) {
        Object[] end = walk(model, row, path);
        return end == null ? null : get((Model) end[0], (Map<String, Object>) end[1], (String) end[2]);
    }

    /** {model, record, last field name} at the end of a dotted path, or null when a link is empty. */
    private Object[] walk(Model model, Map<String, Object> row, String path) {
        String[] parts = path.split("\\.");
        Model current = model;
        Map<String, Object> record = row;
        for (int i = 0; i < parts.length - 1 && record != null; i++) {
            Field field = field(current, parts[i]);
            List<Long> next = ids(get(current, record, field));
            current = mModels.get(field.mRelation);
            record = next.isEmpty() ? null : row(current, next.get(0));
        }
        return record == null ? null : new Object[]{current, record, parts[parts.length - 1]};
    }

    List<Long> children(Model model, Map<String, Object> row, Field field) {
        Model relation = mModels.get(field.mRelation);
        Object id = row.get("id");
        List<Map<String, Object>> found = new ArrayList<>();
        for (var child : table(relation).values()) {
            if (field.mThread) {
                if (model.mName.equals(child.get("model")) && id.equals(child.get("res_id"))) {
                    found.add(child);
                }
            } else if (id.equals(get(relation, child, field(relation, field.mInverse)))) {
                found.add(child);
            }
        }
        List<Long> result = new ArrayList<>();
        for (var child : sort(relation, found, null)) {
            result.add((Long) child.get("id"));
        }
        return result;
    }

    private Object compute(Model model, Map<String, Object> row, Field field) {
        Map<String, Object> spec = field.mCompute;
        if (spec.containsKey("display")) {
            return displayName(model, row);
        }
        if (spec.containsKey("count") || spec.containsKey("sum")) {
            boolean count = spec.containsKey("count");
            Model target = model((String) spec.get(count ? "count" : "sum"));
            String link = (String) spec.get("link");
            var domain = list(withNow(spec.get("domain")));
            long number = 0;
            double total = 0;
            for (var other : table(target).values()) {
                Object value = follow(target, other, link);
                boolean linked = value instanceof List ? ((List<?>) value).contains(row.get("id")) : row.get("id").equals(value);
                if (linked && Domain.matches(this, target, other, domain)) {
                    number++;
                    if (!count) {
                        total += num(get(target, other, (String) spec.get("field")));
                    }
                }
            }
            if (Boolean.TRUE.equals(spec.get("bool"))) {
                return number > 0;
            }
            return count ? (Object) number : (Object) total;
        }
        if (spec.containsKey("path_name")) {
            List<String> names = new ArrayList<>();
            Map<String, Object> current = row;
            Set<Object> seen = new HashSet<>();
            while (current != null && seen.add(current.get("id"))) {
                names.add(0, str(current.get("name")));
                if (spec.containsKey("stop") && spec.get("stop").equals(current.get("usage"))) {
                    break;
                }
                Object parent = current.get((String) spec.get("path_name"));
                current = parent == null ? null : row(model, (Long) parent);
            }
            return String.join((String) spec.getOrDefault("sep", "/"), names);
        }
        if (spec.containsKey("size")) {
            Object data = get(model, row, (String) spec.get("size"));
            return data == null ? 0L : (long) Base64.getMimeDecoder().decode((String) data).length;
        }
        if (spec.containsKey("starred")) {
            return ids(row.get("starred_partner_ids")).contains(partnerOf(mUid));
        }
        if (spec.containsKey("record_name")) {
            List<Object> names = spec.get("record_name") instanceof List ? list(spec.get("record_name")) : list("model", "res_id");
            Object resModel = row.get((String) names.get(0));
            Object resId = row.get((String) names.get(1));
            if (resModel == null || resId == null || !mModels.containsKey(resModel)) {
                return null;
            }
            var target = row((String) resModel, (Long) resId);
            return target == null ? null : displayName(mModels.get(resModel), target);
        }
        if (spec.containsKey("minus")) {
            var operands = list(spec.get("minus"));
            if (spec.containsKey("if") && !Boolean.TRUE.equals(get(model, row, (String) spec.get("if")))) {
                return 0.0;
            }
            return num(get(model, row, (String) operands.get(0))) - num(get(model, row, (String) operands.get(1)));
        }
        if (spec.containsKey("tolerance")) {
            var names = list(spec.get("tolerance"));
            Object measure = get(model, row, (String) names.get(0));
            if (measure == null || !"measure".equals(get(model, row, "test_type"))) {
                return "none";
            }
            double value = num(measure);
            return value >= num(get(model, row, (String) names.get(1))) && value <= num(get(model, row, (String) names.get(2))) ? "pass" : "fail";
        }
        if (spec.containsKey("format")) {
            String text = (String) spec.get("format");
            for (var other : model.mFields.values()) {
                if (text.contains("{" + other.mName + "}")) {
                    Object value = get(model, row, other);
                    String shown = value == null ? "" : other.mType.equals("many2one") ? displayName(other.mRelation, (Long) value)
                            : value instanceof Double ? String.format("%.2f", value) : value.toString();
                    text = text.replace("{" + other.mName + "}", String.valueOf(shown));
                }
            }
            return text;
        }
        if (spec.containsKey("times")) {
            double product = 1;
            for (Object name : list(spec.get("times"))) {
                product *= num(get(model, row, (String) name));
            }
            return product;
        }
        if (spec.containsKey("is_last")) {
            var checks = ids(row.get("check_ids"));
            return checks.isEmpty() || checks.get(checks.size() - 1).equals(row.get("current_check_id"));
        }
        throw new IllegalStateException("data.json: unknown compute on " + model.mName + "." + field.mName);
    }

    String displayName(Model model, Map<String, Object> row) {
        Field recName = model.mFields.get(model.mRecName);
        Object name = recName == null ? null : get(model, row, recName);
        String text = name == null ? served(model.mName) + "," + row.get("id") : name.toString();
        if (model.mCodeField != null && row.get(model.mCodeField) != null) {
            text = "[" + row.get(model.mCodeField) + "] " + text;
        }
        if (model.mParentInName && row.get(model.mParent) != null) {
            var parent = row(model, (Long) row.get(model.mParent));
            if (parent != null) {
                text = displayName(model, parent) + ", " + text;
            }
        }
        return text;
    }

    String displayName(String canonical, long id) {
        Model model = mModels.get(canonical);
        var row = row(model, id);
        return row == null ? null : displayName(model, row);
    }

    /** Internal value to wire value (read results): empty as false, many2one as [id, name]. */
    Object wire(Model model, Field field, Object value) {
        if (field.isToMany()) {
            return value == null ? new ArrayList<>() : new ArrayList<>(ids(value));
        }
        switch (field.mType) {
            case "integer":
                return value == null ? 0L : value;
            case "float":
            case "monetary":
                return value == null ? 0.0 : value;
            case "boolean":
                return value != null && (Boolean) value;
            case "many2one": {
                if (value == null) {
                    return false;
                }
                String name = displayName(field.mRelation, (Long) value);
                return name == null ? false : list(value, name);
            }
            default:
                if (value == null) {
                    return false;
                }
                return field.mModelName ? served((String) value) : value;
        }
    }

    /** Wire value (from a call) to internal value; to-many fields are not handled here. */
    Object internal(Model model, Field field, Object value) {
        if (value == null || (Boolean.FALSE.equals(value) && !field.mType.equals("boolean"))) {
            return null;
        }
        switch (field.mType) {
            case "many2one": {
                long id = id(value);
                if (id <= 0) {
                    return null;
                }
                if (!mLoading && row(mModels.get(field.mRelation), id) == null) {
                    throw new RpcError("MissingError", "Record does not exist or has been deleted.\n(Record: "
                            + served(field.mRelation) + "(" + id + ",), User: " + mUid + ")");
                }
                return id;
            }
            case "integer":
                return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(value.toString());
            case "float":
            case "monetary":
                return num(value);
            case "boolean":
                return value instanceof Boolean ? value : num(value) != 0;
            case "json":
                return value;
            case "selection": {
                String key = value.toString();
                if (field.mExtra.containsKey("selection")) {
                    boolean known = false;
                    for (Object pair : list(field.mExtra.get("selection"))) {
                        known |= key.equals(String.valueOf(list(pair).get(0)));
                    }
                    if (!known) {
                        throw new RpcError("ValueError", "Wrong value for " + served(model.mName) + "." + field.mName + ": '" + key + "'");
                    }
                }
                return key;
            }
            default: {
                String text = value instanceof Double && ((Double) value) == Math.rint((Double) value)
                        ? String.valueOf(((Double) value).longValue()) : value.toString();
                if (field.mModelName) {
                    String canonical = canonical(text);
                    return canonical == null ? text : canonical;
                }
                return text;
            }
        }
    }

    /** A record as read returns it, for the given field names (null for all readable fields). */
    Map<String, Object> read(Model model, Map<String, Object> row, Collection<String> names) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", row.get("id"));
        Collection<String> wanted = names == null || names.isEmpty() ? model.mFields.keySet() : names;
        for (var name : wanted) {
            Field field = model.mFields.get(name);
            if (field == null || field.mSecret || name.equals("id")) {
                continue;
            }
            result.put(name, wire(model, field, get(model, row, field)));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Search

    List<Map<String, Object>> search(Model model, Object domain, int offset, Integer limit, String order) {
        List<Object> terms = domain == null ? new ArrayList<>() : list(domain);
        boolean activeTest = model.mFields.containsKey("active") && !mentions(terms, "active")
                && !Boolean.FALSE.equals(mContext.get("active_test"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (var row : table(model).values()) {
            if (activeTest && Boolean.FALSE.equals(row.get("active"))) {
                continue;
            }
            if (Domain.matches(this, model, row, terms)) {
                found.add(row);
            }
        }
        found = sort(model, found, order);
        int from = Math.min(Math.max(offset, 0), found.size());
        int to = limit == null || limit <= 0 ? found.size() : Math.min(found.size(), from + limit);
        return new ArrayList<>(found.subList(from, to));
    }

    int count(Model model, Object domain) {
        return search(model, domain, 0, null, "id").size();
    }

    private static boolean mentions(List<Object> terms, String name) {
        for (Object term : terms) {
            if (term instanceof List && !((List<?>) term).isEmpty() && name.equals(((List<?>) term).get(0))) {
                return true;
            }
        }
        return false;
    }

    List<Map<String, Object>> sort(Model model, List<Map<String, Object>> rows, String order) {
        String spec = order == null || order.trim().isEmpty() ? model.mOrder : order;
        List<Comparator<Map<String, Object>>> parts = new ArrayList<>();
        for (var term : spec.split(",")) {
            String[] words = term.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Field field = field(model, words[0]);
            boolean descending = words.length > 1 && words[1].equalsIgnoreCase("desc");
            // A many2one sort term compares the linked records' display names, case-insensitively.
            // The real server orders such a field by the linked model's own default order.
            Comparator<Map<String, Object>> comparator = (a, b) -> compareValues(sortKey(model, a, field), sortKey(model, b, field));
            parts.add(descending ? comparator.reversed() : comparator);
        }
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> {
            for (Comparator<Map<String, Object>> part : parts) {
                int result = part.compare(a, b);
                if (result != 0) {
                    return result;
                }
            }
            return Long.compare((Long) a.get("id"), (Long) b.get("id"));
        });
        return sorted;
    }

    private Object sortKey(Model model, Map<String, Object> row, Field field) {
        Object value = get(model, row, field);
        if (value != null && field.mType.equals("many2one")) {
            return displayName(field.mRelation, (Long) value);
        }
        return value instanceof List ? null : value;
    }

    /** Nulls sort last, as the database does for ascending order. */
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
    }

    List<Object[]> nameSearch(Model model, String name, Object domain, String operator, Integer limit) {
        List<Object> terms = new ArrayList<>(domain == null ? Collections.emptyList() : list(domain));
        if (name != null && !name.isEmpty()) {
            List<Object> fields = model.mNameSearch != null ? model.mNameSearch : list(model.mRecName);
            for (int i = 1; i < fields.size(); i++) {
                terms.add("|");
            }
            for (Object field : fields) {
                terms.add(list(field, operator == null ? "ilike" : operator, name));
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (var row : search(model, terms, 0, limit == null ? 100 : limit, null)) {
            result.add(new Object[]{row.get("id"), displayName(model, row)});
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Create, write, unlink, copy

    Object defaultValue(Model model, Field field) {
        Object fromContext = mContext.get("default_" + field.mName);
        Object value = fromContext != null ? fromContext : field.mDefault;
        if ("=uid".equals(value)) {
            return mUid;
        }
        if ("=partner".equals(value)) {
            return partnerOf(mUid);
        }
        if ("=company".equals(value)) {
            Map<String, Object> user = user();
            return user == null ? 1L : user.get("company_id");
        }
        if ("=now".equals(value)) {
            return now();
        }
        if ("=today".equals(value)) {
            return LocalDate.now(ZoneOffset.UTC).toString();
        }
        if (value == null) {
            return null;
        }
        return field.isToMany() ? ids(value) : internal(model, field, value);
    }

    long create(Model model, Map<String, Object> values) {
        check(model, "create", null);
        Map<String, Object> row = new LinkedHashMap<>();
        for (var field : model.mFields.values()) {
            if (field.isStored() && !values.containsKey(field.mName) && !field.mName.equals("id")) {
                Object value = defaultValue(model, field);
                if (value != null) {
                    row.put(field.mName, value);
                }
            }
        }
        var table = table(model);
        // The new id is one past the highest id left in the table, so after the newest record is
        // deleted its id is handed out again. The real server's database sequence never reuses an
        // id.
        long id = table.isEmpty() ? 1 : table.lastKey() + 1;
        if (model.mName.startsWith("ir.actions.")) {
            // Actions of all kinds share one id sequence, as on the server.
            for (var other : mModels.values()) {
                if (other.mName.startsWith("ir.actions.") && !table(other).isEmpty()) {
                    id = Math.max(id, table(other).lastKey() + 1);
                }
            }
        }
        row.put("id", id);
        row.put("create_uid", mUid);
        row.put("write_uid", mUid);
        row.put("create_date", now());
        row.put("write_date", now());
        List<Runnable> after = new ArrayList<>();
        for (var entry : values.entrySet()) {
            assign(model, row, field(model, entry.getKey()), entry.getValue(), after);
        }
        writeAlso(model, row, values);
        if (model.mSequence != null && row.get(model.mSequence.get("field")) == null) {
            row.put((String) model.mSequence.get("field"), nextName(model, row));
        }
        for (var field : model.mFields.values()) {
            if (field.mRequired && field.isStored() && row.get(field.mName) == null) {
                throw new RpcError("ValidationError", "The operation cannot be completed: a mandatory field is not set.\n"
                        + "- Create/update: a mandatory field is not set.\nModel: " + served(model.mName) + ", Field: " + field.mString + " (" + field.mName + ")");
            }
        }
        table.put(id, row);
        for (Runnable task : after) {
            task.run();
        }
        return id;
    }

    void write(Model model, Collection<Long> ids, Map<String, Object> values) {
        check(model, "write", ids);
        for (long id : ids) {
            var row = existing(model, id);
            Map<String, Object> before = new LinkedHashMap<>();
            for (var field : model.mFields.values()) {
                if (field.mTracking && values.containsKey(field.mName)) {
                    before.put(field.mName, get(model, row, field));
                }
            }
            List<Runnable> after = new ArrayList<>();
            for (var entry : values.entrySet()) {
                assign(model, row, field(model, entry.getKey()), entry.getValue(), after);
            }
            writeAlso(model, row, values);
            row.put("write_uid", mUid);
            row.put("write_date", now());
            for (Runnable task : after) {
                task.run();
            }
            track(model, row, before);
        }
    }

    /** Writes without the access check, for the server's own work behind a button. */
    void update(Model model, long id, Object... keyValues) {
        var row = existing(model, id);
        Map<String, Object> before = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            Field field = field(model, (String) keyValues[i]);
            if (field.mTracking) {
                before.put(field.mName, get(model, row, field));
            }
            row.put(field.mName, keyValues[i + 1]);
        }
        row.put("write_date", now());
        track(model, row, before);
    }

    /** Creates without the access check, for the server's own work behind a button. */
    long insert(String canonical, Object... keyValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        Map<String, Object> acl = mModels.get(canonical).mAcl;
        mModels.get(canonical).mAcl = Collections.emptyMap();
        try {
            return create(mModels.get(canonical), values);
        } finally {
            mModels.get(canonical).mAcl = acl;
        }
    }

    /** Side effects data.json declares, e.g. writing a counted quantity marks it as set. */
    private void writeAlso(Model model, Map<String, Object> row, Map<String, Object> values) {
        for (var name : values.keySet()) {
            for (var extra : map(model.mWriteAlso.get(name)).entrySet()) {
                row.put(extra.getKey(), internal(model, field(model, extra.getKey()), extra.getValue()));
            }
        }
    }

    private void assign(Model model, Map<String, Object> row, Field field, Object value, List<Runnable> after) {
        if (field.mName.equals("id") || field.mName.startsWith("create_") || field.mName.startsWith("write_")) {
            return;
        }
        if (field.mRelated != null) {
            after.add(() -> {
                Object[] target = walk(model, row, field.mRelated);
                if (target != null) {
                    Model targetModel = (Model) target[0];
                    Map<String, Object> targetRow = (Map<String, Object>) target[1];
                    Field targetField = field(targetModel, (String) target[2]);
                    List<Runnable> nested = new ArrayList<>();
                    assign(targetModel, targetRow, targetField, value, nested);
                    nested.forEach(Runnable::run);
                }
            });
            return;
        }
        if (field.mCompute != null) {
            return;
        }
        if (field.mType.equals("one2many")) {
            after.add(() -> applyOne2many(model, (Long) row.get("id"), field, value));
            return;
        }
        if (field.mType.equals("many2many")) {
            row.put(field.mName, applyMany2many(field, ids(row.get(field.mName)), value));
            return;
        }
        row.put(field.mName, internal(model, field, value));
    }

    private List<Long> applyMany2many(Field field, List<Long> current, Object commands) {
        Model relation = mModels.get(field.mRelation);
        List<Long> result = new ArrayList<>(current);
        for (Object item : list(commands)) {
            if (!(item instanceof List)) {
                // A plain list of ids replaces the links.
                return ids(commands);
            }
            var command = list(item);
            int code = (int) num(command.get(0));
            switch (code) {
                case 0:
                    result.add(create(relation, map(command.get(2))));
                    break;
                case 1:
                    write(relation, Collections.singletonList(id(command.get(1))), map(command.get(2)));
                    break;
                case 2:
                    result.remove((Object) id(command.get(1)));
                    unlink(relation, Collections.singletonList(id(command.get(1))));
                    break;
                case 3:
                    result.remove((Object) id(command.get(1)));
                    break;
                case 4:
                    if (!result.contains(id(command.get(1)))) {
                        result.add(id(command.get(1)));
                    }
                    break;
                case 5:
                    result.clear();
                    break;
                case 6:
                    result = ids(command.get(2));
                    break;
                default:
                    throw new RpcError("ValueError", "Unknown x2many command " + code);
            }
        }
        return result;
    }

    private void applyOne2many(Model model, long id, Field field, Object commands) {
        if (field.mThread) {
            return;
        }
        Model relation = mModels.get(field.mRelation);
        Field inverse = field(relation, field.mInverse);
        for (Object item : list(commands)) {
            if (!(item instanceof List)) {
                continue;
            }
            var command = list(item);
            int code = (int) num(command.get(0));
            switch (code) {
                case 0: {
                    Map<String, Object> values = new LinkedHashMap<>(map(command.get(2)));
                    values.put(inverse.mName, id);
                    create(relation, values);
                    break;
                }
                case 1:
                    write(relation, Collections.singletonList(id(command.get(1))), map(command.get(2)));
                    break;
                case 2:
                    unlink(relation, Collections.singletonList(id(command.get(1))));
                    break;
                case 3:
                    // Command 3 only clears the inverse link here, and so do commands 5 and 6
                    // below, even when that inverse field cascades. The real server deletes the
                    // lines in that case.
                    existing(relation, id(command.get(1))).put(inverse.mName, null);
                    break;
                case 4:
                    existing(relation, id(command.get(1))).put(inverse.mName, id);
                    break;
                case 5:
                case 6: {
                    List<Long> keep = code == 6 ? ids(command.get(2)) : Collections.emptyList();
                    for (Long child : children(model, row(model, id), field)) {
                        if (!keep.contains(child)) {
                            row(relation, child).put(inverse.mName, null);
                        }
                    }
                    for (Long child : keep) {
                        existing(relation, child).put(inverse.mName, id);
                    }
                    break;
                }
                default:
                    throw new RpcError("ValueError", "Unknown x2many command " + code);
            }
        }
    }

    void unlink(Model model, Collection<Long> ids) {
        check(model, "unlink", ids);
        remove(model, ids);
    }

    private void remove(Model model, Collection<Long> ids) {
        for (long id : new ArrayList<>(ids)) {
            var row = existing(model, id);
            if (model.mNoUnlink != null && list(model.mNoUnlink.get("values")).contains(row.get(model.mNoUnlink.get("field")))) {
                throw RpcError.user((String) model.mNoUnlink.get("message"));
            }
        }
        for (long id : new ArrayList<>(ids)) {
            if (table(model).remove(id) == null) {
                continue;
            }
            for (var other : mModels.values()) {
                if (other.mVirtual) {
                    continue;
                }
                for (var field : other.mFields.values()) {
                    if (!field.isStored() || !model.mName.equals(field.mRelation)) {
                        continue;
                    }
                    for (var row : new ArrayList<>(table(other).values())) {
                        Object value = row.get(field.mName);
                        if (field.mType.equals("many2many") && value != null) {
                            row.put(field.mName, removeId(ids(value), id));
                        } else if (Long.valueOf(id).equals(value)) {
                            if ("cascade".equals(field.mOndelete)) {
                                remove(other, Collections.singletonList((Long) row.get("id")));
                            } else if ("restrict".equals(field.mOndelete)) {
                                throw RpcError.user("The operation cannot be completed: another model requires the record being deleted. ("
                                        + served(other.mName) + ")");
                            } else {
                                row.put(field.mName, null);
                            }
                        }
                    }
                }
            }
        }
    }

    private static List<Long> removeId(List<Long> ids, long id) {
        List<Long> result = new ArrayList<>(ids);
        result.remove(Long.valueOf(id));
        return result;
    }

    long copy(Model model, long id, Map<String, Object> defaults) {
        return copy(model, id, defaults, true);
    }

    /** Copies a record; the copied lines of its one2many fields keep their names. */
    private long copy(Model model, long id, Map<String, Object> defaults, boolean top) {
        var row = existing(model, id);
        Map<String, Object> values = new LinkedHashMap<>();
        for (var field : model.mFields.values()) {
            if (!field.isStored() || field.mName.equals("id") || field.mName.startsWith("create_") || field.mName.startsWith("write_")
                    || row.get(field.mName) == null || Boolean.FALSE.equals(field.mExtra.get("copy"))) {
                continue;
            }
            values.put(field.mName, field.mType.equals("many2many") ? wrap(list(6, 0, row.get(field.mName))) : row.get(field.mName));
        }
        if (model.mSequence != null) {
            values.remove(model.mSequence.get("field"));
        } else if (top && values.get("name") instanceof String && field(model, "name").mType.equals("char")) {
            values.put("name", values.get("name") + " (copy)");
        }
        if (defaults != null) {
            values.putAll(defaults);
        }
        long copy = create(model, values);
        for (var field : model.mFields.values()) {
            // One2many fields marked "copy" are copied along, as the lines of an order or transfer are.
            if (field.mType.equals("one2many") && Boolean.TRUE.equals(field.mExtra.get("copy"))) {
                for (Long child : children(model, row, field)) {
                    copy(mModels.get(field.mRelation), child, kv(field.mInverse, copy), false);
                }
            }
        }
        return copy;
    }

    private String nextName(Model model, Map<String, Object> row) {
        Map<String, Object> spec = model.mSequence;
        String prefix = (String) spec.getOrDefault("prefix", "");
        if (spec.containsKey("prefix_path")) {
            Object fromPath = follow(model, row, (String) spec.get("prefix_path"));
            prefix = fromPath == null ? prefix : fromPath.toString();
        }
        // The next number is one past the highest number found among the existing names with the
        // prefix. Deleting the latest record therefore frees its number, and a name set by hand
        // moves the count on. The real server keeps a separate sequence counter that does neither.
        long last = 0;
        for (var other : table(model).values()) {
            Object name = other.get(spec.get("field"));
            if (name instanceof String && ((String) name).startsWith(prefix)) {
                try {
                    last = Math.max(last, Long.parseLong(((String) name).substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                    // A name that only shares the prefix does not count.
                }
            }
        }
        int padding = ((Number) spec.getOrDefault("padding", 5L)).intValue();
        return prefix + String.format("%0" + padding + "d", last + 1);
    }

    /** Posts a tracking message on a mail thread when tracked fields changed. */
    private void track(Model model, Map<String, Object> row, Map<String, Object> before) {
        if (!model.mMailThread || before.isEmpty()) {
            return;
        }
        // Every change is stored only as text in old_value_char and new_value_char. The real
        // server also fills typed columns for integer, float and datetime values.
        List<Object> values = new ArrayList<>();
        for (var entry : before.entrySet()) {
            Field field = field(model, entry.getKey());
            Object now = get(model, row, field);
            if (!String.valueOf(entry.getValue()).equals(String.valueOf(now))) {
                Map<String, Object> tracking = new LinkedHashMap<>();
                tracking.put("field", field.mName);
                tracking.put("field_desc", field.mString);
                tracking.put("field_type", field.mType);
                tracking.put("old_value_char", trackText(field, entry.getValue()));
                tracking.put("new_value_char", trackText(field, now));
                values.add(list(0, 0, tracking));
            }
        }
        if (values.isEmpty()) {
            return;
        }
        Object[] note = xmlid("mail.mt_note");
        insert("mail.message", "model", model.mName, "res_id", row.get("id"), "message_type", "notification",
                "body", "", "author_id", partnerOf(mUid), "date", now(), "subtype_id", note == null ? null : note[1],
                "tracking_value_ids", values);
    }

    private String trackText(Field field, Object value) {
        if (value == null) {
            return "";
        }
        if (field.mType.equals("many2one")) {
            return displayName(field.mRelation, (Long) value);
        }
        if (field.mType.equals("selection")) {
            for (Object pair : list(field.mExtra.get("selection"))) {
                if (list(pair).get(0).equals(value)) {
                    return String.valueOf(list(pair).get(1));
                }
            }
        }
        return value.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    /** A copy of a domain with "=now" replaced by the current date and time. */
    static Object withNow(Object value) {
        if ("=now".equals(value)) {
            return now();
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(withNow(item));
            }
            return result;
        }
        return value;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATETIME);
    }

    static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    static double num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null || value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? 1 : 0;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            throw new RpcError("ValueError", "Not a number: " + value);
        }
    }

    /** An id from a number, a numeric string or a [id, name] pair; 0 when there is none. */
    static long id(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof List) {
            return ((List<?>) value).isEmpty() ? 0 : id(((List<?>) value).get(0));
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.parseLong((String) value);
        }
        return 0;
    }

    /** A list of ids from a single id, a list of ids or an array. */
    static List<Long> ids(Object value) {
        List<Long> result = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof List) {
                    // A command list: only links ([4, id]) and replaces ([6, 0, ids]) carry ids.
                    List<?> command = (List<?>) item;
                    if (id(command.get(0)) == 6) {
                        return ids(command.get(2));
                    }
                    if (id(command.get(0)) == 4) {
                        result.add(id(command.get(1)));
                    }
                } else if (id(item) > 0) {
                    result.add(id(item));
                }
            }
        } else if (value != null && !(value instanceof Boolean) && id(value) > 0) {
            result.add(id(value));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof List) {
            return (List<Object>) value;
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(java.util.Arrays.asList((Object[]) value));
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    /** A map of alternating keys and values, in that order. */
    static Map<String, Object> kv(Object... keyValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /** A one-element list, even when the element is itself a list. */
    static List<Object> wrap(Object item) {
        List<Object> result = new ArrayList<>();
        result.add(item);
        return result;
    }

    static List<Object> list(Object first, Object second, Object... more) {
        List<Object> result = new ArrayList<>();
        result.add(first);
        result.add(second);
        Collections.addAll(result, more);
        return result;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new LinkedHashMap<>();
    }

    /** JSON tree to plain Java values and back. */
    static final class Json {
        static Object java(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            if (element.isJsonArray()) {
                List<Object> result = new ArrayList<>();
                for (var item : (JsonArray) element) {
                    result.add(java(item));
                }
                return result;
            }
            if (element.isJsonObject()) {
                return map(element.getAsJsonObject());
            }
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                String text = primitive.getAsString();
                return text.contains(".") || text.contains("e") || text.contains("E")
                        ? (Object) primitive.getAsDouble() : (Object) primitive.getAsLong();
            }
            return primitive.getAsString();
        }

        static Map<String, Object> map(JsonObject object) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (var entry : object.entrySet()) {
                result.put(entry.getKey(), java(entry.getValue()));
            }
            return result;
        }
    }
}
