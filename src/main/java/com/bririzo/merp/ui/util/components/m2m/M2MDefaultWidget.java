/*
 * Shows the records of a to-many field as tree rows built from a tree or list view definition,
 * with a collapsible header and a loading view. onFinishInflate looks up the header, content group
 * and loading view among the existing children. init stores the value, definition and listener and
 * sets the title. reloadContent then finds or fetches a row template before loadContentData asks
 * the server for the listed records. fillContent resolves the names of plain to-one references
 * through DownloadModelNamesTask when any are found, and fillContentWithPreloadedData builds one
 * row per record with separators between them. The builder is kept, so later reloads go straight
 * to loading data.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.ui.util.tree.TreeRow;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This class displays a list of related object
 */
public class M2MDefaultWidget extends LinearLayout implements ModifiersSupport {
    protected ViewGroup mToManyContent;
    protected LoadingView mLoadingView;
    protected TextView mCollapseBtn;

    protected WidgetListener mListener;
    protected Object mData;
    protected ErpField mDefinition;

    /**
     * Starts false, so the content is visible until the header is first tapped.
     */
    private boolean mCollapsed = false;

    /**
     * Null until a tree or list definition is found; once set, it is reused, and its field
     * definitions decide which fields are requested.
     */
    protected TreeViewBuilder mBuilder;

    public M2MDefaultWidget(Context context) {
        super(context);
    }

