/*
 * Runs the quality checks of one stock picking inside a non-cancellable dialog. actionCheckQuality
 * calls check_quality on the picking. The current check is then obtained in one of two ways: it is
 * read from the returned record id, or, when isV15AndHigher is true, through an onchange on
 * quality.check.wizard using the returned context. setDataInView and updateUiByType render the
 * check by its test type: lot lines, measure, pass/fail or pictures. Button presses send do_pass,
 * do_fail or do_measure back to the server, and the reply either loads another check or dismisses
 * the dialog and reports to the CalbackListener. Pictures are gathered from camera and gallery
 * results and uploaded as Base64 PNGs before the check operation is sent.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Consumer;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.window.CloseWindowAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyCreateOperation;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpOnChangeResult;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.v8.ErpV8DataService;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.PhotoGridRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.QualityCheckLotsRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.config.DefaultWarehouseConfig;
import com.bririzo.merp.ui.warehouse.model.QualityCheck;
import com.bririzo.merp.ui.warehouse.model.QualityCheckLine;
import com.bririzo.merp.ui.warehouse.model.QualityCheckWizard;
import com.bririzo.merp.ui.warehouse.model.StockQuantity;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import static com.bririzo.merp.util.ValueHelper.convertRecords;
import static com.bririzo.merp.util.ValueHelper.dataToFloat;
import static com.bririzo.merp.util.ValueHelper.floatToString;
import static com.bririzo.merp.util.ValueHelper.isEmpty;

/**
 * Dialog that holds one quality check at a time in qualityCheck and replaces it as the server
 * moves on. It is its own click listener, so onClick dispatches the four buttons by view id.
 * setCallback must be called before the user can reach any button, because the cancel, pass and
 * fail paths call the listener directly.
 */
