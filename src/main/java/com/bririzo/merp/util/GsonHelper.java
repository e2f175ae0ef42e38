package com.bririzo.merp.util;

import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.v6.V6ActionHolder;
import com.bririzo.merp.remote.dto.response.v7.model.Menu;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's Gson, shared by the server services, the view parsers and the stored preferences.
 * Besides Gson's defaults it reads the server's conventions:
 * <ul>
 * <li>false stands for an empty value: a false where an object, text, number or list is expected
 * reads as null;</li>
 * <li>records (ErpRecord and its subclasses) are plain JSON objects of field values;</li>
 * <li>x2many commands (OE2ManyOperation) are written as their tuples, e.g. [0, 0, {values}];</li>
 * <li>ErpId and ErpIdPair carry their own adapters (raw id, [id, "name"]);</li>
 * <li>the 14+ menus of load_menus (a map by id) read as the nested tree (Menu);</li>
 * <li>6.x action lists ([id, type, action]) are read with V6ActionHolder.ActionInfoAdapter.</li>
 * </ul>
 */
public final class GsonHelper {

    private static volatile Gson sGson;

    private GsonHelper() {
    }

    public static Gson getGson() {
        Gson gson = sGson;
        if (gson == null) {
            synchronized (GsonHelper.class) {
                gson = sGson;
                if (gson == null) {
                    gson = new GsonBuilder()
                            .disableHtmlEscaping()
                            .registerTypeAdapterFactory(new FalseAsNullFactory())
                            .registerTypeAdapterFactory(new ErpRecordFactory())
                            .registerTypeAdapterFactory(new OE2ManyOperationFactory())
                            .registerTypeAdapter(V6ActionHolder.V6ActionInfo.class, new V6ActionHolder.ActionInfoAdapter())
                            .registerTypeAdapterFactory(new MenuTreeFactory())
                            .create();
                    sGson = gson;
                }
            }
        }
        return gson;
    }

    /**
     * Reads the menus of load_menus from 14 on (a map of menus by id, with a "root" entry, whose
     * children are ids) as the nested tree the older servers send, wherever a Menu is read.
     */
    private static class MenuTreeFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (type.getRawType() != Menu.class) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = elements.read(in);
                    if (tree != null && tree.isJsonObject() && tree.getAsJsonObject().has("root")) {
                        tree = nest(tree.getAsJsonObject(), "root");
                    }
                    return delegate.fromJsonTree(tree);
                }
            };
        }

        private static JsonObject nest(JsonObject menus, String id) {
            JsonObject node = menus.getAsJsonObject(id).deepCopy();
            JsonArray children = new JsonArray();
            if (node.get("children") != null && node.get("children").isJsonArray()) {
                for (JsonElement child : node.getAsJsonArray("children")) {
                    if (menus.has(child.getAsString())) {
                        children.add(nest(menus, child.getAsString()));
                    }
                }
            }
            node.add("children", children);
            if ("root".equals(id)) {
                // The root is no real menu: it has no id, as in the older servers' tree.
                node.add("id", JsonNull.INSTANCE);
            }
            return node;
        }
    }

    /**
     * Reads a false where any type other than Boolean, Object or a JSON tree is expected as null.
     */
    private static class FalseAsNullFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (raw == Object.class || raw == Boolean.class || raw == boolean.class
                    || JsonElement.class.isAssignableFrom(raw)) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.BOOLEAN) {
                        boolean value = in.nextBoolean();
                        if (!value) {
                            return null;
                        }
                        // true keeps Gson's own handling of this type
                        return delegate.fromJsonTree(new JsonPrimitive(true));
                    }
                    return delegate.read(in);
                }
            };
        }
    }

    /**
     * Reads a JSON object into an ErpRecord (or subclass) and writes a record as the object of its
     * values. An [id, "name"] list reads as a record holding that id and name.
     */
    private static class ErpRecordFactory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            if (!ErpRecord.class.isAssignableFrom(raw)) {
                return null;
            }
            final TypeAdapter<Map<String, Object>> mapAdapter =
                    gson.getAdapter(new TypeToken<Map<String, Object>>() {});
            final TypeAdapter<ErpIdPair> pairAdapter = gson.getAdapter(ErpIdPair.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    mapAdapter.write(out, ((ErpRecord) value).toMap());
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonToken token = in.peek();
                    Map<String, Object> values;
                    if (token == JsonToken.BEGIN_OBJECT) {
                        values = mapAdapter.read(in);
                    } else if (token == JsonToken.BEGIN_ARRAY) {
                        ErpIdPair pair = pairAdapter.read(in);
                        if (pair == null) {
                            return null;
                        }
                        values = new ErpRecord(pair).toMap();
                    } else {
                        in.skipValue();
                        return null;
                    }
                    return (T) instantiate(raw, values);
                }
            };
        }

        /**
         * Builds the record class from the values: through its no-argument constructor, else its
         * (ErpRecord) or (Map) constructor.
         */
        private static Object instantiate(Class<?> raw, Map<String, Object> values) throws IOException {
            if (values == null) {
                values = new HashMap<>();
            }
            try {
                try {
                    Constructor<?> constructor = raw.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    ErpRecord record = (ErpRecord) constructor.newInstance();
                    record.putAll(values);
                    return record;
                } catch (NoSuchMethodException ignored) {
                    // try the copy constructors below
                }
                try {
                    Constructor<?> constructor = raw.getDeclaredConstructor(ErpRecord.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(new ErpRecord(values));
                } catch (NoSuchMethodException ignored) {
                    // try the map constructor below
                }
                Constructor<?> constructor = raw.getDeclaredConstructor(Map.class);
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("Cannot build " + raw.getName() + " from JSON", e);
            }
        }
    }

    /**
     * Writes an x2many command as its tuple (see OE2ManyOperation.toArray).
     */
    private static class OE2ManyOperationFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            if (!OE2ManyOperation.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            final TypeAdapter<List<Object>> listAdapter = gson.getAdapter(new TypeToken<List<Object>>() {});
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    listAdapter.write(out, ((OE2ManyOperation) value).toArray());
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Commands only travel to the server; a stored command is read back as nothing.
                    in.skipValue();
                    return null;
                }
            };
        }
    }
}
