/*
 * Binds the form dataset layout to typed fields for nine child views under a LinearLayout root:
 * four LinearLayouts, three TextViews, a FrameLayout and a SwipeRefreshLayout. inflate builds the
 * tree from R.layout.fragment_form_dataset_view and calls bind. bind finds each child by id in a
 * fixed order, and the first id not found ends binding with a NullPointerException.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentFormDatasetViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, not Button, so only LinearLayout members are available through this
   * field; btnPrevItem is the same.
   */
  @NonNull
  public final LinearLayout btnNextItem;

  @NonNull
  public final LinearLayout btnPrevItem;

  @NonNull
  public final TextView helpLabel;

  @NonNull
  public final FrameLayout idFormContent;

  @NonNull
  public final LinearLayout idHelpLayout;

  @NonNull
  public final TextView labelRecordsCount;

  @NonNull
  public final LinearLayout navigationItem;

  @NonNull
  public final TextView noItemsLabel;

  /**
   * Held as SwipeRefreshLayout so its refresh members are reachable without a cast.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Private, so bind is the only caller, and it passes the nine children in the same order it
   * looked them up.
   */
  private FragmentFormDatasetViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnNextItem, @NonNull LinearLayout btnPrevItem,
      @NonNull TextView helpLabel, @NonNull FrameLayout idFormContent,
      @NonNull LinearLayout idHelpLayout, @NonNull TextView labelRecordsCount,
      @NonNull LinearLayout navigationItem, @NonNull TextView noItemsLabel,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.btnNextItem = btnNextItem;
    this.btnPrevItem = btnPrevItem;
    this.helpLabel = helpLabel;
    this.idFormContent = idFormContent;
    this.idHelpLayout = idHelpLayout;
    this.labelRecordsCount = labelRecordsCount;
    this.navigationItem = navigationItem;
    this.noItemsLabel = noItemsLabel;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormDatasetViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormDatasetViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. When attachToParent is true, parent must be
    // non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_form_dataset_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormDatasetViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each id is stored before its search, so the break carries the id of the first view that came
    // back null. A layout missing both btn_prev_item and swipe_refresh reports btn_prev_item.
    missingId: {
      id = R.id.btn_next_item;
      LinearLayout btnNextItem = ViewBindings.findChildViewById(rootView, id);
      if (btnNextItem == null) {
        break missingId;
      }

      id = R.id.btn_prev_item;
      LinearLayout btnPrevItem = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevItem == null) {
        break missingId;
      }

      id = R.id.help_label;
      TextView helpLabel = ViewBindings.findChildViewById(rootView, id);
      if (helpLabel == null) {
        break missingId;
      }

      id = R.id.id_form_content;
      FrameLayout idFormContent = ViewBindings.findChildViewById(rootView, id);
      if (idFormContent == null) {
        break missingId;
      }

      id = R.id.id_help_layout;
      LinearLayout idHelpLayout = ViewBindings.findChildViewById(rootView, id);
      if (idHelpLayout == null) {
        break missingId;
      }

      id = R.id.label_records_count;
      TextView labelRecordsCount = ViewBindings.findChildViewById(rootView, id);
      if (labelRecordsCount == null) {
        break missingId;
      }

      id = R.id.navigation_item;
      LinearLayout navigationItem = ViewBindings.findChildViewById(rootView, id);
      if (navigationItem == null) {
        break missingId;
      }

      id = R.id.no_items_label;
      TextView noItemsLabel = ViewBindings.findChildViewById(rootView, id);
      if (noItemsLabel == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout or this cast throws ClassCastException, even after
      // all nine lookups succeed.
      return new FragmentFormDatasetViewBinding((LinearLayout) rootView, btnNextItem, btnPrevItem,
          helpLabel, idFormContent, idHelpLayout, labelRecordsCount, navigationItem, noItemsLabel,
          swipeRefresh);
    }
    // The resource name has the package:type/entry form, so a missing no_items_label gives a
    // message ending in id/no_items_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
