/*
 * Wraps the component_form_edit_text layout, rooted at an EditTextField, and exposes an
 * ImageButton, a label TextView, an EditText, an underline View and a WebView. inflate builds the
 * tree detached, attaches it if asked, then delegates to bind. bind resolves the five ids in order
 * before casting the root, and any gap in the layout ends in a NullPointerException naming the
 * first missing id.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.text.view.EditTextField;

public final class ComponentFormEditTextBinding implements ViewBinding {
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

  /**
   * The WebView is looked up like every other child, so this layout must declare one even if the
   * screen hides it.
   */
  @NonNull
  public final WebView webView;

  private ComponentFormEditTextBinding(@NonNull EditTextField rootView,
      @NonNull ImageButton btnScanBarcode, @NonNull TextView editLabel, @NonNull EditText editText,
      @NonNull View underline, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnScanBarcode = btnScanBarcode;
    this.editLabel = editLabel;
    this.editText = editText;
    this.underline = underline;
    this.webView = webView;
  }

  @Override
  @NonNull
  public EditTextField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is handled separately because inflate with attachment would return parent, and
    // bind would then look for these ids under parent and cast it.
    View root = inflater.inflate(R.layout.component_form_edit_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditTextBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Each null lookup breaks out of this labeled block with id set to that lookup's id. For
    // example, if edit_text is missing, btn_scan_barcode and edit_label were found, and the error
    // names edit_text.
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
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all five lookups returned views. The cast to EditTextField throws
      // ClassCastException if the root is another class.
      return new ComponentFormEditTextBinding((EditTextField) rootView, btnScanBarcode, editLabel,
          editText, underline, webView);
    }
    // The resource name turns the numeric id into readable text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
