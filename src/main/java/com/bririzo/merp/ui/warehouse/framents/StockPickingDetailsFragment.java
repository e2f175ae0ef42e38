/*
 * Shows the header of the transfer held by the host activity and turns its actions into buttons
 * that call back into that host. Every value shown comes from the host's current picking and its
 * to-do and done lines. refreshUI redraws them; it runs once the view exists and is public for
 * later redraws. A scanned code is searched as a product barcode or internal reference, and the
 * first matching product with a line still to do opens that line. When the activity is of another
 * type, nothing is drawn and the buttons do nothing.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.warehouse.StockPickingDetailsActivity;
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * First page of a transfer: its header (state, partner, source document, dates, locations, note)
 * and the buttons to process its lines, mark a draft as to do, check availability, validate and
 * view its photos.
 * A product scanned here opens the line of that product still to do.
 */
public class StockPickingDetailsFragment extends BaseFragment {

    /**
     * Bound in onCreateView; refreshUI treats a null mName as "no view yet".
     */
    private TextView mName;
    private TextView mState;
    private TextView mPartner;
    private TextView mOrigin;
    private TextView mScheduledDate;
    private TextView mSource;
    private TextView mDestination;
    private TextView mLinesCount;
    private TextView mNote;
    private Button mProcessButton;
    private Button mConfirmButton;
    private Button mCheckAvailabilityButton;
    private Button mValidateButton;

