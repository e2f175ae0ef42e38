package com.bririzo.merp.ui.warehouse.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ErpPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Knows which fields the connected server has on the models the warehouse reads. The field
 * names come from ir.model.fields and are kept in the shared preferences, so they survive a
 * restart. The model classes pass their field lists through {@link #filterFields} so that a
 * request never names a field the server version or its installed modules do not have.
 */
public class FieldsProvider {

    /**
     * Models whose fields are looked up.
     */
    public static final String[] MODELS = {
            "stock.picking", "stock.picking.type", "stock.move", "stock.move.line",
            "stock.pack.operation", "stock.pack.operation.lot", "stock.package_level",
            "stock.picking.batch", "stock.picking.wave", "stock.production.lot", "stock.lot",
            "stock.quant", "stock.quant.package", "stock.location", "stock.warehouse",
            "stock.inventory", "stock.inventory.line", "stock.scrap", "product.product",
            "product.template", "product.packaging", "product.uom", "uom.uom", "barcode.multi",
            "barcode.rule", "res.users", "res.partner", "hr.employee", "mrp.production",
            "delivery.carrier", "quality.check", "sale.order", "purchase.order"};

    private static final String PREF_FIELDS = "FieldsProvider.fields";

    private static FieldsProvider sInstance;

    private final Context mContext;
    private final Map<String, Set<String>> mFields = new HashMap<>();
    private String mLoadedOwner;

    private FieldsProvider(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        restore();
    }

    /**
     * Creates the provider and reads the field lists stored by an earlier run. Called once by
     * the Application.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new FieldsProvider(context);
        }
    }

    /**
     * @return the provider made by {@link #init(Context)}; made from the ERP service's context
     * when init has not run yet
     */
    public static synchronized FieldsProvider getInstance() {
        if (sInstance == null) {
            ErpService service = ErpService.peekInstance();
            if (service == null) {
                throw new IllegalStateException("FieldsProvider.init(Context) was not called");
            }
            sInstance = new FieldsProvider(service.getContext());
        }
        return sInstance;
    }

    /**
     * @return true when the field list of the model is known
     */
    public synchronized boolean isContains(String model) {
        Set<String> fields = mFields.get(model);
        return fields != null && !fields.isEmpty();
    }

    /**
     * @return true when the server model is known and has the field
     */
    public synchronized boolean isContainsField(String model, String field) {
        Set<String> fields = mFields.get(model);
        return fields != null && fields.contains(field);
    }

    /**
     * Drops a field from a model, so it is no longer requested (e.g. a field the user may not
     * read). The change is stored.
     */
    public synchronized void removeField(String model, String field) {
        Set<String> fields = mFields.get(model);
        if (fields != null && fields.remove(field)) {
            store();
        }
    }

    /**
     * Keeps the fields the server has on the model. When the model is not known, the list is
     * returned unchanged. "id" is always kept.
     */
    public synchronized String[] filterFields(String model, String... fields) {
        Set<String> known = mFields.get(model);
        if (fields == null || known == null || known.isEmpty()) {
            return fields;
        }
        Set<String> result = new LinkedHashSet<>();
        for (String field : fields) {
            if ("id".equals(field) || known.contains(field)) {
                result.add(field);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * @return true when the lists were loaded from the current server in this run of the app
     */
    public synchronized boolean isLoadedForSession() {
        String owner = currentOwner();
        return owner != null && owner.equals(mLoadedOwner);
    }

    /**
     * Loads the field lists from the server in the background.
     *
     * @param onDone run after the reply, whatever its outcome; may be null
     */
    public void load(final Runnable onDone) {
        request(true, onDone);
    }

    /**
     * Loads the field lists from the server on the calling thread (not the UI thread).
     *
     * @return true when the lists were read
     */
    public boolean loadSync() {
        return request(false, null);
    }

    /**
     * Forgets every list, e.g. after logout.
     */
    public synchronized void clear() {
        mFields.clear();
        mLoadedOwner = null;
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .remove(PREF_FIELDS).apply();
    }

    private boolean request(boolean async, final Runnable onDone) {
        final AtomicBoolean loaded = new AtomicBoolean(false);
        final String owner = currentOwner();
        List<Object> domain = new ArrayList<>();
        domain.add(new Object[]{"model", "in", Arrays.asList(MODELS)});
        ErpService.getInstance().getDataService().loadData("ir.model.fields",
                ErpRecord.fields(new String[]{"name", "model"}), null, domain,
                ErpPageController.unlimitedUnsorted(),
                new JsonResponseHandler<ErpDataResponse>(true) {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        Map<String, Set<String>> fields = new HashMap<>();
                        if (response != null && response.getResult() != null
                                && response.getResult().getRecords() != null) {
                            for (ErpRecord record : response.getResult().getRecords()) {
                                String model = record.getStringValue("model");
                                String name = record.getStringValue("name");
                                if (model == null || name == null) continue;
                                Set<String> modelFields = fields.get(model);
                                if (modelFields == null) {
                                    modelFields = new HashSet<>();
                                    fields.put(model, modelFields);
                                }
                                modelFields.add(name);
                            }
                        }
                        synchronized (FieldsProvider.this) {
                            mFields.clear();
                            mFields.putAll(fields);
                            mLoadedOwner = owner;
                            store();
                        }
                        ErpPreference.setOdoo15Access(mContext, ErpPreference.ODOO_15_HAS_ACCESS_FIELDS, true);
                        loaded.set(true);
                        finish(onDone);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        // The server refused the read: the user may not read ir.model.fields.
                        ErpPreference.setOdoo15Access(mContext, ErpPreference.ODOO_15_HAS_ACCESS_FIELDS, false);
                        finish(onDone);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        finish(onDone);
                    }
                }, async);
        return loaded.get();
    }

    private static void finish(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    private String currentOwner() {
        try {
            ErpSession session = ErpService.getInstance().getSession();
            if (session == null) return null;
            return session.getUserId() + "@" + ErpPreference.getServerUrl(mContext) + "/" + session.getDb();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized void restore() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String json = preferences.getString(PREF_FIELDS, null);
        if (json == null) return;
        try {
            Type type = new TypeToken<HashMap<String, HashSet<String>>>() {
            }.getType();
            Map<String, HashSet<String>> stored = new Gson().fromJson(json, type);
            if (stored != null) {
                mFields.putAll(stored);
            }
        } catch (RuntimeException e) {
            mFields.clear();
        }
    }

    private synchronized void store() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(PREF_FIELDS, new Gson().toJson(mFields))
                .apply();
    }
}
