/*
 * Dialog that collects data for a lot on a pack operation: a name, an optional date and, when the
 * stock type allows existing lots, a pick from a name search over the given model limited to the
 * operation's product. Typing in the name field schedules a delayed search through a main-thread
 * handler. Results fill an endless list, and a pick copies the lot name and id back into the
 * dialog. The create button checks the stock type rules, passes the name, date and chosen lot id
 * to the WarehouseTransferFragment in the content container, then closes the dialog.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.commonsware.cwac.adapter.BaseEndlessAdapter;
import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.action.adapters.ModelPickerAdapter;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.util.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AddLotDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Arguments must be set through newInstance, because onCreate reads all three keys from
     * getArguments without a null check.
     */
    private static final String EXTRA_RESOURCE_MODEL = "AddLotDialogFragment.EXTRA_RESOURCE_MODEL";
    private static final String ARG_PACK_OPERATION = "AddLotDialogFragment.ARG_PACK_OPERATION";
    private static final String EXTRA_STOCK_TYPE = "AddLotDialogFragment.EXTRA_STOCK_TYPE";

    private static final int MESSAGE_REFRESH = 1;
    private static final int MIN_RECORDS_TO_SHOW_FILTER = 15;

    private PackOperation mPackOperation;
    private String mResourceModel;
    private TimeZone mUserTimeZone;
    private TextView mCreateButton;
    private TextView mCancelButton;
    private EditText mNameInput;
    private TextView mDateInput;
    private Object mPickerValue;
    private Calendar mCalendar;
    private BaseEndlessAdapter mItemsAdapter;
    private ListView mListView;
    private SimpleDateFormat mDateFormat;
    /**
     * Set once a list item is picked and never cleared, so after that, text edits no longer start
     * searches.
     */
    private boolean isSelectDone;
    private ErpId mExistLotId;
    private StockPickingType mStockType;
    /**
     * Size of the last search result, read by both createLot and refreshFilterView; it stays 0
     * until a search succeeds.
     */
    private int totalRecords = 0;

    /**
     * Runs on the main looper, so loadData touches views on the UI thread even when the message is
     * posted with a delay.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH:
                    loadData();
            }
        }
    };



    public static AddLotDialogFragment newInstance(PackOperation operation, String resourceModel, StockPickingType stockType) {
        AddLotDialogFragment fragment = new AddLotDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_PACK_OPERATION, operation);
        bundle.putSerializable(EXTRA_RESOURCE_MODEL, resourceModel);
        bundle.putSerializable(EXTRA_STOCK_TYPE, stockType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackOperation = (PackOperation) getArguments().getSerializable(ARG_PACK_OPERATION);
        // The model name was stored with putSerializable, and getString still returns it because
        // the stored value is a String.
        mResourceModel = getArguments().getString(EXTRA_RESOURCE_MODEL);
        mStockType = (StockPickingType) getArguments().getSerializable(EXTRA_STOCK_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The clone gives this dialog its own SimpleDateFormat rather than sharing the static
        // instance, whose formatting state is not thread-safe.
        mDateFormat = (SimpleDateFormat) ValueHelper.ERP_SHORT_DATE_FORMAT.clone();
        mUserTimeZone = ErpService.getInstance().getSession().getTimeZone();

        getDialog().setTitle("Set up lot data");
        View fragmentView = inflater.inflate(R.layout.fragment_dialog_add_lot, container, false);
        mCancelButton = (TextView) fragmentView.findViewById(R.id.cancelButton);
        mCreateButton = (TextView) fragmentView.findViewById(R.id.createButton);
        mDateInput = (TextView) fragmentView.findViewById(R.id.date_edit_text);
        mNameInput = (EditText) fragmentView.findViewById(R.id.name_edit_text);
        mListView = (ListView) fragmentView.findViewById(R.id.list);
        mCancelButton.setOnClickListener(v -> {
            dismiss();
        });
        mCreateButton.setOnClickListener(v ->
                createLot(mNameInput.getText().toString(), mPickerValue, mExistLotId));

        // The picker always opens at today's date from the device calendar, not at a date picked
        // earlier.
        mDateInput.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            new DatePickerDialog(getActivity(), this, year, month, day).show();
        });

        // The search watcher and keyboard hiding are wired up only when the stock type allows
        // existing lots; otherwise the name is free text and no search runs.
        if(mStockType.getExistLotSetting()) {
            mNameInput.addTextChangedListener(getFilterChangedListener());
            mNameInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    InputMethodManager imm =  (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNameInput.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });

        }

        return fragmentView;
    }

    public void createLot(String nameValue, Object pickerValue, ErpId existLotId) {
        // Blocks creation when only existing lots are allowed and the last search found none.
        // Example: with existing lots on, creation off and totalRecords 0, the toast shows; with
        // totalRecords 3, the call proceeds even if nothing was picked.
        if(mStockType.getExistLotSetting() && !mStockType.getCreateLotSetting() && totalRecords == 0) {
            Toast.makeText(getActivity(), "Please choose existing lot or change stock type settings",
                    Toast.LENGTH_SHORT).show();
        } else {
            // A name is required only once a date has been picked; an empty name without a date is
            // still passed on.
            if(pickerValue != null && ValueHelper.isEmpty(nameValue)) {
                Toast.makeText(getActivity(), "Please set correct name", Toast.LENGTH_SHORT)
                        .show();
            } else {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // If no fragment sits in the content container, the dialog closes without passing
                // any data.
                WarehouseTransferFragment parent = (WarehouseTransferFragment) fragmentManager.findFragmentById(R.id.id_content);
                if (parent != null) {
                    parent.onCreateLotCallback(nameValue, pickerValue, existLotId);
                }
                dismiss();
            }
        }
    }

    /**
     * Returns early when the fragment is detached. Otherwise it builds a new endless adapter on
     * each call, replacing the previous list, with the filter text captured at call time and the
     * search limited to the operation's product id.
     */
    private synchronized void loadData() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final ArrayList<Object> finalDomain = new ArrayList<>();
        finalDomain.add(OEDomain.eq("product_id", mPackOperation.getProduct().getKey()));

        String filter = mNameInput.getText().toString();
        mListView.setVisibility(View.VISIBLE);
        mItemsAdapter = new BaseEndlessAdapter(new ModelPickerAdapter(activity)) {
            @Override
            public void executeAsyncDataLoading() {

                ErpService.getInstance().getDataService().nameSearch(filter, mResourceModel,
                        finalDomain, null, new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                            @Override
                            public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                                ArrayList<ErpIdPair> data = response.result;
                                ModelPickerAdapter adapter = (ModelPickerAdapter) getWrapped();
                                adapter.setPortion(data);
                                appendCachedData();
                                // Appending continues only while the wrapped adapter holds fewer
                                // items than this response returned.
                                setKeepOnAppending(adapter.getCount() < data.size());
                                setPendingView(null);
                                notifyDataSetChanged();

                                totalRecords = data.size();
                                refreshFilterView();
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                // A server error is routed through onFailure with its debug text,
                                // so both kinds of error end in the reload view.
                                onFailure(new Exception(), response.getError().getData().getDebug());
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                super.onFailure(error, content);
                                showReloadView(error);
                            }
                        }, true);
            }
        };

        mListView.setAdapter(mItemsAdapter);
        mListView.setOnItemClickListener(((adapterView, view, i, l) -> singleItemClicked(i)));

        mItemsAdapter.notifyDataSetChanged();
    }

    private void refreshFilterView() {
        if(ValueHelper.isEmpty(mNameInput.getText().toString())) {
            // With an empty filter, the field is hidden for 1 to 14 results and shown for 0
            // results or for 15 and more; any typed text keeps it visible. Example: 5 results
            // gives GONE, and 20 gives VISIBLE.
            mNameInput.setVisibility((totalRecords > 0 && totalRecords < MIN_RECORDS_TO_SHOW_FILTER)?View.GONE:View.VISIBLE);
        } else {
            mNameInput.setVisibility(View.VISIBLE);
        }

        if(totalRecords == 0) {
            mListView.setVisibility(View.GONE);
        }

        // Hides the list when the single result equals the typed text, as after the search that
        // follows a pick.
        if(totalRecords == 1 && ((ErpIdPair) mItemsAdapter.getItem(0)).getValue().equals(mNameInput.getText().toString())) {
            mListView.setVisibility(View.GONE);
        }
    }

    private void singleItemClicked(int position) {
        ModelPickerAdapter adapter = (ModelPickerAdapter) mItemsAdapter.getWrapped();
        // Positions at or past the wrapped adapter's count hold no lot item and are only logged.
        if (position < adapter.getCount()) {
            ErpIdPair selectedItem = adapter.getItem(position);
            // setText fires the watcher before isSelectDone is set, so the first pick still
            // schedules one search for the chosen name.
            mNameInput.setText(selectedItem.getValue());
            mListView.setVisibility(View.GONE);
            mExistLotId = selectedItem.getKey();
            isSelectDone = true;
        } else {
            Log.d("mERP", "Loading view clicked");
        }
    }


    private TextWatcher getFilterChangedListener() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(!isSelectDone) {
                    // This is an 800 ms debounce: each keystroke cancels the pending refresh, so
                    // typing three letters 500 ms apart starts a single search 800 ms after the
                    // last one.
                    refreshData(800);
                }
            }
        };
    }


    private void refreshData(long delay){
        mHandler.removeMessages(MESSAGE_REFRESH);
        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, delay);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // The date is built in the user's session time zone and written with the
        // ERP_SHORT_DATE_FORMAT pattern as mPickerValue, and the field shows a translated,
        // readable form of it. Both the time zone and the format are set in onCreateView.
        mCalendar = Calendar.getInstance(mUserTimeZone);
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mPickerValue = mDateFormat.format(mCalendar.getTimeInMillis());

        Object readableValue = ValueHelper.applyDateTimeTranslation(getContext(), mPickerValue, ErpFieldType.DATE);
        mDateInput.setText(ValueHelper.dataToString(readableValue));
    }
}
