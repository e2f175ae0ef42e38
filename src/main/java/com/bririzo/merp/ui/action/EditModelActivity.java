/*
 * Shows a tabbed form for editing an existing ERP record or creating a new one; the form is built
 * from a serialized form builder passed in the intent. On first start it either asks the server
 * for default values or fills the widgets from the content record. It then gives every widget a
 * listener that feeds edits through a debounced handler into validateChanges. validateChanges
 * records differences in mChangedValueHolder, queues server onchange calls and re-evaluates the
 * readonly, invisible and required modifiers. mChangedValueHolder is the shared state that save,
 * create, discard, required-field checks and the merged-value snapshots sent to the server all
 * read. Server onchange results and refresh broadcasts come back into the widgets through
 * setFieldData.
 */
package com.bririzo.merp.ui.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyCreateOperation;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpOnChangeResult;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.v8.ErpV8DataService;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.action.adapters.FormTabAdapter;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.components.CreateModelListener;
import com.bririzo.merp.ui.util.components.DateFieldPicker;
import com.bririzo.merp.ui.util.components.EditCheckBox;
import com.bririzo.merp.ui.util.components.EditReferenceField;
import com.bririzo.merp.ui.util.components.EditRelationFieldToOne;
import com.bririzo.merp.ui.util.components.EditSelectionField;
import com.bririzo.merp.ui.util.components.FormActionButton;
import com.bririzo.merp.ui.util.components.ModelPickerDialogFragment;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.ui.util.components.RelationValueChangedListener;
import com.bririzo.merp.ui.util.components.m2m.EditRelationFieldToMany;
import com.bririzo.merp.ui.util.form.EditFormBuilder;
import com.bririzo.merp.ui.util.form.FormElement;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormTab;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.form.TabView;
import com.bririzo.merp.ui.widgets.binary.view.BinaryChangedListener;
import com.bririzo.merp.ui.widgets.binary.view.EditBinaryField;
import com.bririzo.merp.ui.widgets.text.view.EditTextField;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Screen presenting data and manage or create model data
 *
 * As inputs we accept next values:
 * EXTRA_ID with model id for editing
 * EXTRA_FORM_BUILDER with the form builder of the model
 * EXTRA_RESOURCE_MODEL contains data model
 *
 */
public class EditModelActivity extends ErpBaseUserActivity {


    /**
     * Intent extra keys read in onCreate and by the getters below. The public ones are also
     * written into result intents that parent screens read back in their own onActivityResult.
     */
    private static final String EXTRA_RESOURCE_MODEL = "EXTRA_RESOURCE_MODEL";
    public static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_FORM_BUILDER = "EXTRA_FORM_BUILDER";
    private static final String EXTRA_CONTENT_DATA = "EXTRA_CONTENT_DATA";
    private static final String EXTRA_PARENT_DATA = "EXTRA_PARENT_DATA";
    public static final String EXTRA_RELATION_FIELD = "EditModelActivity.EXTRA_RELATION_FIELD";
    public static final String EXTRA_RETURN_MODEL_ON_CREATE = "EXTRA_RETURN_MODEL_ON_CREATE";
    public static final String EXTRA_RETURN_MODEL_ON_SAVE = "EXTRA_RETURN_MODEL_ON_SAVE";
    /**
     * Names the field in the calling form that a child editor's result belongs to. Child screens
     * echo it back so findFormView can route the returned value to the right widget.
     */
    public static final String EXTRA_FORM_FIELD = "EXTRA_FORM_FIELD";
    public static final String EXTRA_LOCAL_MODEL = "EXTRA_LOCAL_MODEL";
    private static final String EXTRA_CONTEXT = "EXTRA_CONTEXT";
    /**
     * Result flag telling the parent form that the user chose create-and-continue. It is forwarded
     * to CreateModelListener.modelCreated.
     */
    public static final String EXTRA_CREATE_ONCE_MORE = "EXTRA_CREATE_ONCE_MORE";
    /**
     * Used both as an intent extra for the initial tab and as the saved-state key for the tab
     * selected at save time.
     */
    public static final String EXTRA_ACTIVE_TAB = "EXTRA_ACTIVE_TAB";

    /**
     * Saved-state keys. The record id is stored too because refreshRecordId, called from form
     * buttons, can replace the id given in the intent.
     */
    private static final String EXTRA_CHANGED_VALUES = "EXTRA_CHANGED_VALUES";
    private static final String STATE_DEFAULT_VALUES = "STATE_DEFAULT_VALUES";
    private static final String STATE_RECORD_ID = "EditModelActivity.STATE_RECORD_ID";

    /**
     * Request codes for child editors of relation lines, handled in onActivityResult.
     * performCreate also compares REQUEST_CODE_EDIT_LOCAL_MODEL against the base class's
     * getRequestCode to decide whether to return the record instead of creating it.
     */
    public static final int REQUEST_CODE_CREATE_LOCAL_MODEL = 300;
    public static final int REQUEST_CODE_CREATE_MODEL = 301;
    public static final int REQUEST_CODE_EDIT = 302;
    public static final int REQUEST_CODE_EDIT_LOCAL_MODEL = 303;

    /**
     * Request codes for media, signature and scanner screens. Their results go either to the
     * binary field in edit mode or to the field named in EXTRA_FORM_FIELD.
     */
    public static final int REQUEST_CODE_PICK_FROM_GALLERY = 101;
    public static final int REQUEST_CODE_PICK_SIGNATURE = 102;
    public static final int REQUEST_IMAGE_CAPTURE = 103;
    public static final int REQUEST_IMAGE_CAMERA_LIST = 104;
    public static final int REQUEST_CODE_SCAN = 304;
    public static final int REQUEST_CODE_SCAN_RECORD = 305;


    /**
     * Custom result codes. RESULT_SUCCESS is 1, not Activity.RESULT_OK, so callers must compare
     * against these constants.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_EDIT_DISCARDED = 2;
    private static final String EXTRA_CREATE_AND_CONTINUE = "EditModelActivity.EXTRA_CREATE_AND_CONTINUE";
    public static final String EXTRA_NEW_MODEL_ID = "EditModelActivity.EXTRA_NEW_MODEL_ID";
    /**
     * When true, the screen registers a close receiver, hides the create and save menu items, and
     * finish reports Activity.RESULT_OK.
     */
    public static final String EXTRA_IS_NEW_WINDOW = "EXTRA_IS_NEW_WINDOW";

    /**
     * Empty means create mode. The value decides which menu is inflated, whether defaults are
     * fetched, and whether a form button triggers a create or an edit.
     */
    private ErpId mRecordId;
    private FormTabAdapter mFormTabAdapter;
    /**
     * Pending v8 onchange call, keyed by field name. onValueChanged clears the map before putting,
     * so it holds at most one entry, and lastEntry returns that entry.
     */
    private TreeMap<String, Runnable> mOnChangeEvents = new TreeMap<>();
    /**
     * Defaults returned by the server. Once non-null, restoreState no longer fetches them.
     * validateChanges also uses them as the comparison base for float fields that have no stored
     * value.
     */
    private HashMap<String, Object> mDefaultData;
    private ViewPager mViewPager;
    private PagerTabStrip mPageIndicator;
    /**
     * Read once in onCreate from EXTRA_IS_NEW_WINDOW.
     */
    private boolean mIsNewWindow;
    private String mResourceModel;

    private EditFormBuilder mBuilder;
    /**
     * Lazily filled from the intent by getContentData and never reassigned after that, so it
     * always holds the record as first opened.
     */
    private ErpRecord mContentData;
    private ErpRecord mParentModel;
    private List<FormTab> mTabs;
    /**
     * Field name to value for every field whose value differs from the content record. Create
     * merges it over the content record, save and edit send it alone, and it survives
     * configuration changes through the saved state.
     */
    private HashMap<String, Object> mChangedValueHolder;
    /**
     * Cleared while fillFormFields pushes values into the widgets. updateModifiers does nothing
     * while it is false.
     */
    private boolean modifierValidationEnabled = true;
    /**
     * Kept current by the page-change listener, saved and restored with the state, and applied
     * again in onResume.
     */
    private int mActiveTab = 0;
    /**
     * Created lazily so that onResume registers, and onPause unregisters, the same receiver
     * instance.
     */
    private BroadcastReceiver mRefreshReceiver;

