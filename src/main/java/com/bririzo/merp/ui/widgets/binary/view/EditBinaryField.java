/*
 * Editable variant of the binary field that lets the user replace the value by camera photo,
 * gallery pick or on-screen drawing. Each of these starts an activity for result through the
 * activity given in setActivity, so that must be set before any click. Results come back to that
 * host activity. setPic, for a file path, and updateData, for any value, bring them back into the
 * view, and both clear the edit-mode flag that each picker launch sets. getData then returns a new
 * image as base64 JPEG, or otherwise the raw value.
 */
package com.bririzo.merp.ui.widgets.binary.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.widgets.binary.ScreenDrawActivity;
import com.bririzo.merp.util.BinaryFieldLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditBinaryField extends BinaryFieldView {
    /**
     * Request code sent with the camera intent; gallery and drawing use the codes from
     * EditModelActivity.
     */
    private static final int REQUEST_TAKE_OF_PHOTO = 103;

    /**
     * Used for the package manager, the FileProvider URI and every startActivityForResult call, so
     * every picker path needs it set.
     */
    private AppCompatActivity activity;

    private String mCurrentPhotoPath;
    /**
     * Photo decoded by setPic; while set, getData returns it in preference to mData.
     */
    private Bitmap mCurrentPhoto;

    private Button btnChange;

    /**
     * True from the moment a picker is launched until setPic or updateData runs; exposed through
     * isFieldInEditMode.
     */
    private boolean isInEditMode;

    private BinaryChangedListener mListener;

    public EditBinaryField(Context context) {
        super(context);
    }

    public EditBinaryField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditBinaryField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        btnChange = (Button) findViewById(R.id.btn_change_picture);
        btnChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePictureClicked();
            }
        });
    }

    public boolean isFieldInEditMode() {
        return isInEditMode;
    }

    private void onChangePictureClicked() {
        // Signature fields go straight to drawing; all other widgets get the camera or gallery
        // choice.
        if (mWidget == FormWidget.BIN_SCREEN_DRAW) {
            screenDrawPick();
        } else {
            initPicker();
        }
    }

    private void initPicker() {
        // Gallery and camera start their intent before the dialog is dismissed; Cancel only
        // dismisses.
        new ImageProviderPickerDialog(getContext()) {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.imagePickerCancelButton:
                        dismiss();
                        break;
                    case R.id.imagePickerGalleryButton:
                        defaultPick();
                        dismiss();
                        break;
                    case R.id.imagePickerCameraButton:
                        dispatchTakePictureIntent();
                        dismiss();
                        break;
                }
            }
        }.show();
    }

    private void dispatchTakePictureIntent() {
        // Set before the checks below, so it stays true even when no camera app is
        // available.
        isInEditMode = true;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                isInEditMode = false;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider", and the camera writes the
                // full image to that file. setPic later decodes it from mCurrentPhotoPath, which
                // createImageFile has just set.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoFile));
                activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_OF_PHOTO);
            }
        }
    }

    /**
     * Creates an empty file in the public Pictures directory named JPEG_yyyyMMdd_HHmmss_ plus
     * random digits and .jpg, and records its path as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Replaces any camera path with the given path before decoding.
     */
    public void setPic(String fileUri) {
        mCurrentPhotoPath = fileUri;
        setPic();
    }

    /**
     * The flag is cleared at once, before decoding ends. The decoded bitmap is stored, shown and
     * reported to the listener in onPostExecute.
     */
    public void setPic() {
        isInEditMode = false;
        new BinaryFieldLDecoder(mCurrentPhotoPath) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                mCurrentPhoto = bitmap;
                mImageView.setImageBitmap(mCurrentPhoto);
                if (mListener != null) {
                    mListener.valueChanged(EditBinaryField.this);
                }
            }
        }.execute();
    }

    private void screenDrawPick() {
        isInEditMode = true;
        // No target size is passed, so the drawing comes back fitted into a 260 by 260 box.
        activity.startActivityForResult(ScreenDrawActivity.newInstance(activity), EditModelActivity.REQUEST_CODE_PICK_SIGNATURE);
    }

    private void defaultPick() {
        isInEditMode = true;
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(i, EditModelActivity.REQUEST_CODE_PICK_FROM_GALLERY);
    }

    /**
     * Does the same as the parent: the definition is only stored.
     */
    @Override
    public void setDefinition(ErpField definition) {
        mDefinition = definition;
    }

    /**
     * Refreshes the display the same way setData does but keeps the model and record id, then
     * notifies the listener.
     */
    public void updateData(Object data) {
        isInEditMode = false;

        mData = data;

        switch (mWidget) {
            case BIN_IMAGE:
            case BIN_SCREEN_DRAW:
                displayImageData();
                break;
            default:
                displayBinaryData();
                break;
        }
        if (mListener != null) {
            mListener.valueChanged(this);
        }
    }

    /**
     * Order of preference: decoded photo, then Bitmap data, both as base64 JPEG; any other value,
     * including a String, a Boolean or null, is returned unchanged.
     */
    public Object getData() {
        if (mCurrentPhoto != null) {
            return bitmapToBase64(mCurrentPhoto);
        } else if (mData instanceof Bitmap) {
            return bitmapToBase64((Bitmap)mData);
        }
        return mData;
    }

    public void setListener(BinaryChangedListener listener) {
        mListener = listener;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Re-encodes as JPEG at quality 100, even for drawings that arrived as PNG. Base64.DEFAULT
     * wraps the output into lines of 76 characters.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream .toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Also labels the change button, which exists only after inflation, so this must be called
     * after onFinishInflate.
     */
    @Override
    public void setCaption(String caption) {
        mCaption = caption;
        btnChange.setText(caption);
    }
}
