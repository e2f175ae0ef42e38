/*
 * Wraps the widget_m2m_mail_thread layout, rooted at an M2MMailThreadWidget. It exposes the
 * collapse toggle and its label, the thread menu button, the messages container, the loading
 * indicator and the content container as final fields. Callers either inflate a new tree or bind
 * an existing one. Both routes end in bind, which resolves all six children in a fixed order and
 * fails at once when any is absent.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.mail.views.M2MMailThreadWidget;
import com.bririzo.merp.ui.util.components.LoadingView;

public final class WidgetM2mMailThreadBinding implements ViewBinding {
  @NonNull
  private final M2MMailThreadWidget rootView;

  @NonNull
  public final CheckedTextView btnCollapse;

  @NonNull
  public final ImageButton btnMailThreadMenu;

  @NonNull
  public final LinearLayout llMessages;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final LinearLayout toManyContent;

  @NonNull
  public final TextView tvCollapse;

  private WidgetM2mMailThreadBinding(@NonNull M2MMailThreadWidget rootView,
      @NonNull CheckedTextView btnCollapse, @NonNull ImageButton btnMailThreadMenu,
      @NonNull LinearLayout llMessages, @NonNull LoadingView loadingView,
      @NonNull LinearLayout toManyContent, @NonNull TextView tvCollapse) {
    this.rootView = rootView;
    this.btnCollapse = btnCollapse;
    this.btnMailThreadMenu = btnMailThreadMenu;
    this.llMessages = llMessages;
    this.loadingView = loadingView;
    this.toManyContent = toManyContent;
    this.tvCollapse = tvCollapse;
  }

  @Override
  @NonNull
  public M2MMailThreadWidget getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetM2mMailThreadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root has no layout parameters from a
    // container until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetM2mMailThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching and then calling addView keeps the root returned here equal to
    // the layout's own root rather than the parent. bind relies on that for its cast. parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_m2m_mail_thread, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetM2mMailThreadBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order btn_collapse, btn_mail_thread_menu, ll_messages, loading_view,
    // to_many_content, tv_collapse. The first one that returns null breaks out with id still
    // holding its ID.
    missingId: {
      id = R.id.btn_collapse;
      CheckedTextView btnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapse == null) {
        break missingId;
      }

      id = R.id.btn_mail_thread_menu;
      ImageButton btnMailThreadMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMailThreadMenu == null) {
        break missingId;
      }

      id = R.id.ll_messages;
      LinearLayout llMessages = ViewBindings.findChildViewById(rootView, id);
      if (llMessages == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.to_many_content;
      LinearLayout toManyContent = ViewBindings.findChildViewById(rootView, id);
      if (toManyContent == null) {
        break missingId;
      }

      id = R.id.tv_collapse;
      TextView tvCollapse = ViewBindings.findChildViewById(rootView, id);
      if (tvCollapse == null) {
        break missingId;
      }

      return new WidgetM2mMailThreadBinding((M2MMailThreadWidget) rootView, btnCollapse,
          btnMailThreadMenu, llMessages, loadingView, toManyContent, tvCollapse);
    }
    // getResourceName turns the numeric ID into its qualified resource name, such as one ending in
    // id/ll_messages. The exception therefore says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