    /**
     * Puts every input into the extras. The generic form builder is converted with
     * EditFormBuilder.createFromBuilder because onCreate casts the extra to EditFormBuilder. All
     * objects must be Serializable.
     */
    public static Intent newInstance(Context context, ErpId id, String resourecModel, ErpRecord contentData, ErpRecord parentData,
            FormViewBuilder formBuilder, HashMap<String, Object> actionContext, boolean createAndContinue) {
        Intent editIntent = new Intent(context, EditModelActivity.class);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_RESOURCE_MODEL, resourecModel);
        extras.putSerializable(EXTRA_ID, id);
        extras.putSerializable(EXTRA_CONTENT_DATA, contentData);
        extras.putSerializable(EXTRA_PARENT_DATA, parentData);
        extras.putSerializable(EXTRA_FORM_BUILDER, EditFormBuilder.createFromBuilder(formBuilder));
        extras.putSerializable(EXTRA_CONTEXT, actionContext);
        extras.putBoolean(EXTRA_CREATE_AND_CONTINUE, createAndContinue);
        editIntent.putExtras(extras);
        return editIntent;
    }

    /**
     * Create-mode factory. It passes an id built from 0L and an empty content record, which
     * restoreState then treats as a new record needing server defaults.
     */
    public static Intent newInstance(Context context, ErpRecord parentData, String resourecModel,
            FormViewBuilder formBuilder, HashMap<String, Object> actionContext, boolean createAndContinue) {
        ErpRecord contentData = new ErpRecord();
        return newInstance(context, ErpId.erpIdWithData(0L), resourecModel, contentData, parentData, formBuilder, actionContext, createAndContinue);
    }

    /**
     * Name of the field on the new line that refers back to its parent record. callV8OnChange
     * fills it with the parent model and marks it as field_parent in the context.
     */
    public String getRelationField() {
        return getIntent().getStringExtra(EXTRA_RELATION_FIELD);
    }

    public boolean shouldReturnModelOnCreate() {
        return getIntent().getBooleanExtra(EXTRA_RETURN_MODEL_ON_CREATE, false);
    }

    public boolean shouldReturnModelOnSave() {
        return getIntent().getBooleanExtra(EXTRA_RETURN_MODEL_ON_SAVE, false);
    }

    public String getExtraModelField() {
        return getIntent().getStringExtra(EXTRA_FORM_FIELD);
    }

    /**
     * Raw action context from the extras, passed unchanged to server calls. callV8OnChange may add
     * keys to it when it is a Map.
     */
    public Object getActionContext() {
        return getIntent().getExtras().getSerializable(EXTRA_CONTEXT);
    }

    /**
     * Reads the intent record once, then returns a new ErpRecord built from the cached one on
     * every call. The null check matters because an intent without content data yields null, which
     * onPrepareOptionsMenu uses to disable the menu.
     */
    public ErpRecord getContentData() {
        if (mContentData == null) {
            mContentData = (ErpRecord) getIntent().getExtras().getSerializable(EXTRA_CONTENT_DATA);
        }

        if (mContentData == null) {
            return null;
        }
        return new ErpRecord(mContentData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate. The builder must be read before
        // initContentView, because createFormTabs builds the widgets from it.
        setMainTheme(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_edit);

        mResourceModel = getIntent().getExtras().getString(EXTRA_RESOURCE_MODEL);
        mBuilder = (EditFormBuilder) getIntent().getExtras().getSerializable(EXTRA_FORM_BUILDER);
        mIsNewWindow = getIntent().getBooleanExtra(EXTRA_IS_NEW_WINDOW, false);

        initContentView();

        // On a fresh start the id and tab come from the intent and the form is filled here. After
        // recreation this is skipped, and onRestoreInstanceState restores the saved id, changes
        // and defaults, then calls restoreState.
        if (savedInstanceState == null) {
            mActiveTab = getIntent().getIntExtra(EXTRA_ACTIVE_TAB, 0);
            mRecordId = (ErpId) getIntent().getExtras().getSerializable(EXTRA_ID);
            restoreState();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A tap outside the focused EditText moves focus to the root view and hides the soft
        // keyboard. Returning true consumes that tap, so the view under it does not also react.
        View root = findViewById(R.id.id_edit_root);
        View v = getCurrentFocus();
        if (v instanceof EditText && event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect outRect = new Rect();
            v.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                root.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A new record whose defaults are not yet known, with no record id and a local id below 1,
     * first loads server defaults and fills the form in the success callback. Every other case
     * fills the form immediately. Listeners are attached after filling, and modifiers are
     * evaluated once both are in place.
     */
    private void restoreState() {
        if (mChangedValueHolder == null) {
            mChangedValueHolder = new HashMap<>();
        }
        // getContentData must not return null here, so the intent is expected to carry a content
        // record.
        long localId = getContentData().getLocalId();
        if (ValueHelper.isEmpty(mRecordId) && mDefaultData == null && localId < 1) {
            fetchDefaultValues();
        } else {
            fillFormFields();
            initializeListeners();
            updateModifiers();
        }
    }

    /**
     * Requests defaults for every field key known to the builder, together with the action context
     * and parent record. Success runs the same fill, listener and modifier steps as restoreState
     * and then triggers onchange for the defaulted fields. Both failure kinds open a retry prompt
     * that either calls this method again or closes the screen.
     */
    private void fetchDefaultValues() {
        Set<String> fields = mBuilder.getFieldDefinitions().keySet();
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_fetch_default, this);
        ErpDataService dataService = ErpService.getInstance().getDataService();
        dataService.getDefaultValues(mResourceModel, fields, getActionContext(), getParentModel(),
                new JsonResponseHandler<ErpGenericResponse<HashMap<String, Object>>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<HashMap<String, Object>> response) {
                        // Defaults must be stored in mChangedValueHolder before fillFormFields
                        // runs, because fillFormFields prefers changed values over the empty
                        // content record.
                        applyDefaultValues(response.result);
                        fillFormFields();
                        initializeListeners();
                        updateModifiers();
                        notifyDefaultChanges();
                    }

                    @Override
                    public void publishProgress(float progress) {
                        DialogUtil.setMessage(dialog, R.string.progress_fetch_default_format, progress);
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(dialog);
                    }

                    @Override
                    public void onFailure(Throwable ex, String response) {
                        Log.e("mERP", "A some error occured while fetching data.", ex);
                        askToReloadDefaultValues();
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        askToReloadDefaultValues();
                    }
                });

    }

    /**
     * Stores the defaults, then copies each one whose key has a field definition into
     * mChangedValueHolder, so defaults are sent on create even if the user never touches them.
     * Keys without a definition are skipped. If there are no definitions at all, only mDefaultData
     * is set.
     */
    private void applyDefaultValues(HashMap<String, Object> data) {
        mDefaultData = data;
        Map<String, ErpField> definitions = mBuilder.getFieldDefinitions();
        if (null == definitions || definitions.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> e : mDefaultData.entrySet()) {
            ErpField erpField = definitions.get(e.getKey());
            if (null == erpField) {
                continue;
            }
            // To-many defaults first go into their widget, with logFilter false, and the stored
            // value is whatever the widget's getData returns rather than the raw server value. A
            // to-many default with no widget in any tab is therefore not stored.
            switch (erpField.getFieldType()) {
                case MANY_2_MANY:
                case ONE_2_MANY:
                    for (FormTab tab : mTabs) {
                        for (TabView tabView : tab.getViewHolder()) {
                            if (!e.getKey().equals(tabView.getName())) {
                                continue;
                            }
                            EditRelationFieldToMany view = (EditRelationFieldToMany) tabView.getView();
                            setFieldData(tabView.getName(), e.getValue(), erpField, view, false);
                            mChangedValueHolder.put(e.getKey(), view.getData());
                        }
                    }
                    // This continue belongs to the outer entry loop, not to the switch, so to-many
                    // entries skip the generic put below.
                    continue;
            }
            mChangedValueHolder.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Runs once after defaults are applied, so that onchange handlers can react to them. On v8 and
     * higher, a single call with a null field name sends the whole record. Older servers get one
     * legacy call per defaulted field that carries a FormField tag, made directly inside
     * onValueChanged.
     */
    private void notifyDefaultChanges() {
        if (ValueHelper.isEmpty(mDefaultData)) {
            return;
        }
        if (ErpService.getInstance().isV8AndHigher()) {
            callV8OnChange(null);
            return;
        }

        for (FormTab tab : mTabs) {
            for (TabView tabView : tab.getViewHolder()) {
                if (!mDefaultData.containsKey(tabView.getName())) {
                    continue;
                }
                // The view of each TabView is expected to implement ModifiersSupport. The tag
                // check skips widgets without form metadata.
                ModifiersSupport view = (ModifiersSupport) tabView.getView();
                if (!(view.getView().getTag() instanceof FormField)) {
                    continue;
                }
                FormField formField = (FormField) view.getView().getTag();
                onValueChanged(tabView.getName(), formField);
            }
        }
        // On the legacy path this only logs, because the calls were already made in
        // onValueChanged.
        executeChangeEvents();
    }

    /**
     * The dialog cannot be dismissed without a choice. Cancel closes the screen, because a new
     * record cannot be shown without its defaults.
     */
    private void askToReloadDefaultValues() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(R.string.message_failed_to_load_defaults);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fetchDefaultValues();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        DialogUtil.showDialog(dialog);
    }

    /**
     * Builds the tab views once from the builder. The adapter is empty here and receives the tabs
     * in initializeListeners and fillFormFields.
     */
    private void initContentView() {
        mPageIndicator = (PagerTabStrip) findViewById(R.id.titleIndicator);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mTabs = mBuilder.createFormTabs(LayoutInflater.from(this));
        mFormTabAdapter = new FormTabAdapter();
        mViewPager.setAdapter(mFormTabAdapter);
        // Tracks the page the user moves to, so the tab can be saved in onSaveInstanceState and
        // re-selected in onResume.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mActiveTab = position;
            }
        });
        mPageIndicator.setBackgroundColor(getResources().getColor(R.color.pager_tab_darker));
        mPageIndicator.setTabIndicatorColorResource(R.color.caribbean_pager_tab_indicator);
        mPageIndicator.setTextColor(getResources().getColor(R.color.sel_paiger_tab_text_color));
        mPageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Routes results from child screens. Image, signature and camera results go to the first
     * EditBinaryField in edit mode, where the return stops the search. Create and edit results go
     * to the field named in the result intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // refresh request: reload the record and merge the remote changes
            case 401:
                loadRefreshedModelAndMerge();
                break;
            case REQUEST_CODE_PICK_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    // Resolves the picked content Uri to a file path through MediaStore. The path
                    // may be null if the provider has no DATA column.
                    String selectedImagePath = getBitmapFromCameraData(data, this);
                    for (FormTab tab : mTabs) {
                        for (TabView tabView : tab.getViewHolder()) {
                            ModifiersSupport view = (ModifiersSupport) tabView.getView();
                            if (view instanceof EditBinaryField && ((EditBinaryField) view.getView()).isFieldInEditMode()) {
                                ((EditBinaryField) view).setPic(selectedImagePath);
                                return;
                            }
                        }
                    }
                }
                break;
            case REQUEST_CODE_PICK_SIGNATURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The signature screen sends the drawn image as encoded bytes under this
                    // extra. They are decoded into a Bitmap before being handed to the field.
                    byte[] array = data.getByteArrayExtra("ScreenDrawActivity.EXTRA_BITMAP");
                    Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                    for (FormTab tab : mTabs) {
                        for (TabView tabView : tab.getViewHolder()) {
                            ModifiersSupport view = (ModifiersSupport) tabView.getView();
                            if (view instanceof EditBinaryField && ((EditBinaryField) view.getView()).isFieldInEditMode()) {
                                ((EditBinaryField) view).updateData(bitmap);
                                return;
                            }
                        }
                    }
                }
                break;
            // The no-argument setPic is used because this request returns no image in the result
            // intent.
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    for (FormTab tab : mTabs) {
                        for (TabView tabView : tab.getViewHolder()) {
                            ModifiersSupport view = (ModifiersSupport) tabView.getView();
                            if (view instanceof EditBinaryField && ((EditBinaryField) view.getView()).isFieldInEditMode()) {
                                ((EditBinaryField) view).setPic();
                                return;
                            }
                        }
                    }
                }
                break;
            // Two return shapes are accepted: an intent carrying bitmap bytes under the signature
            // extra key, or no intent at all, which is then handled like REQUEST_IMAGE_CAPTURE.
            case REQUEST_IMAGE_CAMERA_LIST:
                Log.d("CAPTURE_IMG", resultCode + "");
                if (resultCode == Activity.RESULT_OK) {
                    for (FormTab tab : mTabs) {
                        for (TabView tabView : tab.getViewHolder()) {
                            ModifiersSupport view = (ModifiersSupport) tabView.getView();
                            if (view instanceof EditBinaryField && ((EditBinaryField) view.getView()).isFieldInEditMode()) {
                                if (data != null) {
                                    Log.d("CAPTURE_IMG", data.getAction() + " " + data.getDataString());
                                    byte[] array = data.getByteArrayExtra("ScreenDrawActivity.EXTRA_BITMAP");
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                                    ((EditBinaryField) view).updateData(bitmap);
                                } else {
                                    ((EditBinaryField) view).setPic();
                                }
                                return;
                            }
                        }
                    }
                }
                break;
            // Results from child editors of relation lines. Only RESULT_SUCCESS with data is
            // handled, and only when the named field implements CreateModelListener.
            case REQUEST_CODE_CREATE_MODEL:
            case REQUEST_CODE_EDIT_LOCAL_MODEL:
            case REQUEST_CODE_CREATE_LOCAL_MODEL: {
                if (resultCode != RESULT_SUCCESS || data == null) {
                    return;
                }
                String fieldName = data.getStringExtra(EXTRA_FORM_FIELD);
                Serializable localData = data.getSerializableExtra(EXTRA_LOCAL_MODEL);
                TabView view = findFormView(fieldName);
                if (null != view && view.getView() instanceof CreateModelListener) {
                    CreateModelListener formView = (CreateModelListener) view.getView();
                    // An edited line also returns its remote id, so the list widget can match it
                    // to an existing line. A created line returns the create-once-more flag
                    // instead.
                    if (REQUEST_CODE_EDIT_LOCAL_MODEL == requestCode) {
                        ErpId remoteId = (ErpId) data.getSerializableExtra(EXTRA_ID);
                        formView.modelEdited(localData, remoteId);
                    } else {
                        boolean createOncemore = data.getBooleanExtra(EXTRA_CREATE_ONCE_MORE, false);
                        formView.modelCreated(localData, createOncemore);
                    }
                }
            }
            break;
            case REQUEST_CODE_EDIT: {
                if (resultCode != RESULT_SUCCESS || data == null) {
                    return;
                }
                // A successful edit in a child screen rebuilds this activity. recreate keeps the
                // intent and passes through onSaveInstanceState, so unsaved changes survive, but
                // the content record is still the one from the intent.
                recreate();
            }
            break;
            // Puts the scanned text into the named text field, passing true as the second
            // argument, which the other callers use for logFilter.
            case REQUEST_CODE_SCAN: {
                if (resultCode == RESULT_OK) {
                    String fieldName = data.getStringExtra(EXTRA_FORM_FIELD);
                    String result = data.getStringExtra("SCAN_RESULT");
                    TabView view = findFormView(fieldName);
                    if (null != view && view.getView() instanceof EditTextField) {
                        EditTextField formView = (EditTextField) view.getView();
                        formView.setData(result, true);
                    }
                }
            }
            break;
            // Converts the scanned record into an id and name pair, as if the user had picked it
            // in the field's model picker.
            case REQUEST_CODE_SCAN_RECORD: {
                if (resultCode == RESULT_OK) {
                    String fieldName = data.getStringExtra(EXTRA_FORM_FIELD);
                    TabView view = findFormView(fieldName);
                    if (null != view && view.getView() instanceof ModelPickerDialogFragment.ModelPickerListener) {
                        ModifiersSupport formView = (ModifiersSupport) view.getView();
                        ErpRecord record = (ErpRecord) data.getSerializableExtra("com.bririzo.merp.ui.scan.RESULT_EXTRA_FOUND_RECORD");
                        ((ModelPickerDialogFragment.ModelPickerListener) formView).pickedSingleModel(new ErpIdPair(record.getId(), record.getName()));

                    }
                }

            }
            break;
        }
    }

    /**
     * Linear search across all tabs that returns the first widget with the given name. It returns
     * null when nothing matches, including when fieldName is null.
     */
    private TabView findFormView(String fieldName) {
        for (FormTab tab : mTabs) {
            for (TabView tabView : tab.getViewHolder()) {
                if (tabView.getName().equals(fieldName)) {
                    return tabView;
                }
            }
        }
        return null;
    }

    /**
     * Returns a file path, not a bitmap. It queries the DATA column of the Uri and yields null
     * when there is no cursor, no row, or no such column. The cursor is closed in every case.
     */
    public static String getBitmapFromCameraData(Intent data, Context context) {
        Uri selectedImage = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        String picturePath = null;
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // getColumnIndex returns -1 for a missing column, so the check avoids reading an
                // invalid index.
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }

        return picturePath;
    }


    /**
     * Reloads a saved record from the server and pushes into the widgets only the fields whose
     * remote value differs from the originally opened content record. New records, with an empty
     * id, are skipped. Fields the server did not change keep whatever the user has entered.
     */
    private void loadRefreshedModelAndMerge() {
        if (ValueHelper.isEmpty(mRecordId)) {
            return;
        }
        final ErpRecord contentData = getContentData();
        // A copy of the key set, so the list the callback loops over stays fixed no matter what
        // later happens to the builder's map.
        final Set<String> fields = new HashSet<>(mBuilder.getFieldDefinitions().keySet());
        String resourceModel = mResourceModel;
        final ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, this);
        ErpDataService dataService = ErpService.getInstance().getDataService();
        dataService.loadFormData(resourceModel, mRecordId, fields, new JsonResponseHandler<FormDataResponse>() {

            @Override
            public void onSuccess(FormDataResponse response) {
                List<ErpRecord> result = response.getResult();
                if (ValueHelper.isEmpty(result)) {
                    return;
                }
                ErpRecord remoteData = result.get(0);
                HashMap<String, Object> resultValues = new HashMap<>();
                for (String key : fields) {
                    Object current = contentData.get(key);
                    Object remote = remoteData.get(key);
                    // A field differs when exactly one side is null, or when both are set and not
                    // equal. For example, current "A" and remote "B" gives {name: "B"}, while two
                    // nulls give nothing.
                    if ((current == null && remote != null) || (current != null && remote == null)) {
                        resultValues.put(key, remote);
                    } else if (current != null && !current.equals(remote)) {
                        resultValues.put(key, remote);
                    }
                }
                // Reuses the onchange result path so that refreshed values go through setFieldData
                // exactly like server onchange values.
                if (!resultValues.isEmpty()) {
                    applyOnChangeResults(new ErpOnChangeResult(resultValues), true);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                DialogUtil.hideDialog(progress);
            }
        });
    }

    /**
     * Registration happens on every resume. The refresh receiver is balanced by onPause, and the
     * close receiver only applies to new windows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsNewWindow) {
            BroadcastUtil.registerCloseNewWindowReceiver(this, getCloseReceiver());
        }
        BroadcastUtil.registerRefreshReceiver(this, getRefreshReceiver());
        // Selects the saved tab without animation, falling back to the first tab if the index is
        // now out of range.
        mViewPager.setCurrentItem(mActiveTab < mTabs.size() ? mActiveTab : 0, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BroadcastUtil.unRegisterReceiver(this, getRefreshReceiver());
    }

    private BroadcastReceiver getRefreshReceiver() {
        if (null == mRefreshReceiver) {
            mRefreshReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    loadRefreshedModelAndMerge();
                }
            };
        }
        return mRefreshReceiver;
    }

    /**
     * Binds the tabs to the adapter and gives every widget type a listener that ends in the
     * debounced sendValueChanged. Relation, binary, text and reference widgets also get this
     * activity, and relation widgets the fragment manager, so they can open pickers and child
     * screens. Each tab then refreshes its labels and its action buttons, which share one wizard
     * callback.
     */
    private void initializeListeners() {
        mFormTabAdapter.setTabs(mTabs, getContentData());
        mFormTabAdapter.notifyDataSetChanged();

        FormActionButton.WizardCallback callback = createButtonPreExecute();

        for (FormTab tab : mTabs) {
            for (TabView tabView : tab.getViewHolder()) {
                ModifiersSupport view = (ModifiersSupport) tabView.getView();
                // The widget's view tag carries its FormField. A null tag passes the cast and
                // gives a null formField, which onValueChanged ignores.
                final FormField formField = (FormField) view.getView().getTag();
                if (view instanceof EditTextField) {
                    EditTextField editTextField = (EditTextField) view;
                    editTextField.setActivity(this);
                    EditTextField.EditTextListener listener = getEditTextChangeListener(view.getView(), formField);
                    editTextField.setEditTextListener(listener);
                } else if (view instanceof EditCheckBox) {
                    CompoundButton.OnCheckedChangeListener listener = getCheckBoxChangeListener(view.getView(), formField);
                    ((EditCheckBox) view).setCheckChangedListener(listener);
                } else if (view instanceof EditSelectionField) {
                    AdapterView.OnItemSelectedListener listener = getSelectionChangeListener(view.getView(), formField);
                    ((EditSelectionField) view).setOnItemSelectedListener(listener);
                } else if (view instanceof DateFieldPicker) {
                    DateFieldPicker.DatePickedListener listener = getDateChangedListener(formField);
                    ((DateFieldPicker) view).setListener(listener);
                } else if (view instanceof EditRelationFieldToOne) {
                    EditRelationFieldToOne relationFieldToOne = (EditRelationFieldToOne) view;
                    relationFieldToOne.setFragmentManager(getSupportFragmentManager());
                    relationFieldToOne.setActivity(this);
                    RelationValueChangedListener listener = getRelationValueChangeListener(formField);
                    relationFieldToOne.setListener(listener);
                } else if (view instanceof EditRelationFieldToMany) {
                    EditRelationFieldToMany relationFieldToMany = (EditRelationFieldToMany) view;
                    relationFieldToMany.setFragmentManager(getSupportFragmentManager());
                    relationFieldToMany.setActivity(this);
                    RelationValueChangedListener listener = getRelationValueChangeListener(formField);
                    relationFieldToMany.setListener(listener);
                } else if (view instanceof EditBinaryField) {
                    EditBinaryField editBinaryField = (EditBinaryField) view;
                    BinaryChangedListener listener = getBinaryChangedListener(formField);
                    editBinaryField.setListener(listener);
                    editBinaryField.setActivity(this);
                } else if (view instanceof EditReferenceField) {
                    EditReferenceField referenceField = (EditReferenceField) view;
                    referenceField.setFragmentManager(getSupportFragmentManager());
                    referenceField.setActivity(this);
                    EditReferenceField.ReferenceChangedListener referenceChangedListener = getReferenceValueChangeListener(formField);
                    referenceField.setListener(referenceChangedListener);
                }
            }
            // Labels and actions are built from the content record as opened, not from the merged
            // values.
            tab.invalidateLabels(mContentData);
            tab.invalidateActions(mContentData, getParentModel(), mResourceModel, activeActionContext(), callback);
        }
    }

    /**
     * Reference widgets report changes through the same debounced path as every other widget.
     */
    private EditReferenceField.ReferenceChangedListener getReferenceValueChangeListener(final FormField formField) {
        return new EditReferenceField.ReferenceChangedListener() {
            @Override
            public void valueChanged(View view) {
                sendValueChanged(view, formField);
            }
        };
    }

    /**
     * Built from the current mRecordId each time it is called, so button actions set up after a
     * create see the new id.
     */
    private Object activeActionContext() {
        return new ActiveActionContext(mRecordId, mResourceModel, getActionContext()).createContext();
    }

    /**
     * Form buttons need a saved record before they run. With no id the record is created,
     * otherwise changes are written with performEdit. The handler passed in by the button receives
     * the result.
     */
    private FormActionButton.WizardCallback createButtonPreExecute() {
        return new FormActionButton.WizardCallback() {
            @Override
            public void callButton(JsonResponseHandler<ErpNewRecordResponse> callback) {
                if (ValueHelper.isEmpty(mRecordId)) {
                    performCreate(false, callback);
                } else {
                    performEdit(callback);
                }
            }

            @Override
            public void refreshRecordId(ErpId newId) {
                mRecordId = newId;
            }

            @Override
            public boolean isWindow() {
                return mIsNewWindow;
            }
        };
    }

    /**
     * On v8 and higher, runs the single queued onchange event, which schedules the delayed server
     * call. The map is emptied before running so the same event is not executed a second time.
     */
    private void executeChangeEvents() {
        if (mOnChangeEvents.isEmpty()) {
            return;
        }

        if (ErpService.getInstance().isV8AndHigher()) {
            Map.Entry<String, Runnable> entry = mOnChangeEvents.lastEntry();
            Log.d("mERP", "callV8OnChange: " + entry.getKey());
            Runnable runnable = entry.getValue();
            mOnChangeEvents.clear();
            runnable.run();
        } else {
            // Older servers were already called directly from onValueChanged, so this branch only
            // logs.
            Log.d("mERP", "TODO: make legacy onChange call same to v8...");
        }
    }

    /**
     * Debounced handler for widget changes; the message id is the hash of the ChangeHolder. The
     * order matters: validateChanges records the change and queues an onchange event,
     * executeChangeEvents dispatches it, and updateModifiers then uses the updated merged values.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ChangeHolder holder = (ChangeHolder) msg.obj;
            if (null == holder) {
                return;
            }
            validateChanges(holder.view, holder.formField);
            executeChangeEvents();
            updateModifiers();
        }
    };

    /**
     * Second debounce stage. A new value for message 1 replaces the pending one, so a burst of
     * changes across fields ends in a single server onchange call for the last field.
     */
    private Handler mOnChangeCallHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            callV8OnChange((String) msg.obj);
        }
    };

    /**
     * Starts server onchange only for fields whose FormField names an onchange function. On v8 and
     * higher the new event replaces any queued one. For example, typing in a field gives one call
     * about 200 ms plus 300 ms after the last keystroke.
     */
    private void onValueChanged(String name, FormField field) {
        if (null == field) {
            return;
        }
        String onChange = field.getOnChangeFunction();
        if (ValueHelper.isEmpty(onChange)) {
            return;
        }

        if (ErpService.getInstance().isV8AndHigher()) {
            mOnChangeEvents.clear();
            mOnChangeEvents.put(name, new Runnable() {
                @Override
                public void run() {
                    mOnChangeCallHandler.removeMessages(1);
                    // The field name travels in the message, so callV8OnChange knows which field
                    // triggered the call.
                    mOnChangeCallHandler.sendMessageDelayed(Message.obtain(mOnChangeCallHandler, 1, name), 300L);
                }
            });
        } else {
            // Older servers are called at once, with the method and arguments parsed from the
            // onchange string.
            callLegacyOnChange(onChange);
        }
    }

    /**
     * Calls the v8 onchange endpoint with the full record in raw form, an onchange spec per field,
     * the parent link and the context. A null name, as used after defaults are applied, asks for
     * the onchange of the record as a whole. A data service of any other type is logged as an
     * error and nothing is sent.
     */
    private void callV8OnChange(final String name) {
        ErpDataService service = ErpService.getInstance().getDataService();
        if (!(service instanceof ErpV8DataService)) {
            Throwable e = new IllegalStateException("Invalid erp data service instance (" + service + "). Should be ErpV8DataService.");
            AnalyticsUtil.shared().logError("EditModelActivity.callV8OnChange", e);
            return;
        }
        // Retries with the same field name after a transport failure.
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                callV8OnChange(name);
            }
        };
        String resource = mResourceModel;
        // Raw form with changes on top, so relation values are sent the way the server expects
        // them.
        ErpRecord mergedValues = getMergedValues(true);

        // Field name to onchange expression. Fields without onchange get an empty string, so every
        // form field appears in the spec.
        HashMap<String, String> fieldOnChange = new HashMap<>();

        for (FormTab t : mTabs) {
            for (TabView tv : t.getViewHolder()) {
                String key = tv.getName();
                Object tag = tv.getView().getTag();

                if (!(tag instanceof FormField)) {
                    continue;
                }

                FormField field = (FormField) tag;
                String onChange = field.getOnChangeFunction();

                if (ValueHelper.isEmpty(onChange)) {
                    onChange = "";
                }

                fieldOnChange.put(key, onChange);

                // Fields with no value are sent as false, the same value this code treats as empty
                // in validateRequiredFields.
                if (!mergedValues.contains(key)) {
                    mergedValues.put(key, false);
                }

                // On v11 and higher, one2many fields holding new lines also need spec entries for
                // their sub-fields, named field.subfield with an empty expression. For example,
                // order_line with definitions product_id and qty adds "order_line.product_id" and
                // "order_line.qty".
                if (ErpService.getInstance().isV11AndHigher()) {
                    if (mergedValues.get(key) != null && mergedValues.get(key) instanceof ArrayList) {
                        // Only lists whose first element is a create operation count as new lines.
                        if (((ArrayList) mergedValues.get(key)).size() > 0 && (((ArrayList) mergedValues.get(key)).get(0)) instanceof OE2ManyCreateOperation) {

                            if (tv.getView() instanceof EditRelationFieldToMany) {
                                if (((EditRelationFieldToMany) tv.getView()).builderFromDefinition() != null) {
                                    if (((EditRelationFieldToMany) tv.getView()).builderFromDefinition().getFieldDefinitions() != null) {
                                        Set<String> fields = ((EditRelationFieldToMany) tv.getView()).builderFromDefinition().getFieldDefinitions().keySet();
                                        for (String s : fields) {
                                            fieldOnChange.put(key + "." + s, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This field always gets sub-field spec entries on v11 and higher, whether or
                    // not its list starts with a create operation.
                    if (key.equals("tax_line_ids")) {
                        if (tv.getView() instanceof EditRelationFieldToMany) {
                            if (((EditRelationFieldToMany) tv.getView()).builderFromDefinition() != null) {
                                if (((EditRelationFieldToMany) tv.getView()).builderFromDefinition().getFieldDefinitions() != null) {
                                    Set<String> fields = ((EditRelationFieldToMany) tv.getView()).builderFromDefinition().getFieldDefinitions().keySet();
                                    for (String s : fields) {
                                        fieldOnChange.put(key + "." + s, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The id is sent as the ErpId object, replacing whatever the content record held under
        // "id".
        mergedValues.put("id", mRecordId);
        Object context = getActionContext();
        String relation = getRelationField();
        ErpRecord parent = getParentModel();
        // For a line opened from a parent form, the relation field carries the parent record, and
        // the context names that field and, when present, the parent's pricelist_id.
        if (!ValueHelper.isEmpty(relation)) {
            mergedValues.put(relation, parent);
            // update ctx values.
            Map<String, Object> map;
            if (context instanceof Map) {
                //noinspection unchecked
                map = (Map<String, Object>) context;
            } else {
                // A context that is not a Map is replaced by a new map for this call only; the
                // intent extra is left as it was.
                map = new HashMap<>();
                context = map;
            }
            map.put("field_parent", relation);
            if (null != parent && parent.contains("pricelist_id")) {
                map.put("pricelist", parent.get("pricelist_id"));
            }
        }

        final ProgressDialog dialog = DialogUtil.showProgress(R.string.message_value_changed);
        // Reduces id pairs inside new one2many lines to plain ids right before sending.
        clearRecordValue(mergedValues);

        ((ErpV8DataService) service).callOnChangeFunction(resource, mergedValues, name, fieldOnChange, context, new JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>>(true) {

            @Override
            public void onSuccess(ErpGenericResponse<ErpOnChangeResult> response) {
                applyOnChangeResults(response.result, true);
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                // Transport failures offer a retry. Server-side errors below are only shown,
                // without a retry.
                askRetry(R.string.message_retry_call_changes, retryRunnable);
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                DialogUtil.showErrorMessage(response.getError());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                DialogUtil.hideDialog(dialog);
            }
        });
    }

    /**
     * Calls an onchange defined as "method(arg, ...)". The text before the first "(" is the method
     * name. The text between the first "(" and the last ")" is split on commas into arguments, so
     * the string must contain both brackets.
     */
    private void callLegacyOnChange(String onChange) {
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                callLegacyOnChange(onChange);
            }
        };
        String method = onChange.substring(0, onChange.indexOf("("));
        String args = onChange.substring(onChange.indexOf("(") + 1, onChange.lastIndexOf(")"));

        // Example: "onchange_x(partner_id, parent.company_id, context)" gives the method
        // onchange_x and the parameters partner_id, parent.company_id and context.
        String[] parameters = args.split("[,]");
        ErpRecord mergedValues = getMergedValues(true);
        ErpRecord parentRecord = getParentModel();
        List<Object> remoteArgs = new ArrayList<>();

        Map<String, ErpField> definitions = mBuilder.getFieldDefinitions();

        for (String param : parameters) {
            param = param.trim();
            Object value;
            if ("true".equalsIgnoreCase(param)) {
                value = true;
            } else if ("false".equalsIgnoreCase(param)) {
                value = false;
            } else if ("context".equalsIgnoreCase(param)) {
                value = getActionContext();
            } else {
                // The "parent." prefix is resolved against the parent record only when one exists.
                // Otherwise the whole text is looked up as a field of this form.
                boolean isParentExpression = param.startsWith("parent.") && parentRecord != null;
                Object rawValue = isParentExpression ? parentRecord.get(param.replace("parent.", "")) : mergedValues.get(param);
                // Converts the value into the raw form the server expects, using the field
                // definitions.
                value = ErpRecord.rawValue(param, definitions, rawValue);
            }
            remoteArgs.add(value);
        }
        // The dialog is closed in onFinish, which runs after success and after both failure kinds.
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.message_value_changed);
        ErpDataService service = ErpService.getInstance().getDataService();
        service.callOnChangeFunction(mResourceModel, method, remoteArgs, new JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>>(true) {

            @Override
            public void onSuccess(ErpGenericResponse<ErpOnChangeResult> response) {
                applyOnChangeResults(response.result, true);
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                DialogUtil.showErrorMessage(response.getError());
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                askRetry(R.string.message_retry_call_changes, retryRunnable);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                DialogUtil.hideDialog(dialog);
            }
        });
    }

    /**
     * Runs callbackOk when the user chooses retry. Cancel just closes the dialog, and back or an
     * outside touch cannot dismiss it.
     */
    private void askRetry(int message, final Runnable callbackOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbackOk.run();
            }
        });
        // A null listener means cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        DialogUtil.showDialog(dialog);
    }

    /**
     * Shows any server warning but still applies the returned values. A null result or an empty
     * value map changes nothing.
     */
    private synchronized void applyOnChangeResults(ErpOnChangeResult result, boolean simpleModFilter) {
        if (result == null) {
            return;
        }
        // The warning is shown before the values are applied.
        if (result.haveWarning()) {
            DialogUtil.showWarning(result.getWarning());
        }
        HashMap<String, Object> values = result.getValue();
        if (ValueHelper.isEmpty(values)) {
            return;
        }
        applyValues(values, simpleModFilter);
    }

    /**
     * Pushes each returned value into the widget of the same name; keys without a widget are
     * ignored. This method does not write to mChangedValueHolder: only applyDefaultValues,
     * validateChanges and state restoring do.
     */
    private void applyValues(HashMap<String, Object> values, boolean logFilter) {
        Map<String, ErpField> definitions = mBuilder.getFieldDefinitions();
        for (FormTab tab : mTabs) {
            for (TabView tabView : tab.getViewHolder()) {
                String fieldName = tabView.getName();
                if (!values.containsKey(fieldName)) {
                    continue;
                }
                ErpField field = definitions.get(tabView.getName());
                // logFilter is passed through unchanged to the widget's setData.
                setFieldData(fieldName, values.get(fieldName), field, tabView.getView(), logFilter);
            }
        }
    }

    /**
     * Default debounce of 200 ms for widget change events.
     */
    private void sendValueChanged(View view, FormField formField) {
        sendValueChanged(view, formField, 200L);
    }

    /**
     * The holder's hash, built from the widget and its FormField, is the message id. A new change
     * on the same widget cancels the pending message and restarts the delay, while changes on
     * other widgets keep their own messages.
     */
    private void sendValueChanged(View view, FormField formField, long delay) {
        ChangeHolder holder = new ChangeHolder(view, formField);
        mHandler.removeMessages(holder.hashCode());
        mHandler.sendMessageDelayed(Message.obtain(mHandler, holder.hashCode(), holder), delay);
    }

    /**
     * Apart from reporting changes, gives relation widgets read access to the form's current raw
     * values and to the parent record.
     */
    private RelationValueChangedListener getRelationValueChangeListener(final FormField formField) {
        return new RelationValueChangedListener() {

            @Override
            public void valueChanged(View view) {
                sendValueChanged(view, formField);
            }

            // Returns a new merged snapshot on every call, so the widget sees changes made since
            // it was created.
            @Override
            public ErpRecord getEditableModel() {
                return getMergedValues(true);
            }

            @Override
            public ErpRecord getParentModel() {
                return EditModelActivity.this.getParentModel();
            }
        };
    }

    private BinaryChangedListener getBinaryChangedListener(final FormField formField) {
        return new BinaryChangedListener() {
            @Override
            public void valueChanged(View view) {
                sendValueChanged(view, formField);
            }
        };
    }

    private DateFieldPicker.DatePickedListener getDateChangedListener(final FormField formField) {
        return new DateFieldPicker.DatePickedListener() {

            @Override
            public void datePicked(DateFieldPicker picker, Object date) {
                sendValueChanged(picker, formField);
            }
        };
    }

    /**
     * Reports the field's own widget view rather than the selected item view, because
     * validateChanges finds the TabView by comparing view identity.
     */
    private AdapterView.OnItemSelectedListener getSelectionChangeListener(final View view, final FormField formField) {
        return new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                sendValueChanged(view, formField);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener getCheckBoxChangeListener(final View view, final FormField formField) {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendValueChanged(view, formField);
            }
        };
    }

    private EditTextField.EditTextListener getEditTextChangeListener(final View view, final FormField formField) {
        return new EditTextField.EditTextListener() {

            @Override
            public void textChanged() {
                sendValueChanged(view, formField);
            }
        };
    }

    /**
     * Turns a widget change into an entry in mChangedValueHolder. It finds the TabView whose view
     * is the changed view, reads the widget value, and normalizes both that value and the content
     * record's value so equals can compare them. A value equal to the original removes the entry;
     * a new value stores it. onchange is triggered only when the stored entry actually changes.
     */
    private void validateChanges(View view, final FormField formField) {
        EditFormBuilder builder = mBuilder;
        ErpRecord record = getContentData();
        List<FormTab> tabs = mTabs;

        for (FormTab tab : tabs) {
            for (TabView tabView : tab.getViewHolder()) {
                // Compares references, so view must be the exact object held by the TabView.
                if (tabView.getView() != view) {
                    continue;
                }
                String keyField = tabView.getName();

                ErpField keyErpField = builder.getFieldDefinitions().get(keyField);
                FormWidget widget = null;
                // Finds the widget name of this field's form element. The loop does not stop, so
                // the last matching element wins.
                List<FormElement> elements = mBuilder.getElements();
                for (FormElement element : elements) {
                    if (!(element instanceof FormField)) {
                        continue;
                    }
                    FormField eField = (FormField) element;
                    if (eField.getName().equals(keyField)) {
                        widget = FormWidget.get(eField.getWidgetName());
                    }
                }
                // The comparison base is the record as originally opened, not the previous edit.
                Object current = record.get(keyField);
                Object receivedValue = null;
                // Text fields compare as parsed numbers for numeric types, so a server value of 5
                // and the typed text "5" count as equal.
                if (view instanceof EditTextField) {
                    receivedValue = ((EditTextField) view).getData();
                    String value = receivedValue.toString();
                    switch (keyErpField.getFieldType()) {
                        case FLOAT:
                        case MONETARY:
                            // Float-time widgets accept either "h:mm" text or a decimal number,
                            // and both are converted to a float value before comparing.
                            if (widget != null && widget == FormWidget.TXT_FLOAT_TIME) {
                                receivedValue = value.contains(":") ? ValueHelper.stringTimeToFloatValue(value) : ValueHelper.timeToFloatValue(ValueHelper.dataToFloat(value));
                            } else {
                                receivedValue = ValueHelper.dataToFloat(value);
                            }

                            // Without an original value, the default is the comparison base. A
                            // float still equal to its default therefore counts as unchanged and
                            // drops out of mChangedValueHolder.
                            if (current == null && mDefaultData != null && mDefaultData.containsKey(keyField)) {
                                current = mDefaultData.get(keyField);
                            }
                            current = ValueHelper.dataToFloat(current);
                            break;
                        // keyErpField must not be null here, since its type is read for every text
                        // field.
                        case INTEGER:
                        case INT:
                            receivedValue = ValueHelper.dataToInt(value);
                            current = ValueHelper.dataToInt(current);
                            break;
                    }
                }
                if (view instanceof DateFieldPicker) {
                    receivedValue = ((DateFieldPicker) view).getPickerValue();
                }
                if (view instanceof EditCheckBox) {
                    receivedValue = ((EditCheckBox) view).isChecked();
                }
                // An unset selection compares as false, and numeric keys are compared as strings.
                // For example, an original value of 3 matches the selected key "3".
                if (view instanceof EditSelectionField) {
                    receivedValue = ((EditSelectionField) view).getSelectedKey();
                    if (current == null) {
                        current = Boolean.FALSE;
                    }

                    if (current instanceof Number) {
                        current = String.valueOf(current);
                    }

                }
                // An unset reference compares as false.
                if (view instanceof EditReferenceField) {
                    receivedValue = ((EditReferenceField) view).getData();
                    if (current == null) {
                        current = Boolean.FALSE;
                    }
                }
                if (view instanceof EditRelationFieldToOne) {
                    receivedValue = ((EditRelationFieldToOne) view).getData();
                    // A many2one stored as a list is compared by its first element only, as an id like the view's.
                    if (current instanceof List) {
                        current = ErpId.erpIdWithData(((List) current).get(0));
                    }
                }
                // To-many and binary widgets compare against an empty list. A widget reporting an
                // empty list is unchanged, and anything else is a change.
                if (view instanceof EditRelationFieldToMany) {
                    receivedValue = ((EditRelationFieldToMany) view).getData();
                    current = new ArrayList<>();
                }
                if (view instanceof EditBinaryField) {
                    receivedValue = ((EditBinaryField) view).getData();
                    current = new ArrayList<>();
                }
                // A widget with no value leaves the stored changes as they are.
                if (null == receivedValue) {
                    return;
                }
                // The value is back to the original. If it had been recorded as changed, the entry
                // is removed and onchange runs, because the value really did change again.
                if (receivedValue.equals(current)) {
                    if (mChangedValueHolder.containsKey(keyField)) {
                        mChangedValueHolder.remove(keyField);
                        onValueChanged(tabView.getName(), formField);
                    }
                    return;
                }
                // The new value is stored before comparing, so later operations such as
                // updateModifiers and saving see it right away.
                Object previousVal = mChangedValueHolder.get(keyField);
                mChangedValueHolder.put(keyField, receivedValue);
                // Scalar values trigger onchange only when they differ from the previous stored
                // value. A previous list on a server below v11, or a new value that is not a list,
                // is stored without triggering onchange.
                if (!(previousVal instanceof ArrayList)) {
                    if (!receivedValue.equals(previousVal)) {
                        onValueChanged(tabView.getName(), formField);
                    }
                } else if (ErpService.getInstance().isV11AndHigher()
                        && receivedValue instanceof ArrayList) {
                    ArrayList previousOps = (ArrayList) previousVal;
                    ArrayList receivedOps = (ArrayList) receivedValue;
                    // Different line counts always count as a change. For example, two previous
                    // operations and three received ones trigger onchange.
                    if (previousOps.size() != receivedOps.size()) {
                        onValueChanged(tabView.getName(), formField);
                    } else {
                        // a change is reported when a previous operation has no equal one in the new list
                        boolean changed = false;
                        for (int i = 0; i < previousOps.size(); i++) {
                            boolean matched = false;
                            Object previousOp = previousOps.get(i);
                            for (int j = 0; j < receivedOps.size(); j++) {
                                Object receivedOp = receivedOps.get(j);
                                // When either element is not a create operation, the previous
                                // element being checked counts as matched.
                                if (!(previousOp instanceof OE2ManyCreateOperation) || !(receivedOp instanceof OE2ManyCreateOperation)) {
                                    matched = true;
                                    break;
                                }
                                ErpRecord previousLine = ((OE2ManyCreateOperation) previousOp).getModel();
                                ErpRecord receivedLine = ((OE2ManyCreateOperation) receivedOp).getModel();
                                // clearErpModel changes receivedLine in place. receivedOps is the value just
                                // stored in mChangedValueHolder, so the stored models keep the
                                // reduced ids for the next comparison.
                                clearErpModel(receivedLine);

                                if (previousLine.equals(receivedLine)) {
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched) {
                                changed = true;
                                break;
                            }
                        }
                        if (changed) {
                            onValueChanged(tabView.getName(), formField);
                        }
                    }
                }
                return;
            }
        }
    }


    /**
     * Fills every widget from mChangedValueHolder, falling back to the content record. For
     * example, a stored name "B" wins over the original "A", and a field with no stored change
     * shows its original value. Modifier evaluation is switched off while filling.
     */
    private void fillFormFields() {
        modifierValidationEnabled = false;
        ErpRecord erpRecord = getContentData();
        EditFormBuilder builder = mBuilder;
        // Both this method and updateModifiers do nothing when there is no content record.
        if (erpRecord == null) {
            return;
        }
        List<FormTab> tabs = mTabs;
        for (FormTab tab : tabs) {
            for (TabView tabView : tab.getViewHolder()) {
                ErpField keyErpField = builder.getFieldDefinitions().get(tabView.getName());
                Object fieldData = erpRecord.get(tabView.getName());
                Object changedData = mChangedValueHolder.get(tabView.getName());
                // setFieldData returns false for a null value, which is what makes the fallback to
                // the original value happen.
                if (!setFieldData(tabView.getName(), changedData, keyErpField, tabView.getView())) {
                    setFieldData(tabView.getName(), fieldData, keyErpField, tabView.getView());
                }
            }
        }
        mFormTabAdapter.setTabs(mTabs, erpRecord);
        modifierValidationEnabled = true;
        // Rebuilds the menu, whose items are enabled only when content data exists.
        supportInvalidateOptionsMenu();
    }

    /**
     * Form filling always passes true for logFilter.
     */
    private boolean setFieldData(String fieldName, Object fieldData, ErpField keyErpField, View keyView) {
        return setFieldData(fieldName, fieldData, keyErpField, keyView, true);
    }

    /**
     * Writes one value into its widget, choosing the widget type by the field type and the display
     * format by the form widget. Returns true only when a value was applied. A null value returns
     * false, so callers can try another source. The field definition must not be null.
     */
    private boolean setFieldData(String fieldName, Object fieldData, ErpField keyErpField, View keyView, boolean logFilter) {
        ErpFieldType keyErpFieldType = keyErpField.getFieldType();
        FormWidget widget = null;
        // Finds this field's form widget name. As in validateChanges, the last matching element
        // wins.
        List<FormElement> elements = mBuilder.getElements();
        for (FormElement element : elements) {
            if (!(element instanceof FormField)) {
                continue;
            }
            FormField formField = (FormField) element;
            if (formField.getName().equals(fieldName)) {
                widget = FormWidget.get(formField.getWidgetName());
            }
        }

        switch (keyErpFieldType) {
            case FLOAT:
            case MONETARY:
                if (fieldData != null) {
                    // Float-time widgets show the value as time text, while other floats use the
                    // standard float formatting.
                    if (widget != null && widget == FormWidget.TXT_FLOAT_TIME) {
                        ((EditTextField) keyView).setData(ValueHelper.floatTimeValue(ValueHelper.dataToFloat(fieldData)), logFilter);
                    } else {
                        ((EditTextField) keyView).setData(ValueHelper.floatDataToString(fieldData), logFilter);
                    }
                    return true;
                }
                break;
            case INTEGER:
            case INT:
                if (fieldData != null) {
                    ((EditTextField) keyView).setData(ValueHelper.intDataToString(fieldData), logFilter);
                    return true;
                }
                break;
            case CHAR:
            case TEXT:
            case HTML:
                if (fieldData != null) {
                    ((EditTextField) keyView).setData(fieldData, logFilter);
                    return true;
                }
                break;
            case DATE:
            case DATE_TIME:
                if (fieldData != null) {
                    ((DateFieldPicker) keyView).setDateTime(fieldData, logFilter);
                    return true;
                }
                break;
            case BOOLEAN:
                if (fieldData != null) {
                    ((EditCheckBox) keyView).setData(ValueHelper.dataToBoolean(fieldData), logFilter);
                    return true;
                }
                break;
            case SELECTION:
                if (fieldData != null) {
                    EditSelectionField view = (EditSelectionField) keyView;
                    view.setData(fieldData, logFilter);
                    return true;

                }
                break;
            case REFERENCE:
                if (fieldData != null) {
                    ((EditReferenceField) keyView).setData(fieldData, logFilter);
                    return true;
                }
                break;
            // To-many widgets always receive the model and record id, even when there is no value,
            // so they can load or create lines for the right parent.
            case MANY_2_MANY:
            case ONE_2_MANY:
                EditRelationFieldToMany relationView = (EditRelationFieldToMany) keyView;
                relationView.setResourceModel(mResourceModel);
                relationView.setRecordId(mRecordId);
                if (fieldData != null) {
                    relationView.setData(fieldData, logFilter);
                    return true;
                }
                break;
            case MANY_2_ONE:
            case ONE_2_ONE:
                if (null == fieldData) {
                    break;
                }
                ((EditRelationFieldToOne) keyView).setData(fieldData, logFilter);
                return true;
            // Binary widgets receive the model and record id with the value, to load their content
            // for this record.
            case BINARY:
                EditBinaryField editBinaryField = (EditBinaryField) keyView;
                if (null == fieldData) {
                    break;
                }
                editBinaryField.setData(fieldData, mResourceModel, mRecordId);
                return true;
            // Field types without a widget case are left untouched and report false.
            default:
                break;
        }
        return false;
    }

    /**
     * Re-evaluates readonly, invisible and required state for every widget against the current
     * merged values. It also rebuilds the keyboard focus chain between editable text fields and
     * updates buttons, tabs and groups.
     */
    private void updateModifiers() {
        if (!modifierValidationEnabled) {
            return;
        }
        ErpRecord erpRecord = getContentData();
        if (erpRecord == null) {
            return;
        }
        // The non-raw merge is used here, so modifier expressions are evaluated against values as
        // the widgets hold them.
        ErpRecord mergedValues = getMergedValues();
        EditFormBuilder builder = mBuilder;
        List<FormTab> tabs = mTabs;

        for (FormTab tab : tabs) {
            // Collects, in tab order, the text fields that are editable and visible, so each can
            // hand focus to the next.
            List<EditTextField> preliminaryFocusViews = new ArrayList<>();
            for (TabView tabView : tab.getViewHolder()) {
                ErpField field = builder.getFieldDefinitions().get(tabView.getName());
                ModifiersSupport view = null;
                view = (ModifiersSupport) tabView.getView();
                boolean isInvisible = false;
                // Widgets without a FormField tag keep their current state.
                if (view.getView().getTag() instanceof FormField) {
                    FormField formField = (FormField) view.getView().getTag();
                    isInvisible = formField.isInvisible();
                    // The form element's readonly setting wins over the field definition's.
                    boolean isReadonly = formField.getReadonly() != null ? formField.getReadonly() : field.isReadonly();

                    Map<String, Object> modifiers = formField.getModifiers();
                    boolean isFieldRequired = false;
                    // Without modifiers the required marker is cleared, though
                    // validateRequiredFields still checks field.isRequired() for such fields.
                    if (!ValueHelper.isEmpty(modifiers)) {
                        isReadonly = isFieldReadonly(modifiers, mergedValues, field, formField);
                        isInvisible = isInvisible || isFieldInvisible(modifiers, mergedValues);
                        isFieldRequired = isFieldRequired(modifiers, mergedValues, field, formField);
                    }
                    view.setRequiredModifier(isFieldRequired);
                    view.getView().setEnabled(!isReadonly);

                    // For example, editable text fields A, B and C get A→B and B→C with a Next
                    // key, and C is then given Done after the loop.
                    if (view.getView() instanceof EditTextField && !isReadonly && !isInvisible) {
                        if (preliminaryFocusViews.size() > 0) {
                            EditTextField prevView = preliminaryFocusViews.get(preliminaryFocusViews.size() - 1);
                            prevView.getInputView().setNextFocusForwardId(view.getView().getId());
                            prevView.getInputView().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        }
                        preliminaryFocusViews.add((EditTextField) view.getView());
                    }
                    // GONE also takes the field out of required-field validation, which skips
                    // views that are not VISIBLE.
                    view.getView().setVisibility(isInvisible ? View.GONE : View.VISIBLE);
                }
            }
            if (preliminaryFocusViews.size() > 0) {
                preliminaryFocusViews.get(preliminaryFocusViews.size() - 1).getInputView().setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            // Buttons can depend on the values that were just merged.
            tab.updateButtonsVisibility(mergedValues);
        }

        // Changing tab and group visibility can move focus, so the previously focused view asks
        // for it again.
        View focus = getCurrentFocus();
        mFormTabAdapter.updateTabsAndGroupsVisibility(mergedValues);
        if (focus != null) {
            focus.requestFocus();
        }
        // The tab strip is shown only when more than one tab remains visible.
        mPageIndicator.setVisibility(mFormTabAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * A "readonly" modifier, evaluated against the merged values, overrides the static setting.
     * Without one, the form element's value is used, then the field definition's.
     */
    private boolean isFieldReadonly(Map<String, Object> modifiers, ErpRecord mergedValues, ErpField field, FormField formField) {
        if (modifiers.containsKey("readonly")) {
            return ModifierHelper.checkBooleanModifier("readonly", modifiers, mergedValues);
        } else {
            return formField.getReadonly() != null ? formField.getReadonly() : field.isReadonly();
        }
    }

    /**
     * A "required" modifier overrides the field definition.
     */
    private boolean isFieldRequired(Map<String, Object> modifiers, ErpRecord mergedValues, ErpField field, FormField formField) {
        if (modifiers.containsKey("required")) {
            return ModifierHelper.checkBooleanModifier("required", modifiers, mergedValues);
        } else {
            return field.isRequired();
        }
    }

    /**
     * Either key makes the field invisible.
     */
    private boolean isFieldInvisible(Map<String, Object> modifiers, ErpRecord mergedValues) {
        return ModifierHelper.checkBooleanModifier("invisible", modifiers, mergedValues)
                || ModifierHelper.checkBooleanModifier("tree_invisible", modifiers, mergedValues);
    }

    private ErpRecord getMergedValues() {
        return getMergedValues(false);
    }

    /**
     * Returns a new record holding the content record with mChangedValueHolder on top, so changes
     * win. For example, an original {name: "A", qty: 1} with the change {name: "B"} gives {name:
     * "B", qty: 1}. logFiltered selects the raw form used for server calls and relation widgets.
     */
    private ErpRecord getMergedValues(boolean logFiltered) {
        ErpRecord merged = new ErpRecord();
        if (logFiltered) {
            Map<String, ErpField> fields = mBuilder.getFieldDefinitions();
            merged.putAll(getContentData().convertToRaw(fields));
        } else {
            merged.putAll(getContentData());
        }
        // Changes are copied as stored, so only the content record part is converted to raw form.
        merged.putAll(mChangedValueHolder);
        return merged;
    }

    /**
     * A text edit made within the 200 ms debounce may not be recorded yet, so the focused text
     * field is validated first. Otherwise its last edit would be missing from the saved changes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // validate the focused text field before saving the state
        View view = getCurrentFocus();
        if (null != view && view.getTag(R.id.tag_edit_text_field) instanceof EditTextField) {
            EditTextField field = (EditTextField) view.getTag(R.id.tag_edit_text_field);
            validateChanges(field, field.getFormField());
        }
        // These four values are what onRestoreInstanceState needs to rebuild the form without
        // asking the server again.
        outState.putSerializable(EXTRA_CHANGED_VALUES, mChangedValueHolder);
        outState.putSerializable(STATE_DEFAULT_VALUES, mDefaultData);
        outState.putInt(EXTRA_ACTIVE_TAB, mActiveTab);
        outState.putSerializable(STATE_RECORD_ID, mRecordId);
    }

    /**
     * Runs after onCreate on recreation. Defaults already loaded prevent a second fetch; if none
     * had arrived before the state was saved, restoreState fetches them again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mRecordId = (ErpId) savedInstanceState.getSerializable(STATE_RECORD_ID);
        mChangedValueHolder = (HashMap<String, Object>) savedInstanceState.getSerializable(EXTRA_CHANGED_VALUES);
        mDefaultData = (HashMap<String, Object>) savedInstanceState.getSerializable(STATE_DEFAULT_VALUES);
        mActiveTab = savedInstanceState.getInt(EXTRA_ACTIVE_TAB, 0);
        // With the restored changes in place, fillFormFields shows the user's edits rather than
        // the original record.
        restoreState();
    }

    /**
     * A saved record gets the edit menu, and a new record gets the create menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (!ValueHelper.isEmpty(mRecordId)) {
            getMenuInflater().inflate(R.menu.form_edit_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.form_create_menu, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes through onBackPressed, and therefore through the discard
                // confirmation.
                onBackPressed();
                return true;
            case R.id.id_action_done:
                performSave();
                return true;
            case R.id.id_action_discard:
                performDiscard();
                return true;
            case R.id.id_action_create:
                performCreate();
                return true;
            case R.id.id_action_create_continue:
                // The result will carry the create-once-more flag, so the caller can open a new
                // editor.
                performCreate(true, createNewRecordHandler(true));
                return true;

            default:
                return false;
        }
    }

    /**
     * Disables every item when there is no content data. In a new window the create, save and
     * create-continue items are hidden. Create-continue otherwise follows its extra, which
     * defaults to visible when missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        ErpRecord contentData = getContentData();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(contentData != null);
            int itemId = item.getItemId();
            if (itemId == R.id.id_action_create || itemId == R.id.id_action_done || itemId == R.id.id_action_create_continue) {
                if (mIsNewWindow) {
                    item.setVisible(false);
                    continue;
                }
            }
            if (itemId == R.id.id_action_create_continue) {
                boolean createAndContinue = getIntent().getExtras().getBoolean(EXTRA_CREATE_AND_CONTINUE, true);
                item.setVisible(createAndContinue);
            } else {
                item.setVisible(true);
            }

        }
        return result;
    }

    /**
     * Checks for changes when saving, then for required fields. The missing field names are shown
     * in a toast, one per line. For example, missing "name" and "date" give the text
     * "\nname\ndate" inside the format string.
     */
    private boolean isFormValid(boolean isSaveAction) {
        // Create and edit pass false, so they may run without any changes.
        if (isSaveAction && mChangedValueHolder.size() < 1) {
            Toast.makeText(this, R.string.toast_nothing_to_save, Toast.LENGTH_SHORT).show();
            return false;
        }
        List<ErpField> requiredFields = validateRequiredFields();
        if (!ValueHelper.isEmpty(requiredFields)) {
            StringBuilder builder = new StringBuilder();
            for (ErpField field : requiredFields) {
                builder.append("\n");
                builder.append(field.getName());
            }
            Toast.makeText(this, getString(R.string.format_form_required_fields, builder.toString()), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void performCreate() {
        performCreate(false, createNewRecordHandler(false));
    }

    /**
     * Builds the result for a server-side create. The new id is returned both as EXTRA_LOCAL_MODEL
     * and as EXTRA_NEW_MODEL_ID, and EXTRA_FORM_FIELD tells the caller which field the record
     * belongs to. A null result shows an error and keeps the screen open.
     */
    private JsonResponseHandler<ErpNewRecordResponse> createNewRecordHandler(final boolean isContinue) {
        return new JsonResponseHandler<ErpNewRecordResponse>() {
            @Override
            public void onSuccess(ErpNewRecordResponse response) {
                if (response.getResult() != null) {
                    Toast.makeText(EditModelActivity.this, R.string.toast_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_FORM_FIELD, getExtraModelField());
                    intent.putExtra(EXTRA_LOCAL_MODEL, response.getResult());
                    intent.putExtra(EXTRA_CREATE_ONCE_MORE, isContinue);
                    intent.putExtra(EXTRA_NEW_MODEL_ID, response.getResult());
                    notifyResult(RESULT_SUCCESS, intent);
                } else {
                    Toast.makeText(EditModelActivity.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    /**
     * Merges the content record with the changes and then, depending on how the screen was opened,
     * either returns that record to the caller or creates it on the server. Form validation runs
     * first, without the nothing-to-save check.
     */
    private void performCreate(boolean isContinue, JsonResponseHandler<ErpNewRecordResponse> handler) {

        if (!isFormValid(false)) {
            return;
        }
        // Without a content record there is nothing to build the new record from.
        if (getContentData() == null) {
            return;
        }

        ErpRecord erpRecord = new ErpRecord(getContentData());
        erpRecord.putAll(mChangedValueHolder);

        // Both the local return and the server create receive the reduced form of new lines.
        clearRecordValue(erpRecord);
        // When the caller wants the record itself, for example a line of an unsaved parent,
        // nothing is sent to the server and the caller stores it.
        if (shouldReturnModelOnCreate() || getRequestCode() == REQUEST_CODE_EDIT_LOCAL_MODEL) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_LOCAL_MODEL, erpRecord);
            intent.putExtra(EXTRA_FORM_FIELD, getExtraModelField());
            intent.putExtra(EXTRA_CREATE_ONCE_MORE, isContinue);
            setResult(RESULT_SUCCESS, intent);
            finish();
        } else {
            // The server path finishes through the handler: createNewRecordHandler for the menu,
            // or a form button's own handler.
            ErpService.getInstance().getDataService().createModel(erpRecord, mResourceModel, getActionContext(), handler);
        }
    }

    /**
     * Used by form buttons on a saved record. It sends only the changed values, then reloads the
     * record, and then reports success to the button's handler with the record id. The progress
     * dialog is hidden on success, on a false result, or through the runnable handed to
     * FailHandler.
     */
    private void performEdit(final JsonResponseHandler<ErpNewRecordResponse> editHandler) {
        if (!isFormValid(false)) {
            return;
        }
        // Only changed fields are sent; an empty map still goes to the server.
        ErpRecord newRecord = new ErpRecord(mChangedValueHolder);

        clearRecordValue(newRecord);
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_save_model, this);
        final ErpDataService dataService = ErpService.getInstance().getDataService();
        dataService.updateModel(newRecord, mRecordId, mResourceModel, new FailHandler<ErpBooleanResponse>(() -> DialogUtil.hideDialog(dialog)) {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                if (response.isResult()) {
                    ArrayList<ErpId> ids = new ArrayList<>();
                    ids.add(mRecordId);
                    // The handler is told about success only after the reload completes.
                    dataService.loadModelData(mResourceModel, ids, mBuilder.getFieldDefinitions().keySet(), new JsonResponseHandler<FormDataResponse>() {
                        @Override
                        public void onSuccess(FormDataResponse response) {
                            ErpNewRecordResponse newRecord = new ErpNewRecordResponse();
                            newRecord.setResult(ErpId.erpIdWithData(mRecordId));
                            editHandler.onSuccess(newRecord);
                        }

                        @Override
                        public void onFinish() {
                            DialogUtil.hideDialog(dialog);
                        }
                    });
                } else {
                    // The server reported false, so there is no reload that would close the
                    // dialog; it is closed here.
                    DialogUtil.hideDialog(dialog);
                    Toast.makeText(EditModelActivity.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void publishProgress(float progress) {
                dialog.setMessage(getString(R.string.progress_save_model_format, progress));
            }
        });
    }

    /**
     * Replaces id pairs inside the models of one2many/many2many create operations
     * with the plain record ids (v11 and higher).
     */
    private void clearRecordValue(ErpRecord erpRecord) {
        // Servers before v11 receive the lines as they are.
        if (!ErpService.getInstance().isV11AndHigher()) {
            return;
        }
        // Only lists whose first element is a create operation are processed; other values and
        // other lists are left alone.
        Set<String> keys = erpRecord.toMap().keySet();
        for (String key : keys) {
            if (erpRecord.get(key) instanceof ArrayList) {
                if (((ArrayList) erpRecord.get(key)).size() > 0) {
                    if (((ArrayList) erpRecord.get(key)).get(0) instanceof OE2ManyCreateOperation) {
                        ArrayList<Object> list = (ArrayList<Object>) erpRecord.get(key);

                        for (Object operation : list) {
                            // Edits of saved lines ([1, id, vals]) follow the creates and are left as they are.
                            if (!(operation instanceof OE2ManyCreateOperation)) {
                                continue;
                            }
                            ErpRecord record = ((OE2ManyCreateOperation) operation).getModel();
                            Set<String> lineKeys = record.toMap().keySet();
                            for (String lineKey : lineKeys) {
                                // For example, a line value whose id pair has the key 7 is
                                // replaced by 7L. Values without a pair, or pairs without a key,
                                // stay as they are.
                                if (record.getErpIdPair(lineKey) != null) {
                                    ErpIdPair pair = record.getErpIdPair(lineKey);
                                    if (pair != null && pair.getKey() != null) {
                                        record.put(lineKey, pair.getKey().longValue());
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Replaces list values in the record's own model map with the key of the id pair they convert
     * to, so two lines compare equal whether they hold a pair or a plain id. Lists that do not
     * convert to a pair with a key are kept.
     */
    private void clearErpModel(ErpRecord erpRecord) {
        if (erpRecord.mModel != null) {
            HashMap<String, Object> map = erpRecord.mModel;
            Set<String> keys = map.keySet();
            // Only values of existing keys are replaced, which is not a structural change to the
            // HashMap, so updating it while looping over its key set is allowed.
            for (String key : keys) {
                if (map.get(key) != null && map.get(key) instanceof ArrayList) {
                    ErpIdPair pair = ValueHelper.dataToErpIdPair(map.get(key));
                    if (pair != null && pair.getKey() != null) {
                        map.put(key, pair.getKey().longValue());
                    }

                }
            }
        }
    }

    /**
     * With unsaved changes the user must confirm first; otherwise the screen closes at once. Both
     * paths end with RESULT_EDIT_DISCARDED through notifyResult.
     */
    private void performDiscard() {
        // Defaults count as changes, so a new record with server defaults always asks for
        // confirmation.
        if (mChangedValueHolder.size() > 0) {
            DialogUtil.confirmDialog(this)
                    .setMessage(R.string.message_discard)
                    .setOkAction(R.string.confirm, () -> notifyResult(RESULT_EDIT_DISCARDED, null))
                    .show();
        } else {
            notifyResult(RESULT_EDIT_DISCARDED, null);
        }
    }

    /**
     * Saves only the changed fields. If the caller asked for the model back, it returns them
     * without calling the server, and in that case the id pairs are left unreduced because
     * clearRecordValue runs only on the server path.
     */
    private void performSave() {
        if (!isFormValid(true)) {
            return;
        }

        // finish if we are returning a model..
        ErpRecord record = new ErpRecord(mChangedValueHolder);
        // The caller receives the changes, the record id and the field name, and decides itself
        // how to store them.
        if (shouldReturnModelOnSave()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_LOCAL_MODEL, record);
            intent.putExtra(EXTRA_ID, mRecordId);
            intent.putExtra(EXTRA_FORM_FIELD, getExtraModelField());
            setResult(RESULT_SUCCESS, intent);
            finish();
            return;
        }
        // Applied to the copy that is sent, so mChangedValueHolder keeps its original values if
        // the save fails.
        clearRecordValue(record);

        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_save_model, this);
        ErpDataService dataService = ErpService.getInstance().getDataService();
        // A false result shows an error and keeps the screen open with the changes intact.
        dataService.updateModel(record, mRecordId, mResourceModel, new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                if (response.isResult()) {
                    Toast.makeText(EditModelActivity.this, R.string.toast_success, Toast.LENGTH_SHORT).show();
                    notifyResult(RESULT_SUCCESS, null);
                } else {
                    Toast.makeText(EditModelActivity.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
                DialogUtil.hideDialog(dialog);
            }

            @Override
            public void publishProgress(float progress) {
                dialog.setMessage(getString(R.string.progress_save_model_format, progress));
            }
        });
    }

    /**
     * Logs an analytics event only for discards, then sets the result and closes the screen. In a
     * new window, finish replaces this result.
     */
    private void notifyResult(int result, Intent data) {
        if (result == RESULT_EDIT_DISCARDED) {
            AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "Discard changes");
        }
        setResult(result, data);
        finish();
    }

    /**
     * We iterate through all fields and find those which are marked as required,
     * but for which no values are available, meaning there have been no changes to them
     * and mergedValues/contentData and add these fields to list
     */
    private List<ErpField> validateRequiredFields() {
        // Collects required fields that still have no value, looking only at visible, enabled
        // widgets on visible tabs. Numeric types are never reported, so 0 or an unset value counts
        // as filled.
        List<ErpField> fields = new ArrayList<>();
        Map<String, ErpField> definitions = mBuilder.getFieldDefinitions();
        // getMergedValues always returns a new record.
        ErpRecord mergedValues = getMergedValues();
        if (null == mergedValues) {
            return null;
        }
        for (FormTab tab : mTabs) {
            // Fields on hidden tabs cannot be filled by the user, so they are not checked.
            if (!tab.isVisible()) {
                continue;
            }
            for (TabView tabView : tab.getViewHolder()) {
                String fieldName = tabView.getName();
                ErpField field = definitions.get(fieldName);
                // isReadonly here holds whether the field is required: the definition's flag,
                // replaced by the "required" modifier when there is one.
                boolean isReadonly = field.isRequired();

                ModifiersSupport view = null;
                view = (ModifiersSupport) tabView.getView();

                if (view.getView().getTag() instanceof FormField) {
                    FormField formField = (FormField) view.getView().getTag();
                    Map<String, Object> modifiers = formField.getModifiers();
                    if (!ValueHelper.isEmpty(modifiers) && modifiers.containsKey("required")) {
                        isReadonly = ModifierHelper.checkBooleanModifier("required", modifiers, mergedValues);
                    }
                }
                if (!isReadonly) {
                    continue;
                }
                // Types with an input that can be empty are checked. Boolean, binary and others go
                // to the default branch, which only logs.
                switch (field.getFieldType()) {
                    case MONETARY:
                    case FLOAT:
                    case INTEGER:
                    case INT:
                    case CHAR:
                    case TEXT:
                    case HTML:
                    case DATE:
                    case DATE_TIME:
                    case SELECTION:
                    case REFERENCE:
                    case MANY_2_MANY:
                    case ONE_2_MANY:
                    case MANY_2_ONE:
                    case ONE_2_ONE: {
                        // Hidden, disabled, or inside a hidden parent view means the user cannot
                        // fill the field, so it is skipped.
                        if (view.getView().getVisibility() != View.VISIBLE || !view.getView().isEnabled() || !parentsRecursiveVisible(view.getView())) {
                            continue;
                        }
                        Object changedValue = mChangedValueHolder.get(fieldName);
                        Object value = mergedValues.get(fieldName);

                        // Without a change, the merged value is used; null, "" and false count as
                        // empty. For example, a required char field whose original value is "" is
                        // reported.
                        if (changedValue == null) {
                            if (value == null || "".equals(value) || Boolean.FALSE.equals(value)) {
                                ErpFieldType ftype = field.getFieldType();
                                if (!ftype.equals(ErpFieldType.FLOAT) && !ftype.equals(ErpFieldType.INT) && !ftype.equals(ErpFieldType.INTEGER)) {
                                    fields.add(field);
                                }
                            }
                            continue;
                        }
                        // A changed value is missing only when it is "" or false; any other change
                        // counts as filled.
                        if ("".equals(changedValue) || Boolean.FALSE.equals(changedValue)) {
                            ErpFieldType ftype = field.getFieldType();
                            if (!ftype.equals(ErpFieldType.FLOAT) && !ftype.equals(ErpFieldType.INT) && !ftype.equals(ErpFieldType.INTEGER)) {
                                fields.add(field);
                            }
                        }
                    }

                    break;
                    // Unsupported required types are logged and never block saving.
                    default:
                        Log.w("mERP", "Skipping required field: " + field.getName() + " of type: " + field.getType());
                }
            }
        }
        return fields;
    }

    /**
     * Walks up the parent chain and returns false as soon as an ancestor is not VISIBLE. The walk
     * ends at the first parent that is not a View, such as the window root, which counts as
     * visible.
     */
    private boolean parentsRecursiveVisible(View view) {
        boolean parentVisible = true;
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            parentVisible = parentView.getVisibility() == View.VISIBLE && parentsRecursiveVisible(parentView);
        }
        return parentVisible;
    }

    @Override
    public void onBackPressed() {
        performDiscard();
    }

    /**
     * Lazily cached from the intent. It is null when no parent record was passed, which
     * callLegacyOnChange and callV8OnChange both check for.
     */
    public ErpRecord getParentModel() {
        if (mParentModel == null) {
            mParentModel = (ErpRecord) getIntent().getExtras().getSerializable(EXTRA_PARENT_DATA);
        }
        return mParentModel;
    }

    @Override
    public void finish() {
        if (mIsNewWindow) {
            // setResult with only a code also clears any data set before, so in a new window any
            // earlier result and data are replaced by RESULT_OK with no data.
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onStop() {
        // hide the soft keyboard.
        hideKeyboard(null);
        // The keyboard is hidden before the screen stops, so it does not stay open over the next
        // screen.
        super.onStop();
    }

    /**
     * Pairs a changed widget with its FormField for the debounced message. hashCode, built from
     * both, is the message id, so repeated changes to one widget replace each other's pending
     * message.
     */
    private static class ChangeHolder {

        private View view;
        private FormField formField;

        private ChangeHolder(View view, FormField formField) {
            this.view = view;
            this.formField = formField;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ChangeHolder hold = (ChangeHolder) o;

            if (formField != null ? !formField.equals(hold.formField) : hold.formField != null) {
                return false;
            }
            return view != null ? view.equals(hold.view) : hold.view == null;
        }

        @Override
        public int hashCode() {
            // Standard 31-based combination of the view and field hashes; null members count as 0.
            int result = view != null ? view.hashCode() : 0;
            result = 31 * result + (formField != null ? formField.hashCode() : 0);
            return result;
        }
    }
}
