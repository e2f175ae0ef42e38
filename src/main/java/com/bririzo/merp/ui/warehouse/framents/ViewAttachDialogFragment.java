/*
 * Dialog listing the images attached to a stock picking, with a preview and deletion. newInstance
 * stores the picking id in the arguments and onCreate reads it back; onCreateView turns the
 * attach_photo_dialog's upload button into an OK button that dismisses, hides the cancel and
 * gallery buttons, builds a three-column grid and starts the fetch. loadAttach asks the server for
 * ir.attachment records linked to the picking, keeps those whose file type contains "image" and
 * refreshes the grid. Deleting, from the grid or the preview, asks for confirmation and unlinks
 * the record on the server before removing it locally. ImageToSend separately turns a Uri or
 * Bitmap into an upright Bitmap.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.model.odoo.Attachment;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.ImageGridRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.util.ImageUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.util.VolleyHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViewAttachDialogFragment extends DialogFragment {
    /**
     * Argument key under which the picking id travels from newInstance to onCreate.
     */
    private static final String PICKING_ID = "picking_id";
    private ImageGridRecyclerAdapter imageGridRecyclerAdapter;
    /**
     * The grid adapter reads this same list, so every change to it is followed by a notify call on
     * the adapter.
     */
    private List<Attachment> mPhotos;
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private ErpId pickingErpId;

    /**
     * The id is put in the argument bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static ViewAttachDialogFragment newInstance(ErpId pickingErpId) {
        ViewAttachDialogFragment fragment = new ViewAttachDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(PICKING_ID, pickingErpId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attach_photo_dialog, container, false);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.title_view_attachments);
        Button buttonUpload = view.findViewById(R.id.btn_upload);
        buttonUpload.setVisibility(View.VISIBLE);
        buttonUpload.setText(R.string.ok);
        buttonUpload.setOnClickListener((v) -> dismiss());
        recyclerView = view.findViewById(R.id.recycler_view);
        loadingView = view.findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);
        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setVisibility(View.GONE);
        View galleryButton = view.findViewById(R.id.btn_gallery);
        galleryButton.setVisibility(View.GONE);
        setCancelable(true);
        // The list and adapter must exist before loading starts, because the success handler adds
        // to mPhotos and notifies the adapter.
        initListForPictures();
        loadAttach();
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pickingErpId stays null and that null is used in the query's res_id
        // condition.
        if(getArguments() != null)
            pickingErpId = (ErpId) getArguments().getSerializable(PICKING_ID);
    }

    private void loadAttach() {
        ErpDataService dataService = ErpService.getInstance().getDataService();
        // The progress dialog is hidden again from the handler's onFinish.
        final ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_fetch_attachments, getContext());

        JsonResponseHandler attachHandler = new JsonResponseHandler<ErpDataResponse>() {
            @Override
            public void onSuccess(ErpDataResponse response) {
                List<Attachment> returnedAttachments = ValueHelper.convertRecords(response.getResult().getRecords(), Attachment.converter());
                // Only records with a file type containing "image" are kept, so "image/png" passes
                // while "application/pdf" and a null type are dropped.
                for(Attachment it: returnedAttachments)
                    if(it.getFileType() != null && it.getFileType().contains("image"))
                        mPhotos.add(it);
                // With no images the user gets a toast and the grid is left untouched.
                if(mPhotos.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_attached_images_found, Toast.LENGTH_LONG).show();
                    return;
                }
                imageGridRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                DialogUtil.hideDialog(progressDialog);
            }
        };

        // Requests the Attachment fields for records whose res_model is stock.picking, whose
        // res_id is the picking id and whose type is binary or url.
        dataService.loadSearchData("ir.attachment", Attachment.fields(Attachment.FIELDS), null,
                new Object[] {
                        OEDomain.eq("res_model", "stock.picking"),
                        OEDomain.eq("res_id", pickingErpId),
                        OEDomain.in("type", new String[]{Attachment.AttachmentType.BINARY.getValue(), Attachment.AttachmentType.URL.getValue()})
                },
                attachHandler, true);

    }

    private void initListForPictures() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // The list is created only once per fragment instance, so a recreated view gets a new
        // adapter over the same list.
        if (mPhotos == null) mPhotos = new ArrayList<>();
        imageGridRecyclerAdapter = new ImageGridRecyclerAdapter(getActivity(), mPhotos, new ImageGridRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick() {
            }

            @Override
            public void onItemRemove(final Attachment attachment, int position) {
                deleteImageDialog(attachment, position);
            }

            @Override
            public void onShowImage(Attachment attachment, int position) {
                openImage(attachment, position);
            }
        });

        recyclerView.setAdapter(imageGridRecyclerAdapter);
    }

    private void deleteImageDialog(final Attachment attachment, final int position) {
        // Only the OK action deletes; the negative action just lets the dialog close.
        DialogUtil.confirmDialog(getActivity())
                .setTitle(R.string.warning)
                .setMessage(getString(R.string.want_to_delete, attachment.getName()))
                .setOkAction(R.string.ok, () -> deleteImage(attachment, position))
                .setNegativeAction(R.string.toggle_no, () -> { })
                .show();
    }

    private void deleteImage(final Attachment attachment, final int position) {
        ErpService.getInstance().getDataService().unlinkModel(attachment.getId(), "ir.attachment", new JsonResponseHandler<ErpBooleanResponse>() {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                // Removes by the attachment's current index, since the list may have shifted
                // since the delete was offered. On a failed unlink nothing changes locally.
                int index = mPhotos.indexOf(attachment);
                if (index < 0) return;
                mPhotos.remove(index);
                imageGridRecyclerAdapter.notifyItemRemoved(index);
            }
        });
    }

    private void openImage(Attachment attachment, final int position) {
        // Returns when the fragment is detached, because both the builder and the inflater need a
        // context.
        if (getContext() == null) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.alertDialogTheme);
        dialogBuilder.setCancelable(true);
        // Delete from the preview goes through the same confirmation dialog as delete from the
        // grid.
        dialogBuilder.setNegativeButton(R.string.delete, (dialogInterface, i) ->
                deleteImageDialog(attachment, position));
        dialogBuilder.setPositiveButton(R.string.close, null);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.image_dialog, null);
        ImageView photoImageView = dialogView.findViewById(R.id.product_image);

        // For attachment id 42 the path /web/image/42/800x800 is appended to the stored server
        // URL.
        final String imageUrl = ErpPreference.getServerUrl(getContext()) + "/web/image/" + attachment.getId().longValue() + "/" + "800x800";
        Log.d("Tag", "url = " + imageUrl);
        // The two zeros mean no placeholder or error drawable, and Volley decodes the image to at
        // most 800 wide and 1000 high.
        VolleyHelper.getImageLoader().get(imageUrl, ImageLoader.getImageListener(photoImageView, 0, 0), 800, 1000);
        dialogBuilder.setView(dialogView);
        dialogBuilder.show();
    }

    /**
     * Holds an image as either a Uri or a Bitmap together with a path, which getBitmap uses to
     * read the rotation when the image is a Bitmap.
     */
    public static class ImageToSend {
        private Object image;
        private String path;

        public ImageToSend(Object image, String path) {
            this.image = image;
            this.path = path;
        }

        public Object getImage() {
            return image;
        }

        public void setImage(Object image) {
            this.image = image;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Returns null when image is neither a Uri nor a Bitmap, or when the Uri cannot be read.
         * A zero angle returns the bitmap
         * as read, without rotating.
         */
        public Bitmap getBitmap(Context c) {
            Bitmap b = null;
            int mRotate = 0;
            if (image instanceof Uri) {
                try {
                    // For a Uri, the rotation angle is read from the Uri before the bitmap is
                    // decoded from the content resolver.
                    mRotate = ImageUtil.getRotateBitmapAngle((Uri) image);
                    b = MediaStore.Images.Media.getBitmap(c.getContentResolver(), (Uri) image);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (image instanceof Bitmap){
                b = (Bitmap) image;
                // For a Bitmap, the rotation is read from path, so path must be set for this case.
                mRotate = ImageUtil.getRotateBitmapAngle(Uri.parse(path));
            }
            if (mRotate == 0)
                return b;

            return ImageUtil.rotateBitmap(b, mRotate);
        }
    }
}