    public static StockPickingDetailsFragment newInstance() {
        StockPickingDetailsFragment fragment = new StockPickingDetailsFragment();
        // Gives the fragment an empty arguments bundle.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }

    @Nullable
    private StockPickingDetailsActivity host() {
        // Null while detached or when hosted by another activity; every caller checks for it.
        return getActivity() instanceof StockPickingDetailsActivity ? (StockPickingDetailsActivity) getActivity() : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock_picking_details, container, false);
        mName = view.findViewById(R.id.picking_name);
        mState = view.findViewById(R.id.picking_state);
        mPartner = view.findViewById(R.id.picking_partner);
        mOrigin = view.findViewById(R.id.picking_origin);
        mScheduledDate = view.findViewById(R.id.picking_scheduled_date);
        mSource = view.findViewById(R.id.picking_source);
        mDestination = view.findViewById(R.id.picking_destination);
        mLinesCount = view.findViewById(R.id.picking_lines_count);
        mNote = view.findViewById(R.id.picking_note);
        mProcessButton = view.findViewById(R.id.btn_picking_process);
        mConfirmButton = view.findViewById(R.id.btn_picking_confirm);
        mCheckAvailabilityButton = view.findViewById(R.id.btn_picking_check_availability);
        mValidateButton = view.findViewById(R.id.btn_picking_validate);

        mProcessButton.setOnClickListener(v -> {
            if (host() != null) {
                host().startTransfer();
            }
        });
        mConfirmButton.setOnClickListener(v -> {
            if (host() != null) {
                host().confirmPicking();
            }
        });
        mCheckAvailabilityButton.setOnClickListener(v -> {
            if (host() != null) {
                host().checkAvailability();
            }
        });
        mValidateButton.setOnClickListener(v -> {
            if (host() != null) {
                host().validatePicking();
            }
        });
        view.findViewById(R.id.btn_picking_photos).setOnClickListener(v -> {
            // Photos need a loaded picking, whose id is handed to the dialog shown as a child
            // fragment.
            if (host() != null && host().getPicking(null) != null) {
                ViewAttachDialogFragment.newInstance(host().getPicking(null).getId()).show(getChildFragmentManager(), null);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First draw, once every view has been bound.
        refreshUI();
    }

    /**
     * Shows the host's transfer as it is now.
     */
    public void refreshUI() {
        StockPickingDetailsActivity host = host();
        // All views are bound together, so checking mName covers the others.
        if (host == null || mName == null) {
            return;
        }
        StockPicking picking = host.getPicking(null);
        if (picking == null) {
            return;
        }
        mName.setText(picking.getName());
        StockPickingState state = picking.getState();
        setText(mState, state != null ? getString(state.getResource()) : null);
        setText(mPartner, pairText(R.string.picking_details_partner, picking.getErpIdPair("partner_id")));
        setText(mOrigin, ValueHelper.isEmpty(picking.getSourceDocument()) ? null
                : getString(R.string.picking_details_origin, picking.getSourceDocument()));
        // The raw scheduled date is converted for display. It is shown only when the conversion
        // yields a non-empty string; any other result hides the line.
        Object date = ValueHelper.applyDateTimeTranslation(requireContext(), picking.get("scheduled_date"), ErpFieldType.DATE_TIME);
        setText(mScheduledDate, date instanceof String && !ValueHelper.isEmpty((String) date)
                ? getString(R.string.picking_details_scheduled, date) : null);
        setText(mSource, pairText(R.string.picking_details_source, picking.getErpIdPair("location_id")));
        setText(mDestination, pairText(R.string.picking_details_destination, picking.getErpIdPair("location_dest_id")));
        List<StockMoveAdapter.ListItem> toDo = host.getOperationsToPick();
        List<StockMoveAdapter.ListItem> done = host.getDoneOperations();
        // A null list counts as 0. For example, 3 lines to do and 2 done fill the format with 3
        // and 2.
        setText(mLinesCount, getString(R.string.picking_details_lines,
                toDo == null ? 0 : toDo.size(), done == null ? 0 : done.size()));
        String note = picking.getNote();
        // The note is stored as HTML and is shown as its plain text, trimmed.
        setText(mNote, ValueHelper.isEmpty(note) ? null : Html.fromHtml(note).toString().trim());

        // Done and cancelled transfers show no action. For example, an open ASSIGNED picking with
        // lines to do shows Process and Validate and hides Confirm and Check availability. A DRAFT
        // picking shows only Confirm.
        boolean open = !picking.isDone() && !picking.isCanceled();
        boolean draft = state == StockPickingState.DRAFT;
        // Process also needs at least one line still to do.
        mProcessButton.setVisibility(open && !draft && !ValueHelper.isEmpty(toDo) ? View.VISIBLE : View.GONE);
        mConfirmButton.setVisibility(open && draft ? View.VISIBLE : View.GONE);
        mCheckAvailabilityButton.setVisibility(open && !draft && state != StockPickingState.ASSIGNED
                ? View.VISIBLE : View.GONE);
        mValidateButton.setVisibility(open && !draft ? View.VISIBLE : View.GONE);
    }

    private String pairText(int format, ErpIdPair pair) {
        // Returns null, and so hides the line, when the pair is missing or its label is empty.
        return pair == null || ValueHelper.isEmpty(pair.getValue()) ? null : getString(format, pair.getValue());
    }

    /**
     * An empty text hides the view, so absent fields take no space on screen.
     */
    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(ValueHelper.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks the scanned code up as a product barcode or internal reference and opens the line of
     * that product still to do.
     */
    @Override
    public void onScan(final String barcode) {
        final StockPickingDetailsActivity host = host();
        // Without a host or without lines to do, no lookup is sent and the "not found" toast is
        // shown at once.
        if (host == null || ValueHelper.isEmpty(host.getOperationsToPick())) {
            showWrongToast(getString(R.string.toast_format_no_items_found_for_barcode, barcode));
            return;
        }
        // Matches the code against either the barcode or the internal reference of a product.
        Object[] domain = OEDomain.or(OEDomain.eq("barcode", barcode), OEDomain.eq("default_code", barcode));
        ErpService.getInstance().getDataService().loadSearchData("product.product",
                ErpRecord.fields("id", "display_name"), null, new ErpPageController(0, 0, ""), domain,
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // The answer may arrive after the fragment has left its activity.
                        if (!isAdded()) {
                            return;
                        }
                        // Products are tried in the order received, and the first one with a line
                        // still to do wins.
                        for (ErpRecord product : response.getResult().getRecords()) {
                            PackOperation operation = findOperation(host, product.getId());
                            if (operation != null) {
                                host.openItem(operation, null);
                                return;
                            }
                        }
                        showWrongToast(getString(R.string.toast_format_no_items_found_for_barcode, barcode));
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        // The base handling runs first, then the same "not found" toast is shown
                        // while the fragment is still attached.
                        super.onFail(response);
                        if (isAdded()) {
                            showWrongToast(getString(R.string.toast_format_no_items_found_for_barcode, barcode));
                        }
                    }
                }, true);
    }

    /**
     * Returns the first to-do line whose product key equals the id under ValueHelper.eq. Lines
     * with no operation or no product are skipped. Returns null when no line matches.
     */
    private static PackOperation findOperation(StockPickingDetailsActivity host, ErpId productId) {
        for (StockMoveAdapter.ListItem item : host.getOperationsToPick()) {
            PackOperation operation = item.getPackOperation();
            if (operation != null && operation.getProduct() != null
                    && ValueHelper.eq(operation.getProduct().getKey(), productId)) {
                return operation;
            }
        }
        return null;
    }
}
