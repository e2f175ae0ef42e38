/*
 * Builds a Toolbar from a JSON object whose keys are group names and whose values are arrays of
 * actions. Each array element is parsed as a BaseAction through the Gson context. Results are
 * sorted into a print list and a catch-all other list, and both lists are stored under their group
 * names. The model is left unset.
 */
package com.bririzo.merp.model.toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.util.AnalyticsUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class ToolbarTypeAdapter implements JsonDeserializer<Toolbar> {

    @Override
    public Toolbar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON null or a non-object value yields a null toolbar instead of an exception.
        // Toolbar.createFrom then makes a new one.
        if (json == null || !json.isJsonObject()) {
            return null;
        }

        JsonObject element = json.getAsJsonObject();
        Toolbar toolbar = new Toolbar();
        ArrayList<BaseAction> printActions = new ArrayList<>();
        ArrayList<BaseAction> otherActions = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : element.entrySet()) {
            // Only keys that resolve to PRINT go to the print list; every other key, even
            // "attachment", joins the other list. For example, {"print":[a],"action":[b,c]} gives
            // print [a] and other [b,c].
            ArrayList<BaseAction> group = ToolbarGroup.getGroup(entry.getKey()) == ToolbarGroup.PRINT
                    ? printActions : otherActions;

            JsonElement item = entry.getValue();
            // Values that are not arrays are skipped without logging.
            if (item != null && item.isJsonArray()) {
                JsonArray groupArray = item.getAsJsonArray();
                for (int index = 0; index < groupArray.size(); index++) {
                    // Elements that parse to null are dropped and reported as an API_ERROR
                    // analytics event with the raw JSON, so one bad action does not stop the rest.
                    BaseAction action = context.deserialize(groupArray.get(index), BaseAction.class);
                    if (action != null) {
                        group.add(action);
                    } else {
                        AnalyticsUtil.shared().logEvent("API_ERROR", "Action was not parsed.",
                                groupArray.get(index).toString());
                    }
                }
            }
        }

        // Both keys are always stored, even with empty lists. Toolbar.isEmpty and the menu
        // builders skip those empty lists.
        toolbar.getToolbarItems().put(ToolbarGroup.PRINT.getGroupName(), printActions);
        toolbar.getToolbarItems().put(ToolbarGroup.MORE.getGroupName(), otherActions);

        return toolbar;
    }
}
