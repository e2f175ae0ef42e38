package com.bririzo.merp.util;

import android.content.Context;

import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpDatasetResponse;
import com.bririzo.merp.remote.dto.response.ErpFieldsResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads view definitions (fields_view_get) and field definitions (fields_get) from the server and
 * keeps them for the session, so each screen asks only once. The cache is emptied when the session
 * ends.
 */
public final class CacheDataHelper {

    private static CacheDataHelper sInstance;

    private final Map<String, ErpDataset> mDatasets = new ConcurrentHashMap<>();
    private final Map<String, HashMap<String, ErpField>> mFields = new ConcurrentHashMap<>();
    private Context mContext;

    private CacheDataHelper(Context context) {
        mContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Creates the instance at application start.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new CacheDataHelper(context);
        } else if (sInstance.mContext == null && context != null) {
            sInstance.mContext = context.getApplicationContext();
        }
    }

    public static synchronized CacheDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new CacheDataHelper(null);
        }
        return sInstance;
    }

    /**
     * Forgets every cached definition.
     */
    public void clear() {
        mDatasets.clear();
        mFields.clear();
    }

    /**
     * Told about a loaded view definition.
     */
    public abstract static class DatasetLoadListener {

        /**
         * @param dataset   the view: arch, fields of the view, toolbar
         * @param allFields every field of the model, by name
         */
        public abstract void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> allFields);

        /**
         * The definition could not be loaded. Does nothing unless overridden.
         */
        public void failedToLoad() {
        }

        /**
         * Progress of the download in percent. Does nothing unless overridden.
         */
        public void publishProgress(float progress) {
        }
    }

    private static String datasetKey(String model, ErpId viewId, String viewType) {
        Object id = viewId != null && !viewId.isEmptyId() ? viewId.getData() : "default";
        return model + "|" + id + "|" + viewType;
    }

    /**
     * Loads the view of the model (viewId null: the default view of the type) and the model's
     * fields, from the cache when they are there.
     *
     * @param viewType "form", "tree", "list", "search", "kanban", "calendar"
     * @param actionContext the action context sent with the request
     */
    public void loadDatasetDefinition(Context context, String model, ErpId viewId, String viewType,
                                      Object actionContext, DatasetLoadListener listener) {
        loadDatasetDefinition(context, model, viewId, viewType, actionContext, true, listener);
    }

    /**
     * As {@link #loadDatasetDefinition(Context, String, ErpId, String, Object, DatasetLoadListener)};
     * with useCache false the view is loaded from the server again.
     */
    public void loadDatasetDefinition(Context context, final String model, final ErpId viewId, final String viewType,
                                      final Object actionContext, boolean useCache, final DatasetLoadListener listener) {
        final String key = datasetKey(model, viewId, viewType);
        ErpDataset cached = useCache ? mDatasets.get(key) : null;
        if (cached != null) {
            deliverWithFields(model, cached, actionContext, listener);
            return;
        }
        ErpService.getInstance().getDataService().loadDataset(model, viewId, viewType, actionContext,
                new JsonResponseHandler<ErpDatasetResponse>() {
                    private boolean mDone;

                    @Override
                    public void onSuccess(ErpDatasetResponse response) {
                        ErpDataset dataset = response != null ? response.getResult() : null;
                        if (dataset == null) {
                            return;
                        }
                        mDone = true;
                        mDatasets.put(key, dataset);
                        deliverWithFields(model, dataset, actionContext, listener);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (!mDone) {
                            listener.failedToLoad();
                        }
                    }

                    @Override
                    public void publishProgress(float percent) {
                        listener.publishProgress(percent);
                    }
                }, true);
    }

    private void deliverWithFields(String model, final ErpDataset dataset, Object actionContext,
                                   final DatasetLoadListener listener) {
        loadFields(model, actionContext, listener, new FieldsCallback() {
            @Override
            public void loaded(HashMap<String, ErpField> fields) {
                listener.datasetLoaded(dataset, fields);
            }
        });
    }

    private interface FieldsCallback {
        void loaded(HashMap<String, ErpField> fields);
    }

    private void loadFields(final String model, Object actionContext, final DatasetLoadListener listener,
                            final FieldsCallback callback) {
        HashMap<String, ErpField> cached = mFields.get(model);
        if (cached != null) {
            callback.loaded(cached);
            return;
        }
        ErpService.getInstance().getDataService().loadModelFields(model, actionContext,
                new JsonResponseHandler<ErpFieldsResponse>() {
                    private boolean mDone;

                    @Override
                    public void onSuccess(ErpFieldsResponse response) {
                        HashMap<String, ErpField> fields = response != null ? response.getResult() : null;
                        if (fields == null) {
                            return;
                        }
                        mDone = true;
                        mFields.put(model, fields);
                        callback.loaded(fields);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (!mDone) {
                            listener.failedToLoad();
                        }
                    }

                    @Override
                    public void publishProgress(float percent) {
                        listener.publishProgress(percent);
                    }
                });
    }

    /**
     * Completes an embedded sub-view (of an x2many field) with the model's field definitions:
     * fields of the view without definition get the model's. The listener gets the completed
     * view and all the model's fields.
     */
    public void loadModelFields(String model, final ErpDataset template, final DatasetLoadListener listener,
                                Object actionContext, Context context) {
        loadFields(model, actionContext, listener, new FieldsCallback() {
            @Override
            public void loaded(HashMap<String, ErpField> fields) {
                HashMap<String, ErpField> viewFields = template.getFields();
                if (viewFields == null) {
                    template.setFields(new HashMap<>(fields));
                } else {
                    for (Map.Entry<String, ErpField> entry : viewFields.entrySet()) {
                        if (entry.getValue() == null && fields.containsKey(entry.getKey())) {
                            entry.setValue(fields.get(entry.getKey()));
                        }
                    }
                }
                listener.datasetLoaded(template, fields);
            }
        });
    }
}
