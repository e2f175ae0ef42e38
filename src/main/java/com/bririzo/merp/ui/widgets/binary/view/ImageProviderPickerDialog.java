/*
 * Shows a dialog holding camera, gallery and cancel buttons from the capture_image_dialog_fragment
 * layout. The dialog itself is the click listener for all three buttons, and it wires them up in
 * onCreate once its layout is set.
 */
package com.bririzo.merp.ui.widgets.binary.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.bririzo.merp.R;

public class ImageProviderPickerDialog extends AppCompatDialog implements View.OnClickListener {

    public ImageProviderPickerDialog(Context context) {
        super(context);
    }

    public ImageProviderPickerDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ImageProviderPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the findViewById lookups below return null and
        // setOnClickListener throws.
        setContentView(R.layout.capture_image_dialog_fragment);

        // All three buttons share this dialog as their one listener, so every click reaches
        // onClick.
        findViewById(R.id.imagePickerCameraButton).setOnClickListener(this);
        findViewById(R.id.imagePickerGalleryButton).setOnClickListener(this);
        findViewById(R.id.imagePickerCancelButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Button clicks are currently ignored.
    }
}
