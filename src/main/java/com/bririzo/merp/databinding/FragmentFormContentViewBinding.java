/*
 * Binds the form content layout to typed fields: a RelativeLayout root holding a LoadingView, a
 * ViewPager and a PagerTabStrip. inflate builds the tree from R.layout.fragment_form_content_view
 * and passes it to bind. bind finds the three children by id and throws a NullPointerException
 * naming the first one absent.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.LoadingView;

public final class FragmentFormContentViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final PagerTabStrip titleIndicator;

  @NonNull
  public final ViewPager viewPager;

  private FragmentFormContentViewBinding(@NonNull RelativeLayout rootView,
      @NonNull LoadingView loadingView, @NonNull PagerTabStrip titleIndicator,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.titleIndicator = titleIndicator;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormContentViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormContentViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with false so layout params come from it while the add waits for the check
    // below. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_form_content_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormContentViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run loading_view, titleIndicator, viewPager. If the tab strip and the pager are both
    // missing, the error names titleIndicator.
    missingId: {
      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.titleIndicator;
      PagerTabStrip titleIndicator = ViewBindings.findChildViewById(rootView, id);
      if (titleIndicator == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout, or the cast throws ClassCastException after all
      // three lookups succeed.
      return new FragmentFormContentViewBinding((RelativeLayout) rootView, loadingView,
          titleIndicator, viewPager);
    }
    // getResourceName gives package:type/entry, so a missing viewPager reports a name ending in
    // id/viewPager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
