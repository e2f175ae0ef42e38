/*
 * Serializable holder for a list of action entries, with a Gson deserializer that builds each
 * entry from a positional JSON array of id, type and action. The action element is handed back to
 * the Gson context as BaseAction, so that class's own mapping applies to it.
 */
package com.bririzo.merp.remote.dto.response.v6;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.bririzo.merp.model.action.BaseAction;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class V6ActionHolder implements Serializable {

    private List<V6ActionInfo> action;

    public List<V6ActionInfo> getAction() {
        return action;
    }

    public void setAction(List<V6ActionInfo> action) {
        this.action = action;
    }

    public static class ActionInfoAdapter implements JsonDeserializer<V6ActionInfo> {
        @Override
        public V6ActionInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Only arrays are read, and a null or non-array element yields null instead of an
            // entry.
            if (json != null && json.isJsonArray()) {
                V6ActionInfo ret = new V6ActionInfo();
                JsonArray infoArray = json.getAsJsonArray();
                // With fewer than three elements, an entry with all-null fields is returned.
                // Example: [12, "ir.actions.act_window", {...}] gives id 12, that type string and
                // the third element as a BaseAction, and any extra elements are ignored.
                if (infoArray.size() > 2) {
                    ret.setId(infoArray.get(0).getAsLong());
                    ret.setType(infoArray.get(1).getAsString());
                    ret.setAction(context.deserialize(infoArray.get(2), BaseAction.class));
                }
                return ret;
            }
            return null;
        }
    }

    public static class V6ActionInfo implements Serializable {
        private Long id;
        private String type;
        private BaseAction action;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public BaseAction getAction() {
            return action;
        }

        public void setAction(BaseAction action) {
            this.action = action;
        }
    }
}
