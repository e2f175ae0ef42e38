/*
 * Shows a picking wave's header (responsible, state, documents, references, operation type and
 * scheduled date) and drives the wave through start, availability check and finish. The wave, its
 * state, the responsible name and the list type come in through the argument bundle. Texts and
 * operations come from the host activity through mListener, which must be a
 * PickingWavesDetailActivity. refreshUI re-reads the wave from the host and recomputes button
 * visibility. Finishing runs setDoneStatus, which calls the wave's done action; tryValidateBatch
 * then reloads the wave and repeats the cycle up to five times until its state is DONE, after
 * which a toast is shown and the list screen is reopened.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.ListActivity;
import com.bririzo.merp.ui.warehouse.PickingWavesDetailActivity;
import com.bririzo.merp.ui.warehouse.adapters.PackOperationsPageAdapter;
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.ui.warehouse.util.StockPickingWaveState;
import com.bririzo.merp.ui.warehouse.util.StockPickingZone;
import com.bririzo.merp.ui.warehouse.util.WHTransferSettings;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Header and action page of the picking wave detail pager; it relies on onAttach having set
 * mListener before any view method runs.
 */
public class PickingWaveDetailsMainFragment extends BaseFragment {

    /**
     * Despite the key name, this entry holds the whole serialized StockPickingWave, not just its
     * id.
     */
    private final static String ARG_WAVE_ID = "ARG_WAVE_ID";
    private final static String ARG_RESPONSIBLE = "ARG_RESPONSIBLE";
    private static final String ARG_LIST_TYPE = "PickingWaveDetailsMainFragment.ARG_LIST_TYPE";
    private final static String ARG_STATE = "ARG_STATE";
    private final static String ARG_PICKINGS = "ARG_PICKINGS";
    /**
     * Copied from mWave in onCreate; it stays 0 when no wave was passed.
     */
    private long mWaveId;
    /**
     * The host activity, cast in onAttach; it supplies the display strings and operation lists and
     * starts the transfer screen.
     */
    private PackOperationsPageAdapter.PagerActivity mListener;
    private TextView mResponsibleTextView;
    private String mResponsible;
    private TextView mStatusTextView, mReferencesView;
    private TextView mDocsTextView;
    /**
     * Taken only from the arguments and never updated here, so the status text and the "continue"
     * label reflect the state at creation time.
     */
    private StockPickingWaveState mWaveState;
    private Button mStartWaveButton;
    /**
     * Replaced by refreshUI with the host's wave and by tryValidateBatch with a freshly loaded
     * record.
     */
    private StockPickingWave mWave;
    private Button mCheckAvailabilityButton;
    private Button mFinishWaveButton;
    private TextView mOperationTypeTextView;
    private TextView mScheduledDateTextView;
    private ListType type;
    /**
     * Remembers the last visibility that refreshUI computed, so a recreated view starts with the
     * same state before refreshUI runs again.
     */
    private int startButtonVisibility = View.GONE;
    /**
     * Counts extra done attempts made by tryValidateBatch; it stops retrying at 5 and is reset to
     * 0 each time the finish button is clicked.
     */
    private int trySetDoneCount = 0;

