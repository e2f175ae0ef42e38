/*
 * Turns the calendar model setup layout into one object with typed fields for its six child views
 * and its RelativeLayout root. Either inflate builds the tree from
 * R.layout.fragment_calendar_model_setup and passes the root to bind. bind looks each child up by
 * id and calls the private constructor, so a returned instance never holds a null view.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentCalendarModelSetupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnFCmsSetupFields;

  @NonNull
  public final CheckBox cbAutoSync;

  @NonNull
  public final CheckBox checkedFCmsIncludeOnlyMyEvents;

  @NonNull
  public final TextView labelFCmsHint;

  @NonNull
  public final TextView labelFCmsModelName;

  @NonNull
  public final ListView listFCmsIncludeFields;

  /**
   * Private, so bind is the only caller and each argument is a view it has already checked for
   * null.
   */
  private FragmentCalendarModelSetupBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnFCmsSetupFields, @NonNull CheckBox cbAutoSync,
      @NonNull CheckBox checkedFCmsIncludeOnlyMyEvents, @NonNull TextView labelFCmsHint,
      @NonNull TextView labelFCmsModelName, @NonNull ListView listFCmsIncludeFields) {
    this.rootView = rootView;
    this.btnFCmsSetupFields = btnFCmsSetupFields;
    this.cbAutoSync = cbAutoSync;
    this.checkedFCmsIncludeOnlyMyEvents = checkedFCmsIncludeOnlyMyEvents;
    this.labelFCmsHint = labelFCmsHint;
    this.labelFCmsModelName = labelFCmsModelName;
    this.listFCmsIncludeFields = listFCmsIncludeFields;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCalendarModelSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCalendarModelSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent without
    // adding the view, and the add happens only below. With attachToParent true, parent must be
    // non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_calendar_model_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCalendarModelSetupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup stores its id before searching, so a break carries the id of the view that came
    // back null to the throw after the block. Lookups run top to bottom and only the first missing
    // id is reported.
    missingId: {
      id = R.id.btn_f_cms_setup_fields;
      Button btnFCmsSetupFields = ViewBindings.findChildViewById(rootView, id);
      if (btnFCmsSetupFields == null) {
        break missingId;
      }

      id = R.id.cb_auto_sync;
      CheckBox cbAutoSync = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoSync == null) {
        break missingId;
      }

      id = R.id.checked_f_cms_include_only_my_events;
      CheckBox checkedFCmsIncludeOnlyMyEvents = ViewBindings.findChildViewById(rootView, id);
      if (checkedFCmsIncludeOnlyMyEvents == null) {
        break missingId;
      }

      id = R.id.label_f_cms_hint;
      TextView labelFCmsHint = ViewBindings.findChildViewById(rootView, id);
      if (labelFCmsHint == null) {
        break missingId;
      }

      id = R.id.label_f_cms_model_name;
      TextView labelFCmsModelName = ViewBindings.findChildViewById(rootView, id);
      if (labelFCmsModelName == null) {
        break missingId;
      }

      id = R.id.list_f_cms_include_fields;
      ListView listFCmsIncludeFields = ViewBindings.findChildViewById(rootView, id);
      if (listFCmsIncludeFields == null) {
        break missingId;
      }

      // The cast needs the root itself to be a RelativeLayout; any other type throws
      // ClassCastException here, after all six children were found.
      return new FragmentCalendarModelSetupBinding((RelativeLayout) rootView, btnFCmsSetupFields,
          cbAutoSync, checkedFCmsIncludeOnlyMyEvents, labelFCmsHint, labelFCmsModelName,
          listFCmsIncludeFields);
    }
    // getResourceName returns the package:type/entry form, so if cb_auto_sync is missing the
    // message ends in id/cb_auto_sync.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
