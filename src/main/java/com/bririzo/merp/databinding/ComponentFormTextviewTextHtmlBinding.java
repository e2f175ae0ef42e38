/*
 * Gives typed, non-null access to the ViewTextField root of the component_form_textview_text_html
 * layout and to six of its child views, including a WebView. The inflate overloads build the tree
 * and pass it to bind. bind checks each child in turn and throws on the first missing one, so
 * every field of a returned binding is set.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.text.view.ViewTextField;

public final class ComponentFormTextviewTextHtmlBinding implements ViewBinding {
  @NonNull
  private final ViewTextField rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final RelativeLayout progressLayout;

  @NonNull
  public final TextView value;

  @NonNull
  public final TextView valueProgress;

  @NonNull
  public final ProgressBar valueProgressBar;

  @NonNull
  public final WebView webView;

  private ComponentFormTextviewTextHtmlBinding(@NonNull ViewTextField rootView,
      @NonNull TextView label, @NonNull RelativeLayout progressLayout, @NonNull TextView value,
      @NonNull TextView valueProgress, @NonNull ProgressBar valueProgressBar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.label = label;
    this.progressLayout = progressLayout;
    this.value = value;
    this.valueProgress = valueProgress;
    this.valueProgressBar = valueProgressBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ViewTextField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormTextviewTextHtmlBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the layout_ attributes on the layout's root are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormTextviewTextHtmlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while the inflater itself never attaches. The addView
    // below attaches only on request, and it needs a non-null parent in that case.
    View root = inflater.inflate(R.layout.component_form_textview_text_html, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormTextviewTextHtmlBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      RelativeLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      id = R.id.value_progress;
      TextView valueProgress = ViewBindings.findChildViewById(rootView, id);
      if (valueProgress == null) {
        break missingId;
      }

      id = R.id.value_progress_bar;
      ProgressBar valueProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (valueProgressBar == null) {
        break missingId;
      }

      // web_view is checked last. A tree that lacks only the WebView still gets through the five
      // earlier checks, and the error names web_view.
      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a ViewTextField.
      return new ComponentFormTextviewTextHtmlBinding((ViewTextField) rootView, label,
          progressLayout, value, valueProgress, valueProgressBar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
