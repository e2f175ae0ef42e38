package com.bririzo.merp.model.action;

import android.util.Log;

import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.model.action.print.PrintAction;
import com.bririzo.merp.model.action.server.ServerAction;
import com.bririzo.merp.model.action.url.UrlAction;
import com.bririzo.merp.model.action.window.CloseWindowAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.util.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base of every action: the ones the server sends (window, client, report, URL, server and close
 * actions) and the local ones ({@link com.bririzo.merp.model.action.generic.GenericMerpAction}).
 * <p>
 * When Gson is asked for a BaseAction it reads the action's {@code type} key and builds the class
 * of that type (see {@link Factory}); an action of a type the client does not know reads as null.
 */
@JsonAdapter(BaseAction.Factory.class)
public abstract class BaseAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Server id of the action; null for local actions.
     */
    @SerializedName("id")
    public ErpId id;

    public BaseAction() {
    }

    /**
     * @return the server's type name of this action, e.g. "ir.actions.act_window"
     */
    public abstract String getType();

    /**
     * @return the kind of this action, which decides how it is run (see ActionUtil)
     */
    public abstract ClientActionType getClientActionType();

    /**
     * @return this action as JSON (for logs); null if it cannot be written
     */
    public String getJsonData() {
        try {
            return GsonHelper.getGson().toJson(this);
        } catch (RuntimeException e) {
            Log.e("mERP", "Unable to write action " + getClass().getName(), e);
            return null;
        }
    }

    /**
     * The class that reads an action of the given server type; null when the client does not
     * know the type.
     */
    public static Class<? extends BaseAction> classForType(String type) {
        switch (ClientActionType.get(type)) {
            case WINDOW:
                return WindowAction.class;
            case CLIENT:
                return ClientAction.class;
            case ACT_URL:
                return UrlAction.class;
            case SERVER:
                return ServerAction.class;
            case XML_REPORT:
            case REPORT_ODOO_11:
                return PrintAction.class;
            case CLOSE_WINDOW:
                return CloseWindowAction.class;
            case WIZARD:
            case CUSTOM_REPORT:
            case URL:
                // Known kinds the client cannot run: read as plain action data, so that they can
                // be listed and report that they are not supported.
                return ErpAction.class;
            default:
                return null;
        }
    }

    /**
     * Reads a BaseAction as the class its JSON {@code type} names, and writes any action with the
     * adapter of its own class. Subclasses asked for by their own class are read by Gson's default
     * adapter.
     */
    public static class Factory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            if (type.getRawType() != BaseAction.class) {
                return null;
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            TypeAdapter<BaseAction> adapter = new TypeAdapter<BaseAction>() {
                @Override
                public void write(JsonWriter out, BaseAction value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    TypeAdapter<BaseAction> own =
                            (TypeAdapter<BaseAction>) gson.getAdapter(value.getClass());
                    own.write(out, value);
                }

                @Override
                public BaseAction read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element == null || !element.isJsonObject()) {
                        return null;
                    }
                    JsonObject object = element.getAsJsonObject();
                    JsonElement typeElement = object.get("type");
                    String actionType = typeElement != null && typeElement.isJsonPrimitive()
                            ? typeElement.getAsString() : null;
                    Class<? extends BaseAction> actionClass = classForType(actionType);
                    if (actionClass == null) {
                        Log.w("mERP", "Unsupported action type: " + actionType);
                        return null;
                    }
                    return gson.getAdapter(actionClass).fromJsonTree(object);
                }
            };
            return (TypeAdapter<T>) adapter;
        }
    }
}