public class QualityCheckDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys written by the newInstance factories and read back in onCreate.
     */
    private static final String PICKING_ID = "picking_id";
    private static final String MODEL = "model";
    private static final String VALIDATE_TRANSFER_AFTER_QC = "validate_transfer_after_QC";

    private Button btnValidate;
    private Button btnCancel;
    private Button btnPass;
    private Button btnFail;

    private TextView productName;
    private TextView productNote;
    private TextView titleQuality;
    private TextView measureTextView;
    private LinearLayout measureLinear;
    private EditText measureEditText;
    private TextView normUnitText;
    private LinearLayout linearText;
    private RecyclerView recyclerView;

    private LoadingView loadingView;
    private QualityCheckLotsRecyclerAdapter qualityCheckLotsRecyclerAdapter;
    private PhotoGridRecyclerAdapter photoGridRecyclerAdapter;
    private ErpDataService mDataService;
    private ErpId pickingErpId;
    /**
     * Current check, either a QualityCheck read from quality.check or a QualityCheckWizard built
     * from an onchange result. It stays null until the first load finishes, and most handlers
     * below dereference it.
     */
    private QualityCheckData qualityCheck;
    /**
     * Receives the outcome of the dialog; it is assigned only through setCallback.
     */
    private CalbackListener listener;
    /**
     * Overwritten in onCreate from the arguments; both factories store "stock.picking", which is
     * the model check_quality is called on.
     */
    private String model = "stock.picking";
    /**
     * Context taken from the window action returned by check_quality on the isV15AndHigher path;
     * later passed to the wizard onchange, the wizard creation and the wizard button call.
     */
    private LinkedTreeMap<String, Object> context;
    /**
     * When true, doChecks adds the picking to the call context, and a CloseWindowAction reply may
     * ask the listener to validate the picking.
     */
    private boolean validateTransferAfterQC = false;

    /**
     * Photos waiting for upload: Uri items from the gallery and Bitmap items from the camera or
     * the result extras; bitmapToString accepts both kinds.
     */
    private List<Object> mPhotos;
    /**
     * Absolute paths of the temporary camera files, kept so finishUploadImage can delete them
     * after a successful upload.
     */
    List<String> photoPaths;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 65;
    private static final int GALLERY_REQUEST = 14;
    /**
     * Path of the most recently created camera file; the REQUEST_TAKE_PHOTO result decodes the
     * image from here.
     */
    String currentPhotoPath;

    /**
     * Without the validate flag in the arguments, getBoolean in onCreate returns false, so only
     * the auto-validate preference can turn validation after QC on.
     */
    @NonNull
    public static QualityCheckDialogFragment newInstance(ErpId pickingErpId) {
        QualityCheckDialogFragment fragment = new QualityCheckDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PICKING_ID, pickingErpId);
        args.putString(MODEL, "stock.picking");
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public static QualityCheckDialogFragment newInstance(ErpId pickingErpId, boolean validateTransferAfterQC) {
        QualityCheckDialogFragment fragment = new QualityCheckDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PICKING_ID, pickingErpId);
        args.putString(MODEL, "stock.picking");
        args.putBoolean(VALIDATE_TRANSFER_AFTER_QC, validateTransferAfterQC);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the dialog layout and binds every view that the type-specific rendering later
        // shows or hides.
        View view = inflater.inflate(R.layout.quntity_check_dialog, container, false);

        productName = view.findViewById(R.id.product_name);
        productNote = view.findViewById(R.id.quality_note);
        titleQuality = view.findViewById(R.id.title);
        measureTextView = view.findViewById(R.id.measureTextView);
        measureLinear = view.findViewById(R.id.measureLinear);
        measureEditText = view.findViewById(R.id.measureEditText);
        normUnitText = view.findViewById(R.id.normUnitText);
        btnValidate = view.findViewById(R.id.btn_validate);
        recyclerView = view.findViewById(R.id.recycler_view);
        linearText = view.findViewById(R.id.linear_text);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnPass = view.findViewById(R.id.btn_pass);
        btnFail = view.findViewById(R.id.btn_fail);
        loadingView = view.findViewById(R.id.loading_view);

        btnCancel.setOnClickListener(this);
        btnPass.setOnClickListener(this);
        btnFail.setOnClickListener(this);
        btnValidate.setOnClickListener(this);

        // The reload action of the loading view restarts the whole flow from check_quality.
        loadingView.setOnReloadClickListener(v -> actionCheckQuality());
        // Back press and outside taps cannot close the dialog, so it ends only through cancel, a
        // server reply or a completed check.
        setCancelable(false);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the arguments before any view exists; if there are no arguments, pickingErpId
        // stays null and model keeps its default.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pickingErpId = (ErpId)getArguments().getSerializable(PICKING_ID);
            model = getArguments().getString(MODEL);
            // Validation after QC is on if either the argument or the auto-validate preference
            // says so.
            validateTransferAfterQC = getArguments().getBoolean(VALIDATE_TRANSFER_AFTER_QC)
                    || ErpPreference.getAutoValidate(requireContext());
        }
        // Cached data service used by the load, update and call methods below; some other calls
        // fetch it again from ErpService.
        mDataService = ErpService.getInstance().getDataService();
    }

    public void setCallback(@NonNull CalbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionCheckQuality();
    }

    /**
     * Fills product, title and note from either check source, then hands off to updateUiByType for
     * the type-specific layout; a null argument leaves the view unchanged.
     */
    private void setDataInView(QualityCheckData qualityCheckData) {
        if(qualityCheckData != null) {
            // With no product, the name view is hidden rather than left showing stale or empty
            // text.
            if (qualityCheckData.getProduct() != null) {
                productName.setText(qualityCheckData.getProduct().getValue());
            } else {
                productName.setVisibility(View.GONE);
            }
            // An empty title falls back to the generic quality checks string.
            if (!isEmpty(qualityCheckData.getTitle())) {
                titleQuality.setText(qualityCheckData.getTitle());
            } else {
                titleQuality.setText(R.string.quality_checks);
            }
            // The note is HTML; it is shown only if its text is still non-empty after tags are
            // stripped and whitespace trimmed. For example, "<p> </p>" yields an empty string, so
            // the note view is hidden.
            if (!isEmpty(qualityCheckData.getNote()) && !ValueHelper.isEmpty(Html.fromHtml(qualityCheckData.getNote()).toString().trim())) {
                Spanned spanned = Html.fromHtml(qualityCheckData.getNote()); //change html to string
                productNote.setText(spanned.toString().trim());
                productNote.setVisibility(View.VISIBLE);
            } else {
                productNote.setVisibility(View.GONE);
            }

            updateUiByType();
        }
    }

    /**
     * Switches on the test type string of the current check. "lot" shows the line list after
     * loadQualityCheckLine returns. "measure" replaces pass/fail with a validate button and an
     * input. "passfail" shows the two buttons. "pictures" asks the host for camera and storage
     * checks and shows a photo grid. Any other type hides pass/fail and shows a toast.
     */
    private void updateUiByType() {
        if (qualityCheck != null) {
            String testType = qualityCheck.getTestTypeValue();
            switch (testType) {
                case "lot":
                    recyclerView.setVisibility(View.GONE);
                    // The list stays hidden here; initListLots makes it visible once the lines
                    // arrive.
                    loadQualityCheckLine();
                    break;
                case "measure":
                    recyclerView.setVisibility(View.GONE);
                    linearText.setVisibility(View.VISIBLE);
                    btnFail.setVisibility(View.GONE);
                    btnPass.setVisibility(View.GONE);
                    btnValidate.setVisibility(View.VISIBLE);
                    measureTextView.setVisibility(View.VISIBLE);
                    measureLinear.setVisibility(View.VISIBLE);
                    // Prefills the measure input and the unit label from the loaded check.
                    setMeasureTypeData();
                    break;
                case "passfail":
                    recyclerView.setVisibility(View.GONE);
                    measureTextView.setVisibility(View.GONE);
                    measureLinear.setVisibility(View.GONE);
                    btnValidate.setVisibility(View.GONE);
                    btnFail.setVisibility(View.VISIBLE);
                    btnPass.setVisibility(View.VISIBLE);
                    break;
                case "pictures":
                    productName.setVisibility(View.GONE);
                    checkCamera();
                    checkStorage();
                    initListForPictures();
                    break;
                default:
                    recyclerView.setVisibility(View.GONE);
                    btnFail.setVisibility(View.GONE);
                    btnPass.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.quality_checks_not_supported, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        // Runs after every branch so the pass button label matches the current type.
        updatePassFailButton();
    }

    private void updatePassFailButton() {
        // For pictures, the pass button becomes "apply photo" and fail is hidden, so the only
        // action left is uploading the collected photos and then passing.
        if (qualityCheck.getTestTypeValue().equals("pictures")) {
            btnFail.setVisibility(View.GONE);
            btnPass.setText(R.string.apply_photo);
        } else {
            btnPass.setText(R.string.pass);
        }
    }

    /**
     * Reads the quality.check.line records of the current check and rebuilds the lot list. It does
     * nothing when there is no check or it has no line ids. The progress dialog is hidden on
     * success, transport failure and server error alike. It is re-run after every line edit so the
     * list shows server values.
     */
    private void loadQualityCheckLine() {
        if(qualityCheck != null && !isEmpty(qualityCheck.getLinesIds())) {
            ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
            ErpService.getInstance().getDataService().loadModelData("quality.check.line" ,
                    qualityCheck.getLinesIds(), ErpRecord.fields(QualityCheckLine.FIELDS),
                    new JsonResponseHandler<FormDataResponse>() {

                        @Override
                        public void onSuccess(FormDataResponse response) {
                            // Each raw record is converted with the QualityCheckLine converter
                            // before building the adapter.
                            List<QualityCheckLine> qualLines = ValueHelper.convertRecords(response.getResult(), QualityCheckLine.converter());

                            initListLots(qualLines);
                            DialogUtil.hideDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            DialogUtil.hideDialog(progressDialog);
                        }

                        @Override
                        public void onFail(ErpBaseResponse errorResponse) {
                            DialogUtil.hideDialog(progressDialog);
                        }
                    });
        }
    }

    /**
     * Shows the photo grid in three columns over mPhotos. The list is created only once, so photos
     * picked before a re-render are kept. Tapping a grid item opens the camera/gallery chooser;
     * remove and show-attachment clicks are ignored.
     */
    private void initListForPictures() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        if (mPhotos == null){
            mPhotos = new ArrayList<>();
        }
        // The adapter is also stored in the field so onActivityResult and finishUploadImage can
        // refresh it; both assume this method has already run.
        final PhotoGridRecyclerAdapter adapter = photoGridRecyclerAdapter = new PhotoGridRecyclerAdapter(getActivity(), mPhotos, new PhotoGridRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick() {
                initPicker();
            }

            @Override
            public void onItemRemove(Object item, int position) {
                // Do nothing
            }

            @Override
            public void onShowAttachment(Object item, int position) {
                // Do nothing
            }
        });
        recyclerView.setAdapter(adapter);
    }


    /**
     * Builds a fresh adapter for each load of the lines. Tapping a line opens the quantity picker.
     * Changing a lot lets the user choose a quant, writes that quant's lot with the current
     * quantity, and then reloads the lines.
     */
    private void initListLots(List<QualityCheckLine> qualLines) {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final QualityCheckLotsRecyclerAdapter adapter = qualityCheckLotsRecyclerAdapter = new QualityCheckLotsRecyclerAdapter(getActivity(), qualLines, new QualityCheckLotsRecyclerAdapter.ClickListener() {
            @Override
            public void onClick(QualityCheckLine qualityCheckLine) {
                numberPickerDialog(qualityCheckLine);
            }

            @Override
            public void changeLot(QualityCheckLine qualityCheckLine) {
                searchAvailableFromQuants(R.string.select_lot_for_replace, qualityCheckLine.getProduct(), stockQuantity -> {
                    updateQualityCheckLine(qualityCheckLine, () -> loadQualityCheckLine(), stockQuantity);
                });
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Opens a quantity picker for one line, limited to 0..reserved when something is reserved, or
     * 0..99999999 without wrapping otherwise. Float values are truncated by the int casts; for
     * example, reserved 7.5 gives a maximum of 7. OK saves the quantity. Split saves it and then
     * creates a second line from a chosen quant.
     */
    private void numberPickerDialog(QualityCheckLine qualityCheckLine) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.qty_input, null);
        dialogBuilder.setView(dialogView);

        NumberPicker numberPicker = dialogView.findViewById(R.id.numberPicker);
        // The first child of the NumberPicker is its text field; it is made focusable and numeric
        // so a quantity can be typed instead of scrolled.
        EditText editText = (EditText) numberPicker.getChildAt(0);
        editText.setFocusable(true);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogBuilder.setTitle(qualityCheckLine.getProduct().getValue());
        numberPicker.setMinValue(0);
        if (qualityCheckLine.getReserved() > 0) {
            numberPicker.setMaxValue((int) qualityCheckLine.getReserved());
            numberPicker.setWrapSelectorWheel(true);
        } else {
            // Nothing reserved: allow any quantity
            numberPicker.setMaxValue(99999999);
            numberPicker.setWrapSelectorWheel(false);
        }
        numberPicker.setValue((int) qualityCheckLine.getQty());

        dialogBuilder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            // Clearing focus commits any typed text into the picker value before getValue reads
            // it.
            numberPicker.clearFocus();
            qualityCheckLine.put("qty", numberPicker.getValue());
            // The new quantity is put into the local line and then written to the server; the list
            // is reloaded only after the write succeeds.
            updateQualityCheckLine(qualityCheckLine, () -> loadQualityCheckLine());
        });

        dialogBuilder.setNegativeButton(getString(R.string.split), (dialogInterface, i) -> {
            numberPicker.clearFocus();
            qualityCheckLine.put("qty", numberPicker.getValue());
            // The edited quantity is stored locally first, because generateNewLine later derives
            // the new line's quantity from it.
            searchAvailableFromQuants(R.string.select_lot_for_split, qualityCheckLine.getProduct(), stockQuantity ->
                    splitItem(qualityCheckLine, stockQuantity));
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Writes the edited quantity of the existing line first, and creates the new line only in that
     * write's success callback, so the two quantities are never out of step on the server.
     */
    private void splitItem(QualityCheckLine qualityCheckLine, StockQuantity stockQuantity) {
        updateQualityCheckLine(qualityCheckLine, () -> generateNewLine(qualityCheckLine, stockQuantity));
    }

    /**
     * Builds the values for the extra line: quantity, location and lot from the chosen quant,
     * product from the original line. getLot() on the quant is non-null here, because collectQuant
     * offers only quants that carry a lot with a value.
     */
    private void generateNewLine(QualityCheckLine qualityCheckLine, StockQuantity stockQuantity) {
        // Worked example: reserved 10 and qty 6 leave 4. A quant of 3 gives a new line of 3; a
        // quant of 5 gives 4.
        // Nothing reserved: the new line takes the whole quant.
        float remains = qualityCheckLine.getReserved() > 0
                ? qualityCheckLine.getReserved() - qualityCheckLine.getQty() : stockQuantity.getQuantity();
        float newQty = remains > stockQuantity.getQuantity() ? stockQuantity.getQuantity() : remains;

        ErpRecord fieldValues = new ErpRecord();
        // newQty is the smaller of what is left on the line and what the quant holds.
        fieldValues.put("qty", newQty);
        fieldValues.put("location_id", stockQuantity.getLocation().getKey());
        fieldValues.put("product_id", qualityCheckLine.getProduct().getKey());
        fieldValues.put("lot_id", stockQuantity.getLot().getKey());
        addNewLine(fieldValues);
    }

    /**
     * Adds the line through a create operation inside check_line_ids of the parent quality.check,
     * not by creating the line record directly. On success the whole check is reloaded and
     * re-rendered, which reloads the lines for the "lot" type. The progress dialog is hidden in
     * onFinish whatever the outcome.
     */
    private void addNewLine(ErpRecord newLineOne) {
        ErpRecord fieldValues = new ErpRecord();
        OE2ManyCreateOperation createLineOperation = new OE2ManyCreateOperation(newLineOne);
        fieldValues.put("check_line_ids", new Object[] {createLineOperation});

        final ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_creating_line, getActivity());
        ErpService.getInstance().getDataService().updateModel(fieldValues,
                qualityCheck.getId(), "quality.check", new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        loadQulityChecks(qualityCheck.getId());
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(progressDialog);
                    }
                });
    }

    /**
     * Variant used when the lot is changed: it writes the chosen quant's lot together with the
     * line's current quantity.
     */
    private void updateQualityCheckLine(QualityCheckLine qualityCheckLine, @NonNull Runnable postUpdate, StockQuantity stockQuantity) {
        ErpRecord fieldValues = new ErpRecord();
        fieldValues.put("lot_id", stockQuantity.getLot().getKey());
        fieldValues.put("qty", qualityCheckLine.getQty());

        updateQualityCheckLine(qualityCheckLine, postUpdate, fieldValues);
    }

    /**
     * Writes the quantity of a quality check line
     *
     * @param qualityCheckLine line to update
     * @param postUpdate action to call after update is finished
     */
    private void updateQualityCheckLine(QualityCheckLine qualityCheckLine, @NonNull final Runnable postUpdate) {
        // Only qty is sent, so the line's lot and other fields stay as they are.
        ErpRecord fieldValues = new ErpRecord();
        fieldValues.put("qty", qualityCheckLine.getQty());
        updateQualityCheckLine(qualityCheckLine, postUpdate, fieldValues);
    }

    /**
     * Shared write of a quality.check.line record. postUpdate runs only when the write succeeds.
     * The progress dialog is hidden in onFinish, so a failed write leaves the list as it was.
     */
    private void updateQualityCheckLine(QualityCheckLine qualityCheckLine, @NonNull final Runnable postUpdate, ErpRecord fieldValues) {
        final ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpService.getInstance().getDataService().updateModel(fieldValues,
                qualityCheckLine.getId(), "quality.check.line", new JsonResponseHandler<ErpBooleanResponse>() {

                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        postUpdate.run();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DialogUtil.hideDialog(progressDialog);
                    }
                }, true);
    }

    /**
     * Loads every stock.quant for the product, without paging or sorting, filtered by the domain
     * below. It then lets the user pick one, and action receives the chosen quant.
     */
    private void searchAvailableFromQuants(int labelId, ErpIdPair productField, Consumer<StockQuantity> action) {
        // The domain combines an equality on product_id with the location condition supplied by
        // DefaultWarehouseConfig.
        Object[] condition = new Object[]{OEDomain.eq("product_id", productField.getKey()), DefaultWarehouseConfig.getLocationTypeForSearchQuants()};
        final ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_locations_search);
        ErpService.getInstance().getDataService().loadData("stock.quant", new HashSet<>(Arrays.asList(StockQuantity.getFields())),
                null, condition, ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {

                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<StockQuantity> filteredResult =
                                convertRecords(response.getResult().getRecords(), StockQuantity.converter());

                        // The chooser title comes from labelId, so the same search serves both lot
                        // replacement and line splitting.
                        processQuantsForLocation(labelId, filteredResult, action);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DialogUtil.hideDialog(progressDialog);
                    }
                }, true);
    }

    /**
     * Filters the loaded quants and shows a chooser. With no quants at all, a "no quants" toast
     * appears. If none has both a positive quantity and a lot, an "all reserved" toast appears.
     * For example, a quant of 0 with lot A and a quant of 5 without a lot are both dropped, giving
     * the second toast.
     */
    private void processQuantsForLocation(int labelId, List<StockQuantity> filteredResult, Consumer<StockQuantity> action) {
        if (filteredResult.size() == 0) {
            Toast.makeText(getActivity(), R.string.no_quants_product, Toast.LENGTH_SHORT).show();
            return;
        }

        final List<StockQuantity> locationQuants = new ArrayList<>();
        List<String> locationQuantsLabels = new ArrayList<>();
        for(StockQuantity quant : filteredResult) {
            // Only quants with a positive quantity are offered
            if (quant.getQuantity() > 0) {
                collectQuant(locationQuants, locationQuantsLabels, quant);
            }
        }

        if(locationQuantsLabels.size() == 0) {
            // No quant with a lot and a positive quantity is left
            Toast.makeText(getActivity(), R.string.all_quants_reserved, Toast.LENGTH_SHORT).show();
            return;
        }

        // The chosen index maps straight into locationQuants, because collectQuant appends to both
        // lists together or to neither.
        DialogUtil.showChooseRecordDialog(getActivity(), locationQuantsLabels,
                chosen -> action.accept(locationQuants.get(chosen))).setTitle(labelId).show();
    }

    /**
     * Formats the label from location, quantity and lot name, and keeps the quant only when its
     * lot has a value. This keeps the label list and the quant list the same length and order. It
     * also sets the quant's all-quantity-for-location to its own quantity.
     */
    private void collectQuant(List<StockQuantity> locationQuants, List<String> locationQuantsLabels,
                              StockQuantity quant) {
        quant.setAllQuantForLocation(quant.getQuantity());
        ValueHelper.RecordBuilder labelBuilder = new ValueHelper.RecordBuilder(getActivity())
                .append(getString(R.string.format_location_with_lot, quant.getLocation().getValue(),
                        floatToString(quant.getQuantity())));

        if (quant.getLot() != null && quant.getLot().getValue() != null) {
            labelBuilder.append(quant.getLot().getValue());
            locationQuantsLabels.add(labelBuilder.format());
            locationQuants.add(quant);
        }
    }

    /**
     * Delegates the camera check to the host activity; hosts that are not ErpBaseActivity are
     * skipped.
     */
    private void checkCamera() {
        if (getActivity() instanceof ErpBaseActivity) {
            ((ErpBaseActivity) getActivity()).checkCamera();
        }
    }

    private void getPhoto() {
        // The result comes back to onActivityResult under GALLERY_REQUEST.
        startActivityForResult(getPickImageIntent(), GALLERY_REQUEST);
    }

    /**
     * Chooser with camera and gallery entries. Each entry starts its activity and closes the
     * chooser; the cancel button only closes it. setCancelable(false) means the dialog cannot be
     * dismissed outside these buttons.
     */
    private void initPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialogTheme);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.choose_image_dialog, null);
        TextView CameraButton = dialogView.findViewById(R.id.CameraButton);
        TextView GalleryButton = dialogView.findViewById(R.id.GalleryButton);
        TextView title = dialogView.findViewById(R.id.title);

        title.setText(R.string.image_picker_dialog_title);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        CameraButton.setOnClickListener(view -> {
            dispatchTakePictureIntent();
            dialog.dismiss();
        });

        GalleryButton.setOnClickListener(view -> {
            getPhoto();
            dialog.dismiss();
        });

        DialogUtil.showDialog(dialog);
        dialog.show();
    }

    /**
     * For the pictures type, the photos are uploaded first and the operation is sent only after
     * the upload succeeds; other types send the operation directly.
     */
    private void doPerform(String method) {
        if ("pictures".equals(qualityCheck.getTestTypeValue())) {
            uploadPhotos(method);
        } else {
            doChecks(method);
        }
    }

    /**
     * Deletes only the temporary camera files listed in photoPaths; gallery images are Uris that
     * were never added there, so their sources are untouched. Paths that no longer exist are
     * skipped.
     */
    private void deleteImage() {
        if (!ValueHelper.isEmpty(photoPaths)) {
            for (String path : photoPaths) {
                File file = new File(path);
                if (file.exists()) {
                    if (file.delete()) {
                        System.out.println("file Deleted :" + path);
                    } else {
                        System.out.println("file not Deleted :" + path);
                    }
                }
            }
        }
    }

    /**
     * Sends all collected photos in one write of check_image_ids on the current quality.check.
     * With no photos, a toast is shown and nothing is sent. Decoding and PNG encoding run on a new
     * thread, away from the UI thread.
     */
    private void uploadPhotos(String method) {
        if (ValueHelper.isEmpty(mPhotos)) {
            Toast.makeText(getActivity(), R.string.message_empty_author, Toast.LENGTH_SHORT).show();
            return;
        }

        loadingView.startLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Object> photos = new ArrayList<>();
                for (Object photo : mPhotos) {
                    // Photos that cannot be decoded yield null and are left out of the write.
                    if (!ValueHelper.isEmpty(bitmapToString(photo))) {
                        ErpRecord fieldValues = new ErpRecord();
                        fieldValues.put("image", bitmapToString(photo));

                        OE2ManyCreateOperation createOperation = new OE2ManyCreateOperation(fieldValues);
                        photos.add(createOperation);
                    }
                }

                ErpRecord updateRecord = new ErpRecord();
                updateRecord.put("check_image_ids", photos);

                // The FailHandler runnable stops the loading view on the UI thread when the upload
                // fails; the photos stay in the list so the user can try again.
                mDataService.updateModel(updateRecord, qualityCheck.getId(), "quality.check",
                        new FailHandler<ErpBooleanResponse>(() -> getActivity().runOnUiThread(() -> loadingView.stopLoading())) {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        // Temp files are deleted and the check operation is sent only after the
                        // upload succeeded.
                        getActivity().runOnUiThread(() -> finishUploadImage(method));
                    }
                }, false);
            }
        }).start();
    }

    /**
     * Runs on the UI thread after a successful upload. It deletes the temporary files, empties
     * both lists, refreshes the grid, and only then sends the check operation, so a failing
     * operation does not re-upload the same photos.
     */
    private void finishUploadImage(String method) {
        deleteImage();
        mPhotos.clear();
        if (photoPaths != null) {
            photoPaths.clear();
        }
        if (photoGridRecyclerAdapter != null) {
            photoGridRecyclerAdapter.notifyDataSetChanged();
        }
        loadingView.stopLoading();
        doChecks(method);
    }

    /**
     * Turns a gallery Uri into a downscaled bitmap via getThumbnail, or takes a Bitmap as it is,
     * and returns it as Base64 of a PNG. It returns null for other objects, on an IOException, or
     * when the image cannot be decoded.
     */
    private String bitmapToString(Object obj) {
        Bitmap bitmap = null;

        if (obj instanceof Uri && getActivity() != null) {
            try {
                bitmap = getThumbnail((Uri) obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (obj instanceof Bitmap) {
            bitmap = (Bitmap) obj;
        }

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        } else {
            return null;
        }
    }

    /**
     * A measure of 0 leaves the input empty; any other stored value is prefilled as text.
     */
    private void setMeasureTypeData(){

        if (qualityCheck == null){
            return;
        }
        if (qualityCheck.getMeasure() !=0) {
            measureEditText.setText(String.valueOf(qualityCheck.getMeasure()));
        }
        normUnitText.setText(qualityCheck.getNormUnit());
    }

    /**
     * Asks the server for the next check of the picking by calling check_quality with the picking
     * id as the only argument. The reply decides the route: isV15AndHigher keeps the returned
     * context and reads the check through the wizard onchange, while other versions load the
     * quality.check with the returned res id. A null result just stops the loading view.
     */
    private void actionCheckQuality() {
        loadingView.startLoading();

        JsonResponseHandler<ErpGenericResponse<BaseAction>> baseHandler = new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
            @Override
            public void onSuccess(@NonNull ErpGenericResponse<BaseAction> response) {
                if(response.result != null) {
                    // The cast relies on parseResponse below, which always deserializes the result
                    // as a WindowAction.
                    WindowAction result = (WindowAction) response.result;
                    if (ErpService.getInstance().isV15AndHigher()){
                        // v15+: the check is read through the wizard onchange, which needs the returned context
                      context = (LinkedTreeMap<String, Object>)result.getContext();
                      onchangeWizard();
                    } else {
                        ErpId qualityCheckErpId = result.getResId();
                        loadQulityChecks(qualityCheckErpId);
                    }
                } else {
                    loadingView.stopLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Every failure path stops with the true flag, unlike the plain stop on success;
                // the reload click set in onCreateView restarts this call.
                loadingView.stopLoading(true);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                loadingView.stopLoading(true);
            }

            @Override
            public void onFail(ErpBaseResponse errorResponse) {
                super.onFail(errorResponse);
                loadingView.stopLoading(true);
            }
        };

        List<Object> args = new ArrayList<>();
        args.add(pickingErpId);
        HashMap<String, Object> kwargs = new HashMap<>();
        // The response is parsed as a window action

        mDataService.callKW(model, "check_quality", args, kwargs,
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(baseHandler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(JsonReader reader) {
                        Type baseActionResponseType = new TypeToken<ErpGenericResponse<WindowAction>>() {}.getType();
                        return GsonHelper.getGson().fromJson(reader, baseActionResponseType);
                    }
                }, true);
    }

    /**
     * Runs an onchange on quality.check.wizard with empty values and no ids, using the context
     * from check_quality. The server fills in the current check, which is wrapped in a
     * QualityCheckWizard and rendered. The spec names the fields to return.
     */
    private void onchangeWizard(){
        HashMap<String, Object> spec = new HashMap<>();
        spec.put("current_check_id", "1");
        spec.put("product_id", "");
        spec.put("test_type", "");
        spec.put("title", "");
        spec.put("name", "");
        spec.put("norm_unit", "");
        spec.put("note", "");
        spec.put("measure", "");
        spec.put("lot_name", "");
        spec.put("qty_line", "");
        spec.put("lot_line_id", "");

        // failure_message is requested only when isV13AndHigher is true.
        if (ErpService.getInstance().isV13AndHigher()){
            spec.put("failure_message", "");
        }
        ErpRecord fieldValues = new ErpRecord();

        ((ErpV8DataService) mDataService).callOnChangeFunction("quality.check.wizard", fieldValues, new Object[]{}, spec, context, new JsonResponseHandler<ErpGenericResponse<ErpOnChangeResult>>() {
            @Override
            public void onSuccess(@NonNull ErpGenericResponse<ErpOnChangeResult> response) {
                qualityCheck = new QualityCheckWizard(response.result.getValue());
                setDataInView(qualityCheck);
            }

            @Override
            public void onFinish() {
                loadingView.stopLoading();
            }
        });
    }

    /**
     * Pass path for isV15AndHigher. It creates a quality.check.wizard record pointing at the
     * current check and presses the method button on it with a copy of the context. A WindowAction
     * reply means another check is pending, so the flow restarts from check_quality; any other
     * reply notifies onUpdatePicking(false) and closes the dialog. If creation returns no id,
     * nothing more happens.
     */
    private void createQualityCheckWizard(String method){
        ErpRecord fieldValues = new ErpRecord();
        fieldValues.put("current_check_id", qualityCheck.getId());

        loadingView.startLoading();
        mDataService.createModel(fieldValues, "quality.check.wizard", context, new JsonResponseHandler<ErpNewRecordResponse>() {
            @Override
            public void onSuccess(@NonNull ErpNewRecordResponse response) {
                if (response.getResult() != null){
                    mDataService.callButton("quality.check.wizard", Collections.singleton(response.getResult()), method, new HashMap<String, Object>(context), new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
                        @Override
                        public void onSuccess(@NonNull ErpGenericResponse<BaseAction> response) {
                            if(response.result instanceof WindowAction) {
                                actionCheckQuality();
                            } else {
                                listener.onUpdatePicking(false);
                                dismiss();
                            }
                        }
                    },true);
                }
            }
            @Override
            public void onFinish() {
                loadingView.stopLoading();
            }
        });
    }

    /**
     * Loads a check and renders it.
     */
    private void loadQulityChecks(@NonNull ErpId qualityCheckErpId){
        loadQulityChecks(qualityCheckErpId, false, "");
    }

    /**
     * Reads one quality.check record. In render mode it replaces qualityCheck and redraws the
     * dialog. In measure-fail mode it also replaces qualityCheck but only opens the failure
     * dialog, titled dialogName, when measure_success is "fail". An empty result leaves the view
     * as it was.
     */
    private void loadQulityChecks(@NonNull ErpId qualityCheckErpId, boolean isMeasureFail, String dialogName){
        loadingView.startLoading();
        mDataService.loadModelData("quality.check",
                Collections.singleton(qualityCheckErpId),
                QualityCheck.fields(QualityCheck.getFields()),
                new JsonResponseHandler<FormDataResponse>() {

                    @Override
                    public void onSuccess(@NonNull FormDataResponse response) {
                        if (!response.getResult().isEmpty()) {
                            qualityCheck = new QualityCheck(response.getResult().get(0));

                            if (isMeasureFail){
                                if (qualityCheck.getMeasureSuccess().equals("fail")){
                                    buildDialogFailMeasure(dialogName, qualityCheck.getWarningMessage());
                                }
                            } else {
                                setDataInView(qualityCheck);
                            }
                        }
                        loadingView.stopLoading();
                    }

                    @Override
                    public void onFinish() {
                        loadingView.stopLoading();
                    }
                });
    }

    /**
     * Saves the typed measure on the current check, and runs do_measure only after the write
     * succeeds, so the server evaluates the new value.
     */
    private void writeMeasure(float value){
        ErpRecord fieldValues = new ErpRecord();
        fieldValues.put("measure", value);

        ErpId qualityCheckId = new ErpId();
        qualityCheckId.setData(qualityCheck.getId());

        mDataService.updateModel(fieldValues, qualityCheckId, "quality.check", new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(@NonNull ErpBooleanResponse response) {
                doChecks("do_measure");
            }
        }, true);
    }

    /**
     * Confirmation for a measure outside the norm; confirming sends do_fail for the current check.
     */
    public void buildDialogFailMeasure(String titleName, String warningMessage){
        DialogUtil.confirmDialog(getActivity())
                .setTitle(titleName)
                .setMessage(warningMessage)
                .setOkAction(R.string.confirm_measure, ()-> doChecks("do_fail"))
                .show();
    }

    /**
     * Sends a check operation and acts on the reply. For isV13Only or isV14Only, do_fail always
     * goes to the completion branch whatever the reply. Otherwise, an act_window reply loads the
     * next check, or, without a res id, re-reads the current one for a failed measure. A
     * CloseWindowAction closes the dialog. A null result also goes to the completion branch.
     */
    private void doChecks(String operation) {
        /** Run the operation, refresh results */
        loadingView.startLoading();

        JsonResponseHandler<ErpGenericResponse<BaseAction>> handlerResponse =
                new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
            @Override
            public void onSuccess(@NonNull ErpGenericResponse<BaseAction> response) {
                if(response.result != null
                        && (!(ErpService.getInstance().isV13Only() || ErpService.getInstance().isV14Only()) || !operation.equals("do_fail"))) {
                    if(response.result instanceof WindowAction) {
                        //открываемое окно либо ir.actions.act_window_close либо ir.actions.act_window
                        if (((WindowAction) response.result).getType().equals("ir.actions.act_window")){
                            String nameDialog = ((WindowAction) response.result).getName();
                            // With a res id, the server points at the next check, which is
                            // rendered. Without one, the current check is re-read to see whether
                            // the measure failed, and the window name becomes the dialog title.
                            if (((WindowAction) response.result).getResId() != null){
                                ErpId qualityCheckErpId = ((WindowAction) response.result).getResId();
                                loadQulityChecks(qualityCheckErpId,false, nameDialog);
                            } else {
                                loadQulityChecks(qualityCheck.getId(),true, nameDialog);
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_error, Toast.LENGTH_SHORT).show();
                        }
                    } else if(response.result instanceof CloseWindowAction) {
                        // The dialog is dismissed before the listener is notified.
                        dismiss();
                        //update QC picking
                        listener.onUpdatePicking(!ErpService.getInstance().isV14Only() || !validateTransferAfterQC ? false : true);
                    }
                } else {
                    // For do_fail on isV13Only or isV14Only, the dialog closes and onFail is
                    // called. In the other cases it closes only when isV15AndHigher is true,
                    // calling onFail for do_fail and onUpdatePicking(false) otherwise; on older
                    // versions the dialog stays open.
                    Runnable onComplete = () -> {
                        if(!(ErpService.getInstance().isV13Only() || ErpService.getInstance().isV14Only())
                                || !operation.equals("do_fail")){
                            if (ErpService.getInstance().isV15AndHigher()) {
                                dismiss();
                                if (operation.equals("do_fail")) {
                                    listener.onFail();
                                } else {
                                    listener.onUpdatePicking(false);
                                }
                            }
                        } else {
                            dismiss();
                            listener.onFail();
                        }
                    };
                    // For do_fail with isV13AndHigher and a non-empty failure message on the
                    // current check, the message is shown as plain text first. Its negative button
                    // is hidden, so OK, which runs onComplete, is the only way forward.
                    if ("do_fail".equals(operation) && ErpService.getInstance().isV13AndHigher()
                            && !isEmpty(qualityCheck.getFailureMessage())) {
                        DialogUtil.confirmDialog(requireContext()).setTitle(R.string.quality_check_failed)
                                .setMessage(Html.fromHtml(qualityCheck.getFailureMessage()).toString())
                                .setOkAction(R.string.ok, onComplete)
                                .hideNegativeBtn()
                                .show();
                    } else {
                        onComplete.run();
                    }
                }
                loadingView.stopLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                loadingView.stopLoading(true);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                loadingView.stopLoading(true);
            }

            @Override
            public void onFail(ErpBaseResponse errorResponse) {
                super.onFail(errorResponse);
                loadingView.stopLoading(true);
            }
        };

        List<Object> args = new ArrayList<>();
        args.add(qualityCheck.getId());
        Map<String, Object> kw = new HashMap<>();
        // When validating after QC, the picking id is passed in the call context under both keys,
        // so the server can link the check to the picking validation.
        if (validateTransferAfterQC) {
            Map<String, List<ErpId>> kwargs = new HashMap<>();
            kwargs.put("button_validate_picking_ids", Collections.singletonList(pickingErpId));
            kwargs.put("pickings_to_check_quality", Collections.singletonList(pickingErpId));
            kw.put("context", kwargs);
        }

        // The reply is deserialized as ErpGenericResponse<BaseAction> through the shared Gson; the
        // instanceof checks above depend on it producing WindowAction or CloseWindowAction
        // instances.
        mDataService.callKW("quality.check", operation, args, kw,
                new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(handlerResponse) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(JsonReader reader) {
                        Type baseActionResponseType = new TypeToken<ErpGenericResponse<BaseAction>>() {}.getType();
                        return GsonHelper.getGson().fromJson(reader, baseActionResponseType);
                    }
                }, true);
    }

    @Override
    public void onClick(View v) {
        // Cancel notifies the listener before dismissing. Fail goes through doPerform. Pass uses
        // the wizard when isV15AndHigher is true, and doPerform otherwise. Validate parses the
        // input with dataToFloat and writes it as the measure.
        switch (v.getId()) {
            case R.id.btn_cancel:
                listener.onCancelAction();
                this.dismiss();
                break;
            case R.id.btn_fail:
                doPerform("do_fail");
                break;
            case R.id.btn_pass:
                if (ErpService.getInstance().isV15AndHigher()){
                    createQualityCheckWizard("do_pass");
                } else {
                    doPerform("do_pass");
                }
                break;
            case R.id.btn_validate:
                float value = dataToFloat(measureEditText.getText().toString());
                writeMeasure(value);
                break;
            default:
                break;
        }
    }

    /**
     * Picture types
     */
    private File createImageFile() throws IOException {
        // The prefix includes the current photo count, and createTempFile adds a unique part, so
        // repeated shots never overwrite each other. The file is created in the app-specific
        // external pictures directory. Its path is recorded both for decoding the result and for
        // later deletion.
        int pos = isEmpty(mPhotos) ? 0 : mPhotos.size();
        String imageFileName = "qc_photo_" + pos;
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* префикс */
                ".jpg",         /* суффикс */
                storageDir      /* директория */
        );

        if (photoPaths == null) {
            photoPaths = new ArrayList<>();
        }

        currentPhotoPath = image.getAbsolutePath();
        photoPaths.add(currentPhotoPath);
        return image;
    }

    /**
     * Starts the camera only when some activity can handle the capture intent. The photo goes into
     * a new temporary file, shared through a FileProvider whose authority is the package name plus
     * ".provider". If the file cannot be created, the IOException is swallowed and no camera is
     * started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);
                // With EXTRA_OUTPUT, the camera writes the full image to the file instead of
                // returning it, which is why the REQUEST_TAKE_PHOTO result decodes
                // currentPhotoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private Intent getPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Multiple selection is allowed, so the result may arrive as ClipData instead of a single
        // data Uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return intent;
    }

    /**
     * Delegates the storage check to the host activity when it is an ErpBaseActivity.
     */
    private void checkStorage() {
        if (getActivity() instanceof ErpBaseActivity) {
            ((ErpBaseActivity) getActivity()).checkStorage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled or failed pickers add nothing.
        if (resultCode != -1) {
            return;
        }

        switch (requestCode) {
            // Gallery results are read in order of preference: every Uri in the ClipData for
            // multiple picks, then the single data Uri, then a Bitmap under the "data" extra.
            // Anything else is only logged. Exceptions here are logged and never reach the caller.
            case GALLERY_REQUEST:
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();

                try {
                    if (mPhotos == null) {
                        mPhotos = new ArrayList<>();
                    }

                    if (data.getClipData() != null && getActivity() != null) {
                        ClipData clipData = data.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri selectedImageUriData = item.getUri();
                            if (null != selectedImageUriData) {
                                mPhotos.add(selectedImageUriData);
                            }
                        }
                    } else if (getActivity() != null && getActivity().getContentResolver() != null && uri != null) {
                        mPhotos.add(uri);
                    } else {
                        if (data.getExtras() != null && data.getExtras().containsKey("data")) {
                            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                            mPhotos.add(bitmap);
                        } else {
                            Log.i("TAG", "Some exception when loading photo ");
                        }
                    }

                    // Assumes initListForPictures has created the adapter, which holds because the
                    // picker is reached only from the photo grid.
                    photoGridRecyclerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.i("TAG", "Some exception " + e);
                }

                break;
            case REQUEST_TAKE_PHOTO:
                if (mPhotos == null) {
                    mPhotos = new ArrayList<>();
                }

                // Adds a downscaled bitmap decoded from the file the camera just wrote.
                mPhotos.add(setPic(currentPhotoPath));
                photoGridRecyclerAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Decodes the camera file in two passes: the first reads only the dimensions, the second
     * decodes with a sample size chosen from the shorter ratio to 800. For example, 4000x3000
     * gives min(5, 3) = 3, and 600x400 gives 0, raised to 1, which means full size.
     */
    private Bitmap setPic(String currentPhotoPath) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        int width = bmOptions.outWidth;
        int height = bmOptions.outHeight;
        int scaleFactSize = 800;
        int scaleFactor = Math.max(1, Math.min(width / scaleFactSize, height / scaleFactSize));
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        return BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
    }

    /**
     * Decodes a content Uri with its longer side reduced to about 1000 pixels. The stream is
     * opened twice because the bounds pass consumes it. Bounds of -1 mean the data could not be
     * decoded, and null is returned. For example, 3000x2000 gives a ratio of 3.0, a sample size of
     * 2 and roughly 1500x1000.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        InputStream input = getActivity().getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;


        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }


        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;


        double THUMBNAIL_SIZE = 1000;
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE)
                : 1.0;


        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * Rounds the ratio down to an integer and then down to a power of two. For example, 5.7
     * becomes 5 and then 4, and 1.0 gives 1. A ratio below 1 floors to 0, which is mapped to 1 so
     * the image is not scaled.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    /**
     * Outcome of the dialog for the host. onCancelAction is called from the cancel button,
     * onUpdatePicking after a check is passed or the server closes the window, with true only when
     * the picking should be validated, and onFail after a failed check that ends the dialog.
     */
    public interface CalbackListener {
        void onCancelAction();
        void onUpdatePicking(boolean validate);
        void onFail();
    }

    /**
     * Common view of a check, implemented by QualityCheck from the record and by
     * QualityCheckWizard from the onchange result, so rendering and the operations work with
     * either source.
     */
    public interface QualityCheckData {
        ErpId getId();
        ErpIdPair getProduct();
        String getTitle();
        String getNote();
        String getTestTypeValue();
        float getMeasure();
        List<ErpId> getLinesIds();
        String getNormUnit();
        String getWarningMessage();
        String getMeasureSuccess();
        String getFailureMessage();
    }
}
