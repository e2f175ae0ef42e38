/*
 * Binds the component_form_relation_2_one layout, rooted at a RelationFieldToOne, to six child
 * views: a RelativeLayout, label and value TextViews, a ProgressBar, a TagLayout and a RadioGroup.
 * Inflation passes through bind, which also accepts an existing root. It requires every one of the
 * six ids below the root, checking them in a fixed order and reporting only the first one absent.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.RelationFieldToOne;
import com.bririzo.merp.ui.util.components.TagLayout;

public final class ComponentFormRelation2OneBinding implements ViewBinding {
  @NonNull
  private final RelationFieldToOne rootView;

  @NonNull
  public final RelativeLayout idDefaultWidget;

  @NonNull
  public final TextView label;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * A TagLayout, so the view found under status_bar_content must be that class for the field to
   * hold it.
   */
  @NonNull
  public final TagLayout statusBarContent;

  /**
   * Looked up with the status_bar_widget id; the found view is held as a RadioGroup.
   */
  @NonNull
  public final RadioGroup statusBarWidget;

  @NonNull
  public final TextView value;

  private ComponentFormRelation2OneBinding(@NonNull RelationFieldToOne rootView,
      @NonNull RelativeLayout idDefaultWidget, @NonNull TextView label,
      @NonNull ProgressBar progressBar, @NonNull TagLayout statusBarContent,
      @NonNull RadioGroup statusBarWidget, @NonNull TextView value) {
    this.rootView = rootView;
    this.idDefaultWidget = idDefaultWidget;
    this.label = label;
    this.progressBar = progressBar;
    this.statusBarContent = statusBarContent;
    this.statusBarWidget = statusBarWidget;
    this.value = value;
  }

  @Override
  @NonNull
  public RelationFieldToOne getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormRelation2OneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormRelation2OneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next step, because attaching during inflate would return parent and
    // bind would then run on it.
    View root = inflater.inflate(R.layout.component_form_relation_2_one, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormRelation2OneBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Checks run id_default_widget, label, progress_bar, status_bar_content, status_bar_widget,
    // value. If progress_bar and value are both missing, the first two are found, the break
    // happens at progress_bar, and value is never looked up.
    missingId: {
      id = R.id.id_default_widget;
      RelativeLayout idDefaultWidget = ViewBindings.findChildViewById(rootView, id);
      if (idDefaultWidget == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.status_bar_content;
      TagLayout statusBarContent = ViewBindings.findChildViewById(rootView, id);
      if (statusBarContent == null) {
        break missingId;
      }

      id = R.id.status_bar_widget;
      RadioGroup statusBarWidget = ViewBindings.findChildViewById(rootView, id);
      if (statusBarWidget == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // The six non-null children and the cast root go to the private constructor; the cast throws
      // ClassCastException for a root of another class.
      return new ComponentFormRelation2OneBinding((RelationFieldToOne) rootView, idDefaultWidget,
          label, progressBar, statusBarContent, statusBarWidget, value);
    }
    // The missing id is resolved to its resource name so the exception message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
