/*
 * Edits a to-many relation field as a vertical list of rows, one per related record. The widget
 * keeps the ids already on the value (mData) apart from pending local changes: created records,
 * edited records, ids to link and ids to unlink. setData seeds that state. Every change runs
 * notifyModelChanged, which fetches the merged ids through CacheDataHelper and ErpService and
 * rebuilds the rows, then tells the RelationValueChangedListener. Creating and editing open
 * EditModelActivity with startActivityForResult; the results come back through modelCreated and
 * modelEdited. getData turns the pending state into OE2ManyOperation objects. The setters for
 * definition, widget, activity, fragment manager and listener must run after inflation and before
 * the buttons are used.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.generic.AddAttachmentAction;
import com.bririzo.merp.model.fields.fields2many.OE2ManyOperation;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyCreateOperation;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyCutLinkOperation;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyLinkOperation;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyReplaceLinksOperation;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyUpdateOperation;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.CreateModelListener;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.ModelPickerDialogFragment;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.ui.util.components.RelationValueChangedListener;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.tree.TreeEditMode;
import com.bririzo.merp.ui.util.tree.TreeRow;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the picker's listener through pickedSingleModel and as the create listener through
 * modelCreated and modelEdited; the ModifiersSupport setters leave it unchanged.
 */
public class EditRelationFieldToMany extends LinearLayout implements ModelPickerDialogFragment.ModelPickerListener, CreateModelListener, ModifiersSupport {

    private FormField mField;
    private ErpField mDefinition;
    private TextView mTitle;
    private ViewGroup mModelContent;
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private LoadingView mLoadingView;
    private Button mCreateButton;
    private Button mPickButton;
    private ErpId mRecordId;
    private String mParentResourceModel;
    private RelationValueChangedListener mListener;
    private FormWidget mWidget;

    /**
     * Ids already on the field's value, filled by setData or by replacement lists. It stays null
     * until setData or pickedSingleModel runs. Deleting a row whose id is in here records an
     * unlink; otherwise the delete only drops a pending link.
     */
    private ArrayList<ErpId> mData;
    /**
     * Records not yet saved on the server; each is told apart by the local id modelCreated
     * assigns, and their rows carry an id below 1.
     */
    private ArrayList<ErpRecord> mCreatedModels = new ArrayList<>();
    /**
     * Pending edits keyed by server id; they are laid over fetched rows when drawing and emitted
     * as update operations by getData.
     */
    private HashMap<ErpId, ErpRecord> mEditedModels = new HashMap<>();
    /**
     * Pending links and unlinks; the shown id set is (mLinkedModels plus mData) minus
     * mUnlinkedModels.
     */
    private HashSet<ErpId> mLinkedModels = new HashSet<>();
    private HashSet<ErpId> mUnlinkedModels = new HashSet<>();

    /**
     * Cleared by setListener for mail and attachment widgets in create mode, so a later
     * setEnabled(true) cannot re-enable the create button.
     */
    private boolean mCreateEnabled = true;

    public EditRelationFieldToMany(Context context) {
        super(context);
    }

