/*
 * Searches a model's records by name on the server and hands the picked ones to listeners. The
 * static factories put model, title, domain, context and mode into the arguments, and
 * onCreateDialog reads them back, builds the search box, list and buttons, and runs a first
 * search. Each edit of the search text reposts a delayed search. Each search takes a new number,
 * and an answer is applied only while its number is still the newest, so late or out-of-order
 * replies and replies after onDestroy change nothing. Listeners live only in fields, not in the
 * arguments.
 */
package com.bririzo.merp.ui.util.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.adapters.ModelPickerAdapter;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog to pick records of a model: a search box and the records whose name matches
 * ({@code name_search}), limited by the domain and context of the form field that opened it,
 * evaluated against the edited record and its parent. In single mode a tap picks the record; in
 * multiple mode records are ticked and "Done" picks them. A "Create" button is offered when
 * {@link #setOnCreateClickListener(View.OnClickListener)} was given a listener.
 */
public class ModelPickerDialogFragment extends DialogFragment {

    /** Told about the picked records */
    public interface ModelPickerListener {
        /**
         * Called in single mode with the tapped record, just before the dialog is dismissed.
         */
        void pickedSingleModel(ErpIdPair model);

        /**
         * Called in multiple mode when Done is pressed, with the ticked records; the list is empty
         * when nothing is ticked.
         */
        void pickedMultiple(List<ErpIdPair> models);
    }

    /** Told about a picked record, as a record holding its id and name */
    public interface SinglePickerListener {
        /**
         * Called once per picked record, so in multiple mode once for each ticked record.
         */
        void picked(ErpRecord record);
    }

    /**
     * Keys of the arguments bundle, read back in onCreateDialog.
     */
    private static final String ARG_MODEL = "ModelPickerDialogFragment.ARG_MODEL";
    private static final String ARG_TITLE = "ModelPickerDialogFragment.ARG_TITLE";
    private static final String ARG_DOMAIN = "ModelPickerDialogFragment.ARG_DOMAIN";
    private static final String ARG_CONTEXT = "ModelPickerDialogFragment.ARG_CONTEXT";
    private static final String ARG_MULTIPLE = "ModelPickerDialogFragment.ARG_MULTIPLE";

    /**
     * Highest number of records asked for in one search.
     */
    private static final int SEARCH_LIMIT = 80;
    /**
     * Pause after the last edit before a search is sent; each edit restarts the wait.
     */
    private static final long SEARCH_DELAY_MS = 400;

    /**
     * The three listeners are plain fields set by the caller and are not stored in the arguments.
     */
    private ModelPickerListener mListener;
    private SinglePickerListener mSinglePickerListener;
    private View.OnClickListener mOnCreateClickListener;

    private String mModel;
    private ArrayList<Object> mDomain;
    private HashMap<String, Object> mContext;
    private boolean mMultiple;

    /**
     * Views are bound in onCreateDialog; search() uses mProgressBar and mEmptyLabel, so it must
     * not run before that.
     */
    private ModelPickerAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyLabel;
    private ProgressBar mProgressBar;
    private EditText mSearchInput;
    /**
     * Main-looper handler, so the delayed search runs on the UI thread, where it touches the
     * views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            search();
        }
    };
    /** Number of the newest search; answers to older ones are dropped */
    private int mSearchNumber;

    /**
     * A picker over all records of the model.
     */
    public static ModelPickerDialogFragment newInstance(String model) {
        // Only the model is set: domain, context and title read back as null, the mode as single,
        // and the dialog shows the default title.
        ModelPickerDialogFragment fragment = new ModelPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODEL, model);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A picker over the related model of a relational field.
     *
     * @param definition   the field's definition (relation, domain)
     * @param field        the field of the form arch (domain and context attributes)
     * @param editedRecord the record being edited
     * @param parent       its parent record, or null
     * @param multiple     true to pick several records
     */
    public static ModelPickerDialogFragment newInstance(ErpField definition, FormField field,
                                                        ErpRecord editedRecord, ErpRecord parent,
                                                        boolean multiple) {
        // A missing record or parent is replaced by an empty record, so the evaluations below
        // always get a record.
        ErpRecord record = editedRecord != null ? editedRecord : new ErpRecord();
        ErpRecord parentRecord = parent != null ? parent : new ErpRecord();

        // The field's own domain wins over the definition's one.
        Object domainSource = field != null && !ValueHelper.isEmpty(field.getDomain())
                ? field.getDomain() : definition.getDomain();
        // The terms are copied into an ArrayList because onCreateDialog casts the stored value
        // back to ArrayList.
        ArrayList<Object> domain = new ArrayList<>();
        for (Object term : ValueHelper.domainFieldsFromActionContext(domainSource, null, record,
                parentRecord, true)) {
            domain.add(term);
        }
        // The field's context attribute is evaluated against the record and its parent; with no
        // field, null is passed.
        HashMap<String, Object> context = ValueHelper.processDomains(record, parentRecord,
                field != null ? field.getContext() : null);

        ModelPickerDialogFragment fragment = new ModelPickerDialogFragment();
        Bundle args = new Bundle();
        // The search runs on the related model named by the definition's relation.
        args.putString(ARG_MODEL, definition.getRelation());
        // A non-empty custom label wins over the definition's name; if the chosen title is empty,
        // onCreateDialog uses the default title.
        String title = field != null && !ValueHelper.isEmpty(field.getCustomLabel())
                ? field.getCustomLabel() : definition.getName();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DOMAIN, domain);
        args.putSerializable(ARG_CONTEXT, context);
        args.putBoolean(ARG_MULTIPLE, multiple);
        fragment.setArguments(args);
        return fragment;
    }

    public void setModelPickerListener(ModelPickerListener listener) {
        mListener = listener;
    }

    /**
     * @return this fragment, to be shown
     */
    public ModelPickerDialogFragment setSinglePickerListener(SinglePickerListener listener) {
        // Returns this so the call can be chained before showing.
        mSinglePickerListener = listener;
        return this;
    }

    /**
     * When the dialog already exists the neutral button is updated at once; otherwise the show
     * listener does it.
     */
    public void setOnCreateClickListener(View.OnClickListener listener) {
        mOnCreateClickListener = listener;
        if (getDialog() instanceof AlertDialog) {
            updateCreateButton((AlertDialog) getDialog());
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are filled from the arguments each time the dialog is built, so a re-created
        // fragment gets the same model, domain and context.
        Bundle args = requireArguments();
        mModel = args.getString(ARG_MODEL);
        // Unchecked casts that match the ArrayList and HashMap put in by the relational factory;
        // with the model-only factory both are null.
        mDomain = (ArrayList<Object>) args.getSerializable(ARG_DOMAIN);
        mContext = (HashMap<String, Object>) args.getSerializable(ARG_CONTEXT);
        mMultiple = args.getBoolean(ARG_MULTIPLE, false);
        String title = args.getString(ARG_TITLE);

        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_model_picker, null);
        mSearchInput = view.findViewById(R.id.model_picker_search);
        mListView = view.findViewById(R.id.model_picker_list);
        mEmptyLabel = view.findViewById(R.id.model_picker_empty);
        mProgressBar = view.findViewById(R.id.model_picker_progress);

        // The multiple-choice row layout shows a check mark; single mode uses a plain text row.
        mAdapter = new ModelPickerAdapter(requireContext(), mMultiple
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        // No choice mode in single mode, so a tap keeps no checked state and only the item click
        // listener acts.
        mListView.setChoiceMode(mMultiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        if (!mMultiple) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    pickSingle(mAdapter.getItem(position));
                }
            });
        }
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The pending search is removed before a new one is posted, so quick typing of
                // "abc" sends one search for "abc" 400 ms after the last key.
                mHandler.removeCallbacks(mSearchRunnable);
                mHandler.postDelayed(mSearchRunnable, SEARCH_DELAY_MS);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(ValueHelper.isEmpty(title) ? getString(R.string.model_picker_title) : title)
                .setView(view)
                .setNegativeButton(R.string.model_picker_cancel, null)
                // Shown only while a create listener is set.
                .setNeutralButton(R.string.model_picker_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button always exists, so a click with no listener does
                        // nothing.
                        if (mOnCreateClickListener != null) {
                            // The list view is passed as the clicked view.
                            mOnCreateClickListener.onClick(mListView);
                        }
                    }
                });
        // Done exists only in multiple mode; in single mode a tap picks.
        if (mMultiple) {
            builder.setPositiveButton(R.string.model_picker_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pickMultiple();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // AlertDialog buttons can be fetched only once the dialog is shown, so the create button's
        // visibility is set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                updateCreateButton(dialog);
            }
        });

        // A first search with the current, usually empty, text fills the list as soon as the
        // dialog is built.
        search();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Drops a pending search so it does not run against views that are going away.
        mHandler.removeCallbacks(mSearchRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mSearchRunnable);
        // Answers arriving after this are dropped.
        mSearchNumber++;
        super.onDestroy();
    }

    private void updateCreateButton(AlertDialog dialog) {
        // getButton gives null before the dialog is shown, hence the check.
        View button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            button.setVisibility(mOnCreateClickListener != null ? View.VISIBLE : View.GONE);
        }
    }

    private void search() {
        // The number is raised and captured, so every callback below can tell whether a newer
        // search or onDestroy came after it.
        final int searchNumber = ++mSearchNumber;
        // Guards a search run before the search box is bound; the text is then empty.
        String text = mSearchInput != null ? mSearchInput.getText().toString() : "";
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyLabel.setVisibility(View.GONE);

        ErpService.getInstance().getDataService().nameSearch(text, mModel, mDomain, mContext, SEARCH_LIMIT,
                new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                        // A stale answer is dropped so it cannot overwrite the rows of a newer
                        // search.
                        if (searchNumber != mSearchNumber) {
                            return;
                        }
                        mAdapter.clear();
                        // Ticks are cleared with the rows, since positions would otherwise keep
                        // ticks from the previous result.
                        mListView.clearChoices();
                        ArrayList<ErpIdPair> result = response.result;
                        // A null result is shown as no records.
                        mAdapter.setPortion(result != null ? result : new ArrayList<ErpIdPair>());
                        mAdapter.appendCachedData();
                        mEmptyLabel.setText(R.string.model_picker_no_records);
                        // The count is taken after appendCachedData, so rows it adds also keep the
                        // empty label hidden.
                        mEmptyLabel.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        // The base handling runs first, then the list shows the load-failed text.
                        super.onFail(response);
                        showError();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        showError();
                    }

                    // Shared by both failure paths; like onSuccess it acts only for the newest
                    // search.
                    private void showError() {
                        if (searchNumber != mSearchNumber) {
                            return;
                        }
                        mAdapter.clear();
                        mEmptyLabel.setText(R.string.model_picker_load_failed);
                        mEmptyLabel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinish() {
                        // Only the newest search hides the spinner, so a stale search finishing
                        // does not hide it while a newer one runs.
                        if (searchNumber == mSearchNumber) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                }, true);
    }

    private void pickSingle(ErpIdPair pair) {
        // A null item is ignored and the dialog stays open.
        if (pair == null) {
            return;
        }
        if (mListener != null) {
            mListener.pickedSingleModel(pair);
        }
        if (mSinglePickerListener != null) {
            mSinglePickerListener.picked(new ErpRecord(pair));
        }
        // Allows dismissal even after the state has been saved, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    /**
     * Runs from Done; the AlertDialog dismisses itself after a button click.
     */
    private void pickMultiple() {
        List<ErpIdPair> picked = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // Each row position is checked in order; with rows 0 to 3 and rows 1 and 3 ticked, picked
        // becomes the items at 1 and 3.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // getCheckedItemPositions may be null, and then nothing is picked.
            if (checked != null && checked.get(i)) {
                picked.add(mAdapter.getItem(i));
            }
        }
        if (mListener != null) {
            mListener.pickedMultiple(picked);
        }
        if (mSinglePickerListener != null) {
            for (ErpIdPair pair : picked) {
                mSinglePickerListener.picked(new ErpRecord(pair));
            }
        }
    }
}