    /**
     * The state and the wave are read back as Serializable in onCreate; a null type falls back to
     * BATCH_PICKING there.
     */
    public static PickingWaveDetailsMainFragment newInstance(StockPickingWave wave,
                                                             StockPickingWaveState state, final String responsible, final ListType type) {
        PickingWaveDetailsMainFragment fragment = new PickingWaveDetailsMainFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STATE, state);
        args.putSerializable(ARG_WAVE_ID, wave);
        args.putSerializable(ARG_LIST_TYPE, type);
        args.putString(ARG_RESPONSIBLE, responsible);
        fragment.setArguments(args);
        return fragment;
    }

     @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.mListener = (PickingWavesDetailActivity) getActivity();
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mWaveState = (StockPickingWaveState) getArguments().getSerializable(ARG_STATE);
            mResponsible = getArguments().getString(ARG_RESPONSIBLE);
            mWave = (StockPickingWave) getArguments().getSerializable(ARG_WAVE_ID);
            // mWaveId is needed by the start, finish and reload calls, which address the wave by
            // its id.
            if (mWave != null) {
                mWaveId = mWave.getId().longValue();
            }
            type = (ListType) getArguments().getSerializable(ARG_LIST_TYPE);
            if (type == null) {
                type = ListType.BATCH_PICKING;
            }
        }

        }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picking_wave_details_main, container, false);
        mResponsibleTextView = view.findViewById(R.id.pickingWaveResponsibleTextView);

        mStatusTextView = view.findViewById(R.id.state_id);
        mDocsTextView = view.findViewById(R.id.pickingWaveDocumentsTextView);
        mReferencesView = view.findViewById(R.id.references_tv);
        mStartWaveButton = view.findViewById(R.id.startPickingWaveButton);
        // Restores the cached visibility; refreshUI below recomputes it from the host's
        // operations.
        mStartWaveButton.setVisibility(startButtonVisibility);

        mOperationTypeTextView = view.findViewById(R.id.operation_type_tv);
        mScheduledDateTextView = view.findViewById(R.id.scheduled_date_tv);

        // The first callback runs once the wave's user is assigned and lets the host open the
        // transfer; the second callback is empty, so no further action is taken in that case.
        mStartWaveButton.setOnClickListener(v ->
            WarehouseService.shared().assignWaveUserIfNeeded(mActivity, ErpId.erpIdWithData(mWaveId),
                    () -> mListener.startTransfer(),
                    () -> {})
            );

        mCheckAvailabilityButton = view.findViewById(R.id.btn_check_availability);
        mCheckAvailabilityButton.setOnClickListener(v -> checkAvailability());

        mFinishWaveButton = view.findViewById(R.id.btn_finish_batch_picking);
        // Runs before onViewCreated, so every view it touches must already be found above.
        refreshUI();
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!ValueHelper.isEmpty(mResponsible)) {
            mResponsibleTextView.setText(mResponsible);
        }

        // Requires a non-null mWaveState, so the fragment must be created through newInstance with
        // a state.
        mStatusTextView.setText(getString(mWaveState.getResource()));
        if (mWaveState.equals(StockPickingWaveState.RUNNING)) {
            mStartWaveButton.setText(R.string.continue_label);
        }

        String documents = mListener.getDocumentsString();
        if (!ValueHelper.isEmpty(documents)) {
            mDocsTextView.setText(documents);
        }

        mReferencesView.setText(mListener.getReferencesString());
        mOperationTypeTextView.setText(mListener.getOperationTypeString());
        mScheduledDateTextView.setText(mListener.getScheduledDateString());
    }

    /**
     * Assigns the session user to the wave and marks it RUNNING in a single updateModel call; only
     * the success path hides the progress dialog and starts the transfer.
     */
    private void updateWaveResponsible() {
        ProgressDialog dialog = DialogUtil.showProgress(R.string.user_assignment, mActivity);

        // Update wave related info to new values
        ErpRecord record = new ErpRecord();
        record.put("user_id", ErpService.getInstance().getSession().getUserId());
        record.put("state", StockPickingWaveState.RUNNING.getValue());
        ErpService.getInstance().getDataService().updateModel(record, new ErpId(mWaveId),
                StockPickingWave.getModel(), new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        DialogUtil.hideDialog(dialog);
                        mListener.startTransfer();
                    }
        });
    }

    /**
     * Runs the server's "action_assign" on the wave. Success asks the host to reload the wave, and
     * onFinish hides the dialog and refreshes the UI whether or not the call succeeded.
     */
    protected void checkAvailability() {
        ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_recompute_pack_ops, mActivity);
        WarehouseService.shared().performAction(StockPickingWave.getModel(), mWave.getId(),
                "action_assign",
                new JsonResponseHandler<ErpBaseResponse>() {
                    @Override
                    public void onSuccess(ErpBaseResponse response) {
                        reload();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DialogUtil.hideDialog(dialog);
                        refreshUI();
                    }
                }, true);
    }

    /**
     * Does nothing when the host is not a PickingWavesDetailActivity.
     */
    private void reload() {
        if (getActivity() instanceof PickingWavesDetailActivity) {
            ((PickingWavesDetailActivity) getActivity()).loadWave();
        }
    }

    public void setTransferDone() {

        setDoneStatus();
    }

    /**
     * Builds the done routine and decides whether the wave user must be ensured first. The routine
     * runs directly when at least one done operation has progress; otherwise it is passed to
     * assignWaveUserIfNeeded to run after assignment.
     */
    private void setDoneStatus() {
        Runnable setDone = () -> {
            ErpDataService ds = ErpService.getInstance().getDataService();

            // Chooses the confirmation text by list type. It then reopens the list for that type
            // with CLEAR_TOP and NEW_TASK, which clears the detail screens above the list.
            final Runnable showDoneAndRedirect = () -> {
                String m;

                switch (type) {
                    case PICKING_WAVE:
                        m = getString(R.string.wave_picking_processing_done,
                                mWave.getName());
                        break;
                    case CLUSTER_PICKING:
                        m = getString(R.string.cluster_processing_done,
                                mWave.getName());
                        break;
                    default:
                        m = getString(R.string.wave_processing_done,
                                mWave.getName());
                        break;
                }
                Toast.makeText(getActivity(), m, Toast.LENGTH_LONG).show();
                Intent intent = ListActivity.newInstance(getActivity(), type);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            };
            // The dialog is handed to the validate handler together with the callbacks, so this
            // routine does not hide it itself.
            ProgressDialog dialog = DialogUtil.showProgress(R.string.validate_transfer, mActivity);
            // On success the handler's first callback reloads the wave through tryValidateBatch
            // instead of redirecting at once; the second callback is empty.
            JsonResponseHandler validateTransferHandler = WarehouseService
                    .shared()
                    .getValidateTransferHandler(getActivity(),
                            () -> tryValidateBatch(showDoneAndRedirect),
                            () -> {},
                            dialog,
                            type.equals(ListType.BATCH_PICKING)
                                    ? WHTransferSettings
                                    .getInstance(mActivity, StockPickingZone.PICKING_WAVE)
                                    .getBatchPickingSettings(mActivity)
                                    : type.equals(ListType.PICKING_WAVE)
                                    ? WHTransferSettings
                                    .getInstance(mActivity, StockPickingZone.WAVE_PICKING)
                                    .getPickingWaveSettings(mActivity)
                                    : WHTransferSettings
                                    .getInstance(mActivity, StockPickingZone.CLUSTER_PICKING)
                                    .getClusterPickingSettings(mActivity)
                    );
            // The done action takes the wave id as its only positional argument and no keyword
            // arguments.
            List<Object> args = Collections.singletonList(mWaveId);
            ds.callKW(StockPickingWave.getModel(), StockPickingWave.getActionDone(), args, new HashMap<>(),
                    new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(validateTransferHandler) {
                        @Override
                        public ErpGenericResponse<BaseAction> parseResponse(JsonReader reader) {
                            // This local "type" shadows the ListType field inside parseResponse.
                            Type type = new TypeToken<ErpGenericResponse<BaseAction>>() {
                            }.getType();
                            return GsonHelper.getGson().fromJson(reader, type);
                        }
            }, true);
        };

        List<? extends StockMoveAdapter.PackDataIndicator> operations = mListener.getDoneOperations();
        // Because && binds tighter than ||, an operation matches when its pack operation has a
        // done quantity above 0 or its package level is done; an empty or null list always takes
        // the assignment path.
        if (!ValueHelper.isEmpty(operations) && Stream.of(operations)
                .anyMatch(o -> o.getPackOperation() != null
                        && o.getPackOperation().getDoneQTY() > 0
                        || o.getPackageLevel() != null
                        && o.getPackageLevel().isDone())) {
            setDone.run();
        } else {
            WarehouseService.shared().assignWaveUserIfNeeded(requireContext(),
                    ErpId.erpIdWithData(mWaveId), setDone);
        }
    }

    /**
     * Loads the wave again and treats the first record of the result as current. While it is not
     * DONE and fewer than 5 retries were made, the whole setDoneStatus cycle runs again. For
     * example, after the fifth retry finishAction runs even if the state is still not DONE.
     */
    private void tryValidateBatch(final Runnable finishAction) {
        ErpService.getInstance().getDataService()
                .loadFormData(StockPickingWave.getModel(),
                        ErpId.erpIdWithData(mWaveId),
                        StockPickingWave.fields(StockPickingWave.getFields()),
                        new JsonResponseHandler<FormDataResponse>() {
                            @Override
                            public void onSuccess(FormDataResponse response) {
                                mWave = new StockPickingWave(response.getResult().get(0));
                                if (trySetDoneCount < 5 && !mWave
                                        .getState()
                                        .equals(StockPickingWaveState.DONE)) {
                                    trySetDoneCount++;
                                    setDoneStatus();
                                } else {
                                    finishAction.run();
                                }
                            }
                        },
                        true);
    }

    public void refreshUI() {
        if (getActivity() instanceof PickingWavesDetailActivity) {
            // Keeps the previous wave when the host has none loaded yet.
            if (((PickingWavesDetailActivity) getActivity()).getWave() != null) {
                mWave = ((PickingWavesDetailActivity) getActivity()).getWave();
            }
            mReferencesView.setText(mListener.getReferencesString());
        }

        // Unlike onViewCreated, this check tolerates a missing state.
        if (mWaveState != null && mWaveState.equals(StockPickingWaveState.RUNNING)) {
            mStartWaveButton.setText(R.string.continue_label);
        }

        String documents = mListener.getDocumentsString();
        if (!ValueHelper.isEmpty(documents)) {
            mDocsTextView.setText(documents);
        }

        // The start button appears only while the host still has operations to pick; the result is
        // cached for view recreation.
        if (ValueHelper.isEmpty(mListener.getOperationsToPick())) {
            startButtonVisibility = View.GONE;
            mStartWaveButton.setVisibility(View.GONE);
        } else {
            startButtonVisibility = View.VISIBLE;
            mStartWaveButton.setVisibility(View.VISIBLE);
        }

        // With an unknown wave state the check-availability button keeps its current visibility.
        if (mWave!= null && mWave.getState() != null) {
            if (mWave.getState().equals(StockPickingWaveState.RUNNING)
                    && mWave.isShowCheckAvailability()) {
                mCheckAvailabilityButton.setVisibility(View.VISIBLE);
            } else {
                mCheckAvailabilityButton.setVisibility(View.GONE);
            }
        }

        // Finishing from here needs both the preference and a RUNNING wave; in every other case
        // the button is hidden.
        if (ErpPreference.isAllowCloseBatchPicking(mActivity)
                && mWave != null
                && StockPickingWaveState.RUNNING.equals(mWave.getState())) {
            mFinishWaveButton.setVisibility(View.VISIBLE);

            // The listener is set again on every refresh; it resets the retry counter so that each
            // confirmed finish gets its own five attempts.
            mFinishWaveButton.setOnClickListener(v -> {
                trySetDoneCount = 0;
                int message;
                switch (type) {
                    case PICKING_WAVE:
                        message = R.string.close_wave_message;
                        break;
                    case CLUSTER_PICKING:
                        message = R.string.close_cluster_message;
                        break;
                    default:
                        message = R.string.close_batch_message;
                        break;
                }
                DialogUtil
                        .confirmDialog(mActivity)
                        .setTitle(mWave.getName())
                        .setMessage(message)
                        .setOkAction(this::setDoneStatus)
                        .show();
            });
        } else {
            mFinishWaveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the most recent wave known to this fragment, which may be a record reloaded after a
     * done attempt.
     */
    public StockPickingWave getWave() {
        return mWave;
    }
}
