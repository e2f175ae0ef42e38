/*
 * Wraps the component_form_relation_2_many layout, whose root is a RelationFieldToMany, with no
 * child views exposed. inflate builds the tree and hands the root to bind, which checks for null
 * and casts.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.m2m.RelationFieldToMany;

public final class ComponentFormRelation2ManyBinding implements ViewBinding {
  @NonNull
  private final RelationFieldToMany rootView;

  private ComponentFormRelation2ManyBinding(@NonNull RelationFieldToMany rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelationFieldToMany getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormRelation2ManyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormRelation2ManyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the view passed to bind is the layout root, not parent. A true
    // attachToParent requires a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.component_form_relation_2_many, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormRelation2ManyBinding bind(@NonNull View rootView) {
    // The only validation bind performs, since there are no child ids to look up; a null root
    // fails with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class throws ClassCastException here.
    return new ComponentFormRelation2ManyBinding((RelationFieldToMany) rootView);
  }
}