    public M2MDefaultWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public M2MDefaultWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * init must follow onFinishInflate, because setTitle writes to the header found there; init
     * loads nothing itself.
     */
    public void init(Object data, ErpField definition, WidgetListener listener) {
        mData = data;
        mDefinition = definition;
        mListener = listener;
        setTitle(definition.getName());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // No layout is inflated here, so these ids must already be children of this widget from
        // its XML.
        mCollapseBtn = (TextView) findViewById(R.id.btn_collapse);
        mCollapseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        mToManyContent = (ViewGroup) findViewById(R.id.to_many_content);

        mLoadingView = (LoadingView) findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.reload();
            }
        });
    }

    protected void toggle() {
        // Collapsed hides the rows with GONE and puts the expand icon at the end of the header;
        // expanding restores the rows and the collapse icon.
        mCollapsed = !mCollapsed;
        mToManyContent.setVisibility(mCollapsed ? GONE : View.VISIBLE);
        final int drawableRes = mCollapsed ? R.drawable.icn_expand_g
                : R.drawable.icn_collapse_gr;
        mCollapseBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }

    private void setTitle(String title) {
        mCollapseBtn.setText(title);
    }

    public void reloadContent() {
        // The previous loading state and rows are cleared first, so each branch below starts from
        // an empty list.
        mLoadingView.stopLoading(false);
        mToManyContent.removeAllViews();

        if (mData instanceof List) {
            // An empty id list shows nothing and requests nothing.
            if (((List) mData).size() < 1)
                return;

            if (mBuilder == null) {
                if (!ValueHelper.isEmpty(mDefinition.getViews())) {
                    // The field definition's own views are tried first, a tree view before a list
                    // view; when one exists, no server round trip is needed for the template.
                    ErpDataset treeView = (ErpDataset) mDefinition.getViews().get(ViewType.TREE.getName());
                    if (treeView == null) {
                        treeView = (ErpDataset) mDefinition.getViews().get(ViewType.LIST.getName());
                    }
                    if (null != treeView) {
                        mBuilder = TreeViewBuilder.builderFromTemplate(treeView);
                        loadContentData();
                        // Returns here because loadContentData has already run for the new
                        // builder.
                        return;
                    }
                }

                // Otherwise the related model's tree view definition is loaded through
                // CacheDataHelper, and data loading starts only from its datasetLoaded callback.
                mLoadingView.startLoading();
                CacheDataHelper.getInstance().loadDatasetDefinition(getContext(),
                        mDefinition.getRelation(),
                        null,
                        ViewType.TREE.getName(),
                        null,
                        false,
                        new CacheDataHelper.DatasetLoadListener() {
                            @Override
                            public void datasetLoaded(ErpDataset dataset,
                                                      HashMap<String, ErpField> fieldDefinitions) {
                                mLoadingView.stopLoading(false);
                                mBuilder = TreeViewBuilder.builderFromTemplate(dataset);
                                loadContentData();
                            }

                            @Override
                            public void failedToLoad() {
                                super.failedToLoad();
                                // mBuilder stays null after a failure, so the next reloadContent
                                // tries to load the definition again.
                                mLoadingView.stopLoading(true);
                            }

                            @Override
                            public void publishProgress(float progress) {
                                mLoadingView.setProgress(R.string.progress_loading_format,
                                        progress);
                            }
                        });
            } else {
                loadContentData();
            }
        } else if (mData instanceof Boolean) {
            mToManyContent.removeAllViews();
        } else {
            Log.d("mERP", "Unknown value type for 2many field: " + mData);
        }
    }

    public void loadContentData() {
        // Without a builder there are no fields to request, so the loading view is reset and
        // nothing is loaded.
        if (mBuilder == null) {
            mLoadingView.stopLoading(false);
            return;
        }

        /*If column data is false or not array, there is nothing to load*/
        if (!(mData instanceof List) || (((List) mData).size() < 1)) {
            return;
        }

        //load preview fields
        mLoadingView.startLoading();
        // Only the fields of the row template are requested for the ids in the value list. Success
        // stops the loading view with false before filling, and every failure path stops it with
        // true.
        ErpService.getInstance().getDataService().loadModelData(mDefinition.getRelation(),
                (List) mData,
                mBuilder.getFieldDefinitions().keySet(),
                new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        mLoadingView.stopLoading(false, 50L);
                        fillContent(response.getResult());
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        mLoadingView.stopLoading(true, 50L);
                    }

                    @Override
                    public void onFail(ErpBaseResponse baseResponse) {
                        super.onFail(baseResponse);
                        mLoadingView.stopLoading(true, 50L);
                    }

                    @Override
                    public void publishProgress(float progress) {
                        mLoadingView.setProgress(R.string.progress_loading_format, progress);
                    }
                });
    }

    private void fillContent(final List<ErpRecord> result) {
        mToManyContent.removeAllViews();
        // Collects the ids of to-one fields whose value is a bare number or ErpId, grouped by
        // related model, so their names can be fetched with one request per model.
        HashMap<String, Set<Object>> dataToLoad = M2DataLoader.prepareDataToLoad(result,
                mBuilder.getDataSet());
        if (!dataToLoad.isEmpty()) {
            // onPostExecute runs on the main thread after the name task finishes, so the rows are
            // built with the fetched names; when there is nothing to resolve, an empty map is
            // passed at once.
            new DownloadModelNamesTask(getContext(), dataToLoad) {
                @Override
                protected void onPostExecute(HashMap<String, HashMap<ErpId, String>> stringHashMap) {
                    fillContentWithPreloadedData(result, stringHashMap);
                }
            }.execute();
        } else {
            fillContentWithPreloadedData(result,
                    new HashMap<String, HashMap<ErpId, String>>());
        }
    }

    private synchronized void fillContentWithPreloadedData(List<ErpRecord> result,
                                                           HashMap<String,
            HashMap<ErpId, String>> preloadedDataMap) {
        mToManyContent.removeAllViews();
        Context clickCtx = getContext();
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        int i = 0;
        for (final ErpRecord model : result) {
            // A separator goes before every row except the first; for example, three records give
            // row, separator, row, separator, row, which is five views.
            if (i > 0) {
                View line = layoutInflater.inflate(R.layout.list_item_separator, mToManyContent,
                        false);
                mToManyContent.addView(line);
                i++;
            }
            ErpId erpId = model.getId();
            TreeRow row = (TreeRow) mBuilder.createView(clickCtx, mToManyContent);
            // The row receives the preloaded name map, keyed first by model and then by id.
            row.setData(model, preloadedDataMap);

            // Only records with an id become clickable, and their click listener comes from the
            // widget listener for that record.
            if (null != erpId) {
                row.setClickable(true);
                row.setOnClickListener(mListener.createItemClickListener(clickCtx, model));
            }

            mToManyContent.addView(row);

            i++;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVisibilityModifier(boolean b) {

    }

    @Override
    public void setRequiredModifier(boolean b) {

    }

    @Override
    public void setReadOnlyModifier(boolean b) {

    }
}
