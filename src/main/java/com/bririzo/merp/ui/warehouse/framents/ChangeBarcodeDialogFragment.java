/*
 * Shows a dialog where the user types or scans a new barcode for one product template and saves it
 * on the ERP server. newInstance puts the product id in the fragment arguments, and onCreate reads
 * it back. onCreateView wires both buttons to onClick. Scans from the host reach onScan, which
 * fills the text field. Pressing update sends a one-field record through the data service with a
 * progress dialog shown. A successful response notifies the callback the host set with
 * setCallback, and onFinish closes both dialogs.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.ValueHelper;

public class ChangeBarcodeDialogFragment extends DialogFragment implements View.OnClickListener {

    private Button cancelButton, updateButton;
    private EditText editTextBarcode;
    private static final String PRODUCT_TMP_ID = "product_id";
    private ErpId productTmpId;
    private CalbackListener listener;


    /**
     * Passes the id through the argument bundle rather than a field, so it is still there when the
     * system re-creates the fragment; onCreate reads it under the same key.
     */
    public static ChangeBarcodeDialogFragment newInstance(ErpId productId) {
        ChangeBarcodeDialogFragment fragment = new ChangeBarcodeDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_TMP_ID, productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature is requested before the layout is inflated and returned, because
        // Android accepts feature requests only before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_change_barcode, container, false);
        editTextBarcode = (EditText) view.findViewById(R.id.editTextBarcode);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        updateButton = (Button) view.findViewById(R.id.updateButton);
        cancelButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, productTmpId stays null.
        if (getArguments() != null)
            productTmpId = (ErpId) getArguments().getSerializable(PRODUCT_TMP_ID);
    }

    public void setCallback(CalbackListener listener) {
        this.listener = listener;
    }

    public void onScan(String barcode) {
        // Skips the scan when the fragment is detached or its view has not been created yet, since
        // editTextBarcode is assigned only in onCreateView.
        if (getActivity() != null && editTextBarcode != null) {
            editTextBarcode.setText("");
            editTextBarcode.setText(barcode);
        }
    }

    private void updateBarcode() {
        // Empty input shows a short message and returns before any request or progress dialog is
        // created.
        if (ValueHelper.isEmpty(editTextBarcode.getText())) {
            Toast.makeText(getActivity(), getString(R.string.correct_data), Toast.LENGTH_SHORT).show();
            return;
        }
        String barcode = editTextBarcode.getText().toString();
        ErpRecord productTemlate = new ErpRecord();
        // Only the barcode key is put into the record, so the update sends that single field for
        // the product.template model.
        productTemlate.put("barcode", barcode);
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.label_update_item, getActivity());
        ErpService.getInstance().getDataService().updateModel(productTemlate, productTmpId, "product.template",
                new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        listener.onUpdateProduct();
                    }

                    @Override
                    public void onFinish() {
                        // Hides the progress dialog and then dismisses this fragment once the
                        // handler finishes.
                        DialogUtil.hideDialog(dialog);
                        dismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. Cancel closes the dialog without saving, and update runs the
        // validation and request in updateBarcode.
        switch (v.getId()) {
            case R.id.cancelButton:
                dismiss();
                break;
            case R.id.updateButton:
                updateBarcode();
                break;
        }
    }

    public interface CalbackListener {
        void onUpdateProduct();
    }


}
