/*
 * Binds the editable text-field layout, rooted in an EditTextField, and gives typed access to its
 * barcode-scan ImageButton, label TextView, EditText and underline View. inflate creates the view
 * tree and delegates to bind, which fetches each child by id and throws on the first one missing,
 * so all four fields of a returned binding are non-null.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.text.view.EditTextField;

public final class ComponentFormEditCharBinding implements ViewBinding {
  @NonNull
  private final EditTextField rootView;

  @NonNull
  public final ImageButton btnScanBarcode;

  @NonNull
  public final TextView editLabel;

  @NonNull
  public final EditText editText;

  @NonNull
  public final View underline;

  private ComponentFormEditCharBinding(@NonNull EditTextField rootView,
      @NonNull ImageButton btnScanBarcode, @NonNull TextView editLabel, @NonNull EditText editText,
      @NonNull View underline) {
    this.rootView = rootView;
    this.btnScanBarcode = btnScanBarcode;
    this.editLabel = editLabel;
    this.editText = editText;
    this.underline = underline;
  }

  @Override
  @NonNull
  public EditTextField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditCharBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditCharBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only layout parameters come from the parent at this step. Attaching is the explicit addView
    // below, which throws NullPointerException if parent is null and attachToParent is true.
    View root = inflater.inflate(R.layout.component_form_edit_char, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditCharBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before searching, so leaving the block on a break keeps the failing id
    // for the message. The lookup order is btn_scan_barcode, edit_label, edit_text, then
    // underline.
    missingId: {
      id = R.id.btn_scan_barcode;
      ImageButton btnScanBarcode = ViewBindings.findChildViewById(rootView, id);
      if (btnScanBarcode == null) {
        break missingId;
      }

      id = R.id.edit_label;
      TextView editLabel = ViewBindings.findChildViewById(rootView, id);
      if (editLabel == null) {
        break missingId;
      }

      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.underline;
      // underline is found as a plain View, so any view type carrying that id satisfies this
      // lookup.
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      return new ComponentFormEditCharBinding((EditTextField) rootView, btnScanBarcode, editLabel,
          editText, underline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