    public EditRelationFieldToMany(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditRelationFieldToMany(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Button getCreateButton() {
        return mCreateButton;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.title);
        mLoadingView = findViewById(R.id.loading_view);
        mModelContent = findViewById(R.id.to_many_content);
        mCreateButton = findViewById(R.id.edit_create_model);
        mPickButton = findViewById(R.id.edit_pick_model);
        mCreateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateModelClicked();
            }
        });
        mPickButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the attachment widget the pick button runs AddAttachmentAction on the parent
                // record given by setResourceModel and setRecordId, instead of opening the picker.
                if(mWidget == FormWidget.M2M_ATTACHMENT)
                    new AddAttachmentAction().execute(mActivity, mParentResourceModel, mRecordId, null);
                else
                    onPickModelClick();
            }
        });
        mLoadingView.setOnReloadClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadContentClicked();
            }
        });
        // false is the flag the success paths below pass, and true the one the failure paths pass,
        // so the widget starts without the failure state.
        mLoadingView.stopLoading(false);
        refreshRemoveButton();
        setRequired(false);
    }

    /**
     * Returns a tree builder from the field's embedded views, preferring the tree view and falling
     * back to the list view. It returns null when there are no views or neither key is present,
     * and every caller checks for that.
     */
    public TreeViewBuilder builderFromDefinition(){
        TreeViewBuilder builder = null;
        if(!ValueHelper.isEmpty(mDefinition.getViews())){
            ErpDataset treeDataset = mDefinition.getViews().get(ViewType.TREE.getName());
            if(treeDataset == null) {
                treeDataset = mDefinition.getViews().get(ViewType.LIST.getName());
            }
            if(treeDataset != null){
                builder = TreeViewBuilder.builderFromTemplate(treeDataset);
            }
        }
        return builder;
    }

    private void onCreateModelClicked() {
        // First we need to create pseudo model for creation and send it to create activity
        final TreeViewBuilder treeViewBuilder = builderFromDefinition();
        final ErpRecord model = mListener.getEditableModel();
        // For the mail thread widget the click does nothing here.
        if(mWidget != FormWidget.M2M_MAIL_TREAD) {
            // The related model's form dataset is loaded asynchronously and only serves as the
            // last fallback when no embedded view gives a builder.
            CacheDataHelper.getInstance().loadDatasetDefinition(mActivity, mDefinition.getRelation(), null,
                    ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                        @Override
                        public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {

                            FormViewBuilder builder;
                            // Builder order: an editable tree builder wins, then an embedded form
                            // view, then a read-only tree builder, then the loaded form dataset.
                            // For example, with a tree whose edit mode is NONE and no form view,
                            // the third branch is taken.
                            if (treeViewBuilder != null && treeViewBuilder.getTree().getEditMode() != TreeEditMode.NONE) {
                                builder = FormViewBuilder.builderFromTreeBuilder(treeViewBuilder);
                            } else if (mDefinition.getViews() != null && mDefinition.getViews().containsKey(ViewType.FORM.getName())) {
                                builder = FormViewBuilder.builderFromTemplate(mDefinition.getViews().get(ViewType.FORM.getName()));
                            } else if (treeViewBuilder != null) {
                                builder = FormViewBuilder.builderFromTreeBuilder(treeViewBuilder);
                            } else {
                                builder = FormViewBuilder.builderFromTemplate(dataset);
                            }

                            // Domains are computed when the dataset arrives, from the listener's
                            // current models and the field context, while the editable model
                            // passed to the activity was read at click time.
                            HashMap<String, Object> domains = ValueHelper.processDomains(mListener.getEditableModel(), mListener.getParentModel(), mField.getContext(), mDefinition.getDomain());

                            Intent createModelIntent = EditModelActivity.newInstance(mActivity, model, mDefinition.getRelation(), builder, domains, true);
                            createModelIntent.putExtra("EXTRA_FORM_FIELD", mField.getName());
                            createModelIntent.putExtra("EXTRA_RETURN_MODEL_ON_CREATE", true);
                            createModelIntent.putExtra("EditModelActivity.EXTRA_RELATION_FIELD", mDefinition.getRelationField());
                            // The create request code keeps this result apart from the edit flow,
                            // which uses REQUEST_CODE_EDIT_LOCAL_MODEL.
                            mActivity.startActivityForResult(createModelIntent, EditModelActivity.REQUEST_CODE_CREATE_LOCAL_MODEL);
                        }
                    });
        }
    }

    private void onPickModelClick() {
        ModelPickerDialogFragment dialogFragment = ModelPickerDialogFragment.newInstance(mDefinition, mField, mListener.getEditableModel(), mListener.getParentModel(), false);
        dialogFragment.setModelPickerListener(this);
        // The dialog is tagged per field, so reInitListenerInDialog can find this same dialog and
        // reattach its listeners.
        dialogFragment.show(mFragmentManager, createDialogPickerId());
    }

    private String createDialogPickerId(){
        // For a field named "tag_ids" the tag is "ModelPickerDialogFragment:tag_ids".
        return "ModelPickerDialogFragment" + ':' + getField().getName();
    }

    public void setDefinition(ErpField definition) {
        mDefinition = definition;
        definitionChanged();
    }

    private void definitionChanged() {
        // One-to-many fields hide the pick button; every other field type shows it.
        int visibility = mDefinition.getFieldType() == ErpFieldType.ONE_2_MANY ? GONE : VISIBLE;
        mPickButton.setVisibility(visibility);
        setRequired(mDefinition.isRequired());
    }

    public TextView getTitle() {
        return mTitle;
    }

    /**
     * Rebuilds the baseline and pending state from a raw value and redraws. With fromComponent
     * true, plain ids become baseline ids in mData and the listener is told. With false, they
     * become pending links and the listener is not told. Links, unlinks and created records are
     * reset, but mEditedModels is kept. Example with fromComponent true: [5, [4, 7], [6, 0, [8,
     * 9]]] gives mData [5, 8, 9] and mLinkedModels {7}.
     */
    public void setData(Object data, boolean fromComponent){
        mLinkedModels.clear();
        mUnlinkedModels.clear();
        new ArrayList<>().addAll(mCreatedModels);
        mCreatedModels.clear();
        if (data instanceof List) {
            List<?> fullData = (List<?>) data;
            mData = new ArrayList<>();
            for(Object object: fullData){
                // TODO: we need smarter support for to-many data
                if (object instanceof Number || object instanceof String) {
                    ErpId dataId = ErpId.erpIdWithData(object);
                    if(dataId != null && !dataId.isEmptyId()) {
                        if(fromComponent) {
                            mData.add(dataId);
                        } else {
                            mLinkedModels.add(dataId);
                        }
                    }
                } else if (object instanceof List) {
                    List<?> item = (List<?>) object;
                    // Nested lists need at least a code and a value; the first element, read as an
                    // int, chooses how the rest is used.
                    if (item.size() < 2) {
                        continue;
                    }
                    int operation = ValueHelper.dataToInt(item.get(0));
                    // Code 4 adds the second element as a pending link.
                    if (4 == operation) {
                        ErpId dataId = ErpId.erpIdWithData(item.get(1));
                        if(dataId != null && !dataId.isEmptyId()) {
                            mLinkedModels.add(dataId);
                        }
                    } else if (0 == operation) {
                        Object modelData = item.get(2);
                        mCreatedModels.add(new ErpRecord((Map)modelData));
                    } else if (6 == operation) {
                        List<Object> unLinks = (List<Object>) item.get(2);
                        for(Object id: unLinks){
                            ErpId modelId = ErpId.erpIdWithData(id);
                            if(ValueHelper.isEmpty(modelId)){
                                continue;
                            }
                            mData.add(modelId);
                        }
                    } else {
                        // Any other code is logged to analytics and the entry is skipped.
                        AnalyticsUtil.shared().logEvent("UNHANDLED_API", "unhandled 2many data", "kind=" + operation);
                    }
                } else if (object instanceof Map) {

                    // A bare map is treated as a created record.
                    mCreatedModels.add(new ErpRecord((Map) object));
                } else if (object instanceof OE2ManyOperation) {
                    // Operation objects map back onto the same state sets that getMany2ManyData
                    // reads, so a list returned by getData can be passed back in.
                    if (object instanceof OE2ManyCreateOperation) {
                        mCreatedModels.add(((OE2ManyCreateOperation) object).getModel());
                    } else if (object instanceof OE2ManyLinkOperation){
                        mLinkedModels.add(((OE2ManyLinkOperation) object).getModelId());
                    } else if (object instanceof OE2ManyCutLinkOperation){
                        mUnlinkedModels.add(((OE2ManyCutLinkOperation) object).getModelId());
                    } else if (object instanceof OE2ManyReplaceLinksOperation){
                        mData.addAll(((OE2ManyReplaceLinksOperation)object).getModelIdList());
                    } else if (object instanceof OE2ManyUpdateOperation){
                        mEditedModels.put(((OE2ManyUpdateOperation) object).getModelId(), ((OE2ManyUpdateOperation) object).getModel());
                    } else {
                        AnalyticsUtil.shared().logEvent("API", "unknown data", "unknown: " + object);
                    }
                } else {
                    AnalyticsUtil.shared().logEvent("API", "unknown data", "unknown: " + object);
                }
            }
        } else if(data instanceof Boolean || (data == null)){
            mData = new ArrayList<>();
        } else if(data instanceof Object[]){
            // In array form, only three-element entries whose first element is the number 6 are
            // read; their third element's ids are appended to mData and other entries are ignored.
            Object[] allModelsData = (Object[]) data;
            mData = new ArrayList<>();
            for(Object modelData: allModelsData){
                if(modelData instanceof Object[]){
                    Object[] modelArray = (Object[]) modelData;
                    if(modelArray.length == 3){
                        if((modelArray[0] instanceof Number) && (6 == ((Number) modelArray[0]).intValue())){
                            // Add all linked models with same id
                            Object[] linkedIds = (Object[]) modelArray[2];
                            if(linkedIds.length > 0){
                                ArrayList<ErpId> ids = new ArrayList<ErpId>();
                                for(Object id: linkedIds){
                                    ids.add(ErpId.erpIdWithData(id));
                                }
                                mData.addAll(ids);
                            }
                        }
                    }
                }
            }
        } else {
            // Any other value type leaves an empty list and is logged.
            mData = new ArrayList<>();
            Log.e("mERP","Invalid data type: " + data);
        }
        // The listener is only told when fromComponent is true.
        notifyModelChanged(fromComponent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The create button also needs mCreateEnabled, which setListener may have cleared.
        mCreateButton.setEnabled(enabled && mCreateEnabled);
        mPickButton.setEnabled(enabled);
        // The attachment widget keeps its pick button enabled even when the field is disabled.
        if(mWidget == FormWidget.M2M_ATTACHMENT) {
            mPickButton.setEnabled(true);
        }
        refreshRemoveButton();
    }

    /**
     * Example: mLinkedModels {3}, mData [1, 2] and mUnlinkedModels {2} give {1, 3}; the set also
     * collapses duplicates.
     */
    private HashSet<ErpId> mergedValues(){
        HashSet<ErpId> values = new HashSet<>(mLinkedModels);
        if(mData != null) {
            values.addAll(mData);
        }
        values.removeAll(mUnlinkedModels);
        return values;
    }

    private void onReloadContentClicked() {
        // Rows are cleared first, so the early return below leaves an empty list without starting
        // the loading view.
        mModelContent.removeAllViews();
        Collection<ErpId> values = mergedValues();
        if(values.size() < 1 && mCreatedModels.size() < 1){
            // if ids are empty - do not query
            return;
        }
        // An embedded tree or list template is used directly; otherwise the relation's tree
        // definition is fetched.
        if(!ValueHelper.isEmpty(mDefinition.getViews())) {
            // try using tree from definition
            ErpDataset template = mDefinition.getViews().get(ViewType.TREE.getName());
            if (template == null) {
                template = mDefinition.getViews().get(ViewType.LIST.getName());
            }
            if (template != null) {
                loadContentAndFields(values, template);
                return;
            }
        }
        loadContentDefinitionAndFields(values);
    }

    /**
     * Loads field definitions for the template, then reads the record data for the template
     * dataset's field names only.
     */
    private void loadContentAndFields(final Collection<ErpId> ids, ErpDataset template) {
        mLoadingView.startLoading();
        CacheDataHelper.getInstance().loadModelFields(mDefinition.getRelation(), template, new CacheDataHelper.DatasetLoadListener() {
            @Override
            public void datasetLoaded(ErpDataset dataSet, HashMap<String, ErpField> definition) {
                // The builder comes from the definition's own views when possible, and from the
                // loaded dataset otherwise.
                TreeViewBuilder builder = builderFromDefinition();
                if(builder == null) {
                    builder = TreeViewBuilder.builderFromTemplate(dataSet);
                }
                loadContent(ids, builder, dataSet.getFields().keySet());
            }

            @Override
            public void failedToLoad() {
                mLoadingView.stopLoading(true, 50L);
            }

            @Override
            public void publishProgress(final float percent){
                mLoadingView.setProgress(R.string.progress_loading_format, percent);
            }
        }, null, getContext());
    }

    /**
     * Fetches the relation's tree definition, then requests the fields known to the resulting
     * builder.
     */
    private void loadContentDefinitionAndFields(final Collection<ErpId> ids) {
        mLoadingView.startLoading();
        CacheDataHelper.getInstance().loadDatasetDefinition(getContext(), mDefinition.getRelation(), null,
                ViewType.TREE.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataSet, HashMap<String, ErpField> definition) {
                        TreeViewBuilder builder = builderFromDefinition();
                        if(builder == null) {
                            builder = TreeViewBuilder.builderFromTemplate(dataSet);
                        }
                        loadContent(ids, builder, builder.getFieldDefinitions().keySet());
                    }

                    @Override
                    public void failedToLoad() {
                        mLoadingView.stopLoading(true, 50L);
                    }

                    @Override
                    public void publishProgress(final float percent){
                        mLoadingView.setProgress(R.string.progress_loading_format, percent);
                    }
                });
    }

    /**
     * When there are no ids but there are created records, the server call is skipped and only the
     * local records are drawn; the case where both are empty never gets here because
     * onReloadContentClicked returns first.
     */
    private void loadContent(Collection<ErpId> ids, final TreeViewBuilder treeViewBuilder, Set<String> modelFields) {
        if(ids.size() < 1 && mCreatedModels.size() > 0){
            mLoadingView.stopLoading(false, 50L);
            createModelViews(new ArrayList<ErpRecord>(), treeViewBuilder);
            return;
        }
       // Fetches the given fields for the given ids of the related model; on success the returned
       // records are drawn together with the local ones.
       ErpService.getInstance().getDataService().loadModelData(
                mDefinition.getRelation(), ids, modelFields,
               new JsonResponseHandler<FormDataResponse>() {
            @Override
            public void onSuccess(FormDataResponse response) {
                mLoadingView.stopLoading(false, 50L);
                createModelViews(response.getResult(), treeViewBuilder);
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                mLoadingView.stopLoading(true, 50L);
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                mLoadingView.stopLoading(true, 50L);
            }

            @Override
            public void publishProgress(final float percent){
                mLoadingView.setProgress(R.string.progress_loading_format, percent);
            }
        });
    }

    /**
     * A tree with edit mode TOP puts created records first. Example: created [A] and fetched [X,
     * Y] give A, X, Y for TOP and X, Y, A for any other mode.
     */
    private void createModelViews(List<ErpRecord> data, final TreeViewBuilder treeViewBuilder) {
        mModelContent.removeAllViews();
        final List<ErpRecord> modelsToDisplay = new ArrayList<>();
        if (treeViewBuilder.getTree().getEditMode() == TreeEditMode.TOP) {
            modelsToDisplay.addAll(mCreatedModels);
            modelsToDisplay.addAll(data);
        } else {
            modelsToDisplay.addAll(data);
            modelsToDisplay.addAll(mCreatedModels);
        }

        // M2DataLoader collects the related references in these records that need display names.
        // If there are any, DownloadModelNamesTask fetches them before drawing; otherwise drawing
        // happens at once with an empty name map.
        HashMap<String, Set<Object>> preloadData = M2DataLoader.prepareDataToLoad(modelsToDisplay, treeViewBuilder.getDataSet());

        if(!preloadData.isEmpty()){
            new DownloadModelNamesTask(getContext(), preloadData) {
                @Override
                protected void onPostExecute(HashMap<String, HashMap<ErpId, String>> preloadedData) {
                    fillContentWithPreloadedData(modelsToDisplay, treeViewBuilder, preloadedData);
                }
            }.execute();
        } else {
            fillContentWithPreloadedData(modelsToDisplay, treeViewBuilder, new HashMap<String, HashMap<ErpId, String>>());
        }
    }

    private synchronized void fillContentWithPreloadedData(List<ErpRecord> modelsToDisplay, final TreeViewBuilder treeViewBuilder, HashMap<String, HashMap<ErpId, String>> preloadedData) {
        // This can run after an asynchronous name download, and clearing here keeps rows from an
        // earlier draw from being doubled.
        mModelContent.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // index counts the views added, so each record after the first gets a separator above it.
        // Three records give row, separator, row, separator, row, and index ends at 5.
        int index = 0;
        for (ErpRecord model: modelsToDisplay) {
            if (index > 0) {
                View separator = inflater.inflate(R.layout.list_item_separator, mModelContent, false);
                mModelContent.addView(separator);
                index++;
            }

            final View modelContainer = inflater.inflate(R.layout.list_item_edit_2_many_model, mModelContent, false);
            final ViewHolder holder = new ViewHolder();

            ErpId modelId = model.getId();
            // Records without an id get -1, which the delete handlers treat as a local record
            // because it is below 1.
            if(modelId == null){
                modelId = ErpId.erpIdWithData(-1);
            }
            // Only server records (id above 0) can have pending edits; their values are put over a
            // new ErpRecord built from the fetched one, so the row shows the edit.
            if (modelId.longValue() > 0) {
                ErpRecord editedModel = mEditedModels.get(modelId);
                if (editedModel != null) {
                    model = new ErpRecord(model);
                    model.putAll(editedModel);
                }
            }
            holder.mModel = model;
            holder.mId = modelId;

            holder.mDeleteIcon = modelContainer.findViewById(R.id.edit2manyDeleteIcon);
            // Attachment rows cannot be deleted or opened from here.
            if(mWidget == FormWidget.M2M_ATTACHMENT) {
                holder.mDeleteIcon.setVisibility(INVISIBLE);
                modelContainer.setEnabled(false);
            }
            holder.mDeleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local rows are dropped from mCreatedModels. Rows from mData get an unlink.
                    // Anything else was only a pending link, so that link is withdrawn.
                    if(holder.mId.longValue() < 1){
                        mCreatedModels.remove(holder.mModel);
                    } else if(mData.contains(holder.mId)){
                        mUnlinkedModels.add(holder.mId);
                    } else {
                        mLinkedModels.remove(holder.mId);
                    }
                    notifyModelChanged();
                }
            });
            holder.mContentView = modelContainer.findViewById(R.id.model);
            holder.mContentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editModel(holder);
                }
            });
            // Each row's content comes from the tree builder, filled with the record and the
            // preloaded display names.
            holder.mModelView = (TreeRow) treeViewBuilder.createView(getContext(), holder.mContentView);
            holder.mModelView.setData(model, preloadedData);
            holder.mContentView.addView(holder.mModelView);
            // The holder tag is how refreshRemoveButton and onRemoveSelectedClicked find rows;
            // separators have no tag and are skipped.
            modelContainer.setTag(holder);
            mModelContent.addView(modelContainer);

            index++;
        }
    }

    /**
     * Opens the edit form for a row. The form builder comes from the tree builder when one exists
     * and from the loaded form dataset otherwise.
     */
    private void editModel(final ViewHolder holder) {
        final TreeViewBuilder treeViewBuilder = builderFromDefinition();

        CacheDataHelper.getInstance().loadDatasetDefinition(mActivity, mDefinition.getRelation(), null,
                ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                        final ErpId id = holder.mModel.getId();
                        final FormViewBuilder builder = treeViewBuilder != null ? FormViewBuilder.builderFromTreeBuilder(treeViewBuilder) : FormViewBuilder.builderFromTemplate(dataset);
                        // A record with an id is reloaded from the server first and the first
                        // result is edited; an empty result returns silently without opening
                        // anything.
                        if(id != null) {
                            // Load fresh data
                            ErpService.getInstance().getDataService().loadFormData(mDefinition.getRelation(), id, builder.getFieldDefinitions().keySet(),
                                    new JsonResponseHandler<FormDataResponse>() {
                                        @Override
                                        public void onSuccess(FormDataResponse response) {
                                            List<ErpRecord> records = response.getResult();
                                            ErpRecord result = records != null && records.size() > 0 ? records.get(0) : null;
                                            if(result == null){
                                                return;
                                            }
                                            HashMap<String, Object> domains = ValueHelper.processDomains(mListener.getEditableModel(), mListener.getParentModel(), mField.getContext(), mDefinition.getDomain());
                                            Intent intent = EditModelActivity.newInstance(mActivity, id, mDefinition.getRelation(), result, mListener.getParentModel(), builder, domains, true);
                                            intent.putExtra("EXTRA_FORM_FIELD", mField.getName());
                                            intent.putExtra("EXTRA_RETURN_MODEL_ON_SAVE", true);
                                            mActivity.startActivityForResult(intent, EditModelActivity.REQUEST_CODE_EDIT_LOCAL_MODEL);
                                        }
                                    });
                        } else {
                            // A record without an id is edited from memory under local id 0, with
                            // no domains.
                            ErpId localId = ErpId.erpIdWithData(0L);
                            Intent intent = EditModelActivity.newInstance(mActivity, localId, mDefinition.getRelation(),
                                    holder.mModel, mListener.getParentModel(), builder, null,true);
                            intent.putExtra("EXTRA_FORM_FIELD", mField.getName());
                            intent.putExtra("EXTRA_RETURN_MODEL_ON_SAVE", true);
                            mActivity.startActivityForResult(intent, EditModelActivity.REQUEST_CODE_EDIT_LOCAL_MODEL);
                        }
                    }
                });
    }

    public void setFragmentManager(FragmentManager supportFragmentManager) {
        // Needed to show the picker dialog, so it must be set before the pick button is used.
        mFragmentManager = supportFragmentManager;
    }

    /**
     * The result is built by getMany2ManyData for every field type.
     */
    public ArrayList<OE2ManyOperation> getData(){
        mDefinition.getFieldType();
        return getMany2ManyData();
    }

    /**
     * Builds raw arrays: [0, false, record] for each created record, [1, id, record] for each
     * edit, and [2, id] for each unlink.
     */
    private ArrayList<Object[]> getOne2ManyData(){
        ArrayList<Object[]> result = new ArrayList<>();

        for(int i = 0; i < mCreatedModels.size(); i++){
            ErpRecord model = mCreatedModels.get(i);
            result.add(new Object[]{0, false, model});
        }

        Iterator<ErpId> keyIterator = mEditedModels.keySet().iterator();
        while (keyIterator.hasNext()){
            ErpId key = keyIterator.next();
            ErpRecord model = mEditedModels.get(key);
            result.add(new Object[]{1, key, model});
        }

        for (ErpId id: mUnlinkedModels){
            result.add(new Object[]{2, id});
        }

        return result;
    }

    /**
     * Emits creates, then updates, then unlinks and links. When isV9Warehouse is true, links and
     * unlinks are folded into a replacement list built from mData instead. Example with mData [1,
     * 2], links {3} and unlinks {2}: on V9 the result is [replace 1, 3]; otherwise it is [cut 2,
     * link 3].
     */
    private ArrayList<OE2ManyOperation> getMany2ManyData(){
        ArrayList<OE2ManyOperation> result = new ArrayList<>();
        ArrayList<ErpId> compatibilityValue = new ArrayList<>();
        // The replacement list is a separate list, so the removals below leave mData unchanged.
        if (!ValueHelper.isEmpty(mData)) {
            compatibilityValue.addAll(mData);
        }
        for (ErpRecord model : mCreatedModels) {
            result.add(new OE2ManyCreateOperation(model));
        }

        Iterator<ErpId> keyIterator = mEditedModels.keySet().iterator();
        while (keyIterator.hasNext()){
            ErpId key = keyIterator.next();
            ErpRecord model = mEditedModels.get(key);
            result.add(new OE2ManyUpdateOperation(key, model));
        }

        for (ErpId id: mUnlinkedModels){
            if(ErpService.getInstance().isV9Warehouse()){
                compatibilityValue.remove(compatibilityValue.indexOf(id));
            } else {
                result.add(new OE2ManyCutLinkOperation(id));
            }
        }

        for (ErpId id: mLinkedModels){
            if(ErpService.getInstance().isV9Warehouse()){
                compatibilityValue.add(id);
            } else {
                result.add(new OE2ManyLinkOperation(id));
            }
        }
        // The replacement list is emitted when no other operation exists, or on V9 when links
        // changed; it goes first so created records stay linked. With no changes and mData [1, 2],
        // the result is [replace 1, 2].
        boolean linksChanged = ErpService.getInstance().isV9Warehouse() && (!mLinkedModels.isEmpty() || !mUnlinkedModels.isEmpty());
        if ((result.isEmpty() && !ValueHelper.isEmpty(compatibilityValue)) || linksChanged) {
            result.add(0, new OE2ManyReplaceLinksOperation(compatibilityValue));
        }
        return result;
    }

    @Override
    public void pickedSingleModel(ErpIdPair model) {
        // An id already in mData is not linked again, but any pending unlink is still withdrawn.
        // Example: unlinks {4} and picking 4 with 4 in mData empties the unlinks and the row comes
        // back.
        ErpId id = model.getKey();
        // mData is created here so the contains check works before any setData.
        if (mData == null) {
            mData = new ArrayList<>();
        }
        if(mData.contains(id)) {
            // no need to link
        } else {
            mLinkedModels.add(id);
        }
        mUnlinkedModels.remove(id);

        notifyModelChanged();
    }

    @Override
    public void pickedMultiple(List<ErpIdPair> models) {
        // not supported
    }

    private void notifyModelChanged(){
        // Changes made by the user always tell the listener.
        notifyModelChanged(true);
    }

    private void notifyModelChanged(boolean notifyListener) {
        // The rows are rebuilt, possibly asynchronously, so refreshRemoveButton only reaches the
        // rows present when it runs.
        onReloadContentClicked();
        refreshRemoveButton();

        if (notifyListener && mListener != null) {
            mListener.valueChanged(this);
        }
    }

    public void setListener(RelationValueChangedListener listener) {
        // setWidget must run before this so the widget check sees it. isCreateMode reads the new
        // listener's editable model, so the listener must not be null.
        mListener = listener;
        reInitListenerInDialog();

        // Mail and attachment widgets are hidden while the parent record is unsaved, and the
        // create button stays off for good through mCreateEnabled.
        if((mWidget == FormWidget.M2M_MAIL_TREAD || mWidget == FormWidget.M2M_MAIL_FOLLOWERS || mWidget == FormWidget.M2M_ATTACHMENT) && isCreateMode()) {
            mCreateEnabled = false;
            mCreateButton.setEnabled(false);
            setVisibility(GONE);
        }
    }

    /**
     * A picker dialog still registered under this field's tag gets this view as its listener
     * again, and its create button opens the create flow.
     */
    private void reInitListenerInDialog() {
        Context context = getContext();
        if (context instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            Fragment d = fm.findFragmentByTag(createDialogPickerId());
            if (d instanceof ModelPickerDialogFragment) {
                ModelPickerDialogFragment dialogFragment = (ModelPickerDialogFragment) d;
                dialogFragment.setModelPickerListener(this);
                dialogFragment.setOnCreateClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCreateModelClicked();
                    }
                });
            }
        }
    }

    /**
     * Applies the same per-row delete rules as the delete icon to every tagged row, so every shown
     * record is removed, and then redraws once.
     */
    private synchronized void onRemoveSelectedClicked() {
        for (int i = 0; i < mModelContent.getChildCount(); i++) {
            View v = mModelContent.getChildAt(i);

            if (v.getTag() != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null && holder.mId.longValue() < 1) {
                    mCreatedModels.remove(holder.mModel);
                } else if(mData.contains(holder.mId)){
                    mUnlinkedModels.add(holder.mId);
                } else {
                    mLinkedModels.remove(holder.mId);
                }
            }
        }
        notifyModelChanged();
    }

    /**
     * Matches each row's delete icon and content to this view's enabled state.
     */
    private synchronized void refreshRemoveButton() {
        for (int i = 0; i < mModelContent.getChildCount(); i++) {
            View v = mModelContent.getChildAt(i);

            if (v.getTag() != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder != null) {
                    holder.mDeleteIcon.setEnabled(isEnabled());
                    holder.mContentView.setEnabled(isEnabled());
                }
            }
        }
    }

    @Override
    public void modelCreated(Object model, boolean shouldOpenEditor) {
        if(model instanceof ErpRecord) {
            long maxLocalId = 0;
            for (ErpRecord c : mCreatedModels) {
                maxLocalId = Math.max(maxLocalId, c.getLocalId());
            }
            ((ErpRecord) model).setLocalId(maxLocalId + 1);

            mCreatedModels.add(0, (ErpRecord) model);
            notifyModelChanged();
        }
        // shouldOpenEditor reopens the create form even when the model was not an ErpRecord.
        if(shouldOpenEditor) {
            onCreateModelClicked();
        }
    }

    @Override
    public void modelEdited(Object model, ErpId modelID) {
        // Server records (id 1 or more) store the result as a pending edit, replacing any earlier
        // edit for that id.
        if (modelID != null && modelID.longValue() >= 1) {
            if(mWidget == FormWidget.M2M_MAIL_TREAD && model == null) {
                // Special case - same widget should be able to send message to followers - which will return no model
                mLinkedModels.add(modelID);
                notifyModelChanged();
                return;
            }
            // A model that is not an ErpRecord and is not the mail-thread null case is ignored.
            if(model instanceof ErpRecord) {
                mEditedModels.put(modelID, (ErpRecord) model);
                notifyModelChanged();
            }
        }
        else if(model instanceof ErpRecord) {
            // A local record is matched by local id and replaced. The replacement moves to the end
            // of the list, and an unmatched record is ignored. The return right after modifying
            // the list ends the iteration, which avoids a ConcurrentModificationException.
            long localId = ((ErpRecord) model).getLocalId();
            for (ErpRecord c : mCreatedModels) {
                if (c.getLocalId() == localId) {
                    mCreatedModels.remove(c);
                    mCreatedModels.add((ErpRecord) model);
                    notifyModelChanged();
                    return;
                }
            }
        }
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setField(FormField field) {
        this.mField = field;
    }

    public FormField getField() {
        return mField;
    }

    private boolean isCreateMode(){
        // An editable model without an id means the parent record is unsaved; this needs mListener
        // to be set.
        return mListener.getEditableModel().getId() == null;
    }

    @Override
    public void setVisibility(int visibility) {
        // Mail widgets stay hidden while the parent is unsaved, whatever visibility is asked for.
        // The attachment widget is hidden by setListener instead.
        if((mWidget == FormWidget.M2M_MAIL_TREAD || mWidget == FormWidget.M2M_MAIL_FOLLOWERS) && isCreateMode() ) {
            visibility = GONE;
        }
        super.setVisibility(visibility);
    }

    @Override
    public View getView() {
        return this;
    }

    public void setWidget(FormWidget formWidget) {
        this.mWidget = formWidget;
        // Changes the create button's text, so it must run after inflation.
        if(mWidget == FormWidget.M2M_MAIL_TREAD) {
            this.mCreateButton.setText(R.string.send_message);
        }
    }

    private void setRequired(boolean required) {
    }

    public void setResourceModel(String resourceModel){
        mParentResourceModel = resourceModel;
    }

    public void setRecordId(ErpId recordId){
        mRecordId = recordId;
    }

    @Override
    public void setReadOnlyModifier(boolean readOnly) {
    }

    @Override
    public void setVisibilityModifier(boolean visible) {
    }

    @Override
    public void setRequiredModifier(boolean required) {
    }

    /**
     * Per-row state kept in the row's tag. mId is -1 for records without an id, and mModel may
     * already include pending edits.
     */
    private static class ViewHolder{
        private ErpRecord mModel;
        private ViewGroup mContentView;
        private TreeRow mModelView;
        private ImageView mDeleteIcon;
        private ErpId mId;
    }
}
