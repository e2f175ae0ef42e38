/*
 * Maps the component_form_edit_relation_2_many layout onto typed fields: two buttons, a
 * LoadingView, a title and the LinearLayout that holds the to-many entries. Both inflate overloads
 * build the tree and pass its root to bind. bind is also the entry point when the tree already
 * exists. It checks each child id in a fixed order and only then casts the root to
 * EditRelationFieldToMany, so the layout's root element must be that class.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.m2m.EditRelationFieldToMany;

public final class ComponentFormEditRelation2ManyBinding implements ViewBinding {
  @NonNull
  private final EditRelationFieldToMany rootView;

  @NonNull
  public final Button editCreateModel;

  @NonNull
  public final Button editPickModel;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout toManyContent;

  private ComponentFormEditRelation2ManyBinding(@NonNull EditRelationFieldToMany rootView,
      @NonNull Button editCreateModel, @NonNull Button editPickModel,
      @NonNull LoadingView loadingView, @NonNull TextView title,
      @NonNull LinearLayout toManyContent) {
    this.rootView = rootView;
    this.editCreateModel = editCreateModel;
    this.editPickModel = editPickModel;
    this.loadingView = loadingView;
    this.title = title;
    this.toManyContent = toManyContent;
  }

  @Override
  @NonNull
  public EditRelationFieldToMany getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditRelation2ManyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditRelation2ManyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach because, with attachment, it returns the parent instead
    // of the layout root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.component_form_edit_relation_2_many, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditRelation2ManyBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with id still
    // holding the id that failed. Reaching the return means all five children were found.
    missingId: {
      id = R.id.edit_create_model;
      Button editCreateModel = ViewBindings.findChildViewById(rootView, id);
      if (editCreateModel == null) {
        break missingId;
      }

      id = R.id.edit_pick_model;
      Button editPickModel = ViewBindings.findChildViewById(rootView, id);
      if (editPickModel == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.to_many_content;
      LinearLayout toManyContent = ViewBindings.findChildViewById(rootView, id);
      if (toManyContent == null) {
        break missingId;
      }

      return new ComponentFormEditRelation2ManyBinding((EditRelationFieldToMany) rootView,
          editCreateModel, editPickModel, loadingView, title, toManyContent);
    }
    // getResourceName turns the int id into its package:type/entry name so the message shows which
    // view is absent. For example, a layout lacking edit_pick_model reports that name even if
    // title and to_many_content are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
