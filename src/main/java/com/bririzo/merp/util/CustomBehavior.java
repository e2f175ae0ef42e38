package com.bririzo.merp.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Customer-specific behaviour switched on by a customer code in the settings. The stored value is
 * JSON such as {"name":"minischoggi"}; a bare name is accepted too. {@link #NONE} stands for no
 * custom behaviour and has an empty name.
 */
public final class CustomBehavior {

    public static final CustomBehavior NONE = new CustomBehavior("");
    public static final CustomBehavior MINISCHOGGI = new CustomBehavior("minischoggi");

    private static final List<CustomBehavior> KNOWN = Collections.unmodifiableList(Arrays.asList(MINISCHOGGI));

    private final String mName;

    private CustomBehavior(String name) {
        mName = name;
    }

    /**
     * @return the behaviour's name; empty for {@link #NONE}.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return every custom behaviour the app knows, {@link #NONE} excluded.
     */
    public static List<CustomBehavior> values() {
        return KNOWN;
    }

    /**
     * The behaviour with this name (case ignored), or {@link #NONE} when no behaviour has it.
     */
    public static CustomBehavior fromName(String name) {
        if (name == null) {
            return NONE;
        }
        String trimmed = name.trim();
        for (CustomBehavior behavior : KNOWN) {
            if (behavior.mName.equalsIgnoreCase(trimmed)) {
                return behavior;
            }
        }
        return NONE;
    }

    /**
     * Reads the stored customer code: a JSON object with a "name" member, a JSON string, or a
     * bare name. Anything else, null and empty text give {@link #NONE}.
     */
    public static CustomBehavior fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return NONE;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                JsonElement name = object.get("name");
                return name != null && name.isJsonPrimitive() ? fromName(name.getAsString()) : NONE;
            }
            if (element.isJsonPrimitive()) {
                return fromName(element.getAsString());
            }
            return NONE;
        } catch (RuntimeException e) {
            return fromName(json);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomBehavior && mName.equals(((CustomBehavior) o).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
