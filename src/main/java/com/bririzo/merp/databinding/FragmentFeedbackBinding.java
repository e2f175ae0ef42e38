/*
 * Binds the feedback form layout to typed fields: two Buttons, two EditText fields and a Spinner
 * under a LinearLayout root. inflate builds the tree from R.layout.fragment_feedback and hands it
 * to bind. bind finds the five children by id in a fixed order and builds the instance through the
 * private constructor. The first id not found is named in a NullPointerException.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSendFeedback;

  /**
   * Both etLogNoteMessage and feedbackSubject are EditText, so their declared types do not tell
   * them apart; only the ids they were found by do.
   */
  @NonNull
  public final EditText etLogNoteMessage;

  @NonNull
  public final Spinner feedbackSpinner;

  @NonNull
  public final EditText feedbackSubject;

  private FragmentFeedbackBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnSendFeedback, @NonNull EditText etLogNoteMessage,
      @NonNull Spinner feedbackSpinner, @NonNull EditText feedbackSubject) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSendFeedback = btnSendFeedback;
    this.etLogNoteMessage = etLogNoteMessage;
    this.feedbackSpinner = feedbackSpinner;
    this.feedbackSubject = feedbackSubject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedbackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is updated before each search, so the break leaves the id of the missing view for the
    // message built after the block.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_send_feedback;
      Button btnSendFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnSendFeedback == null) {
        break missingId;
      }

      id = R.id.et_log_note_message;
      EditText etLogNoteMessage = ViewBindings.findChildViewById(rootView, id);
      if (etLogNoteMessage == null) {
        break missingId;
      }

      id = R.id.feedback_spinner;
      Spinner feedbackSpinner = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSpinner == null) {
        break missingId;
      }

      id = R.id.feedback_subject;
      EditText feedbackSubject = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSubject == null) {
        break missingId;
      }

      // Reached only when all five lookups found views. The root must itself be a LinearLayout or
      // the cast throws ClassCastException.
      return new FragmentFeedbackBinding((LinearLayout) rootView, btnCancel, btnSendFeedback,
          etLogNoteMessage, feedbackSpinner, feedbackSubject);
    }
    // For a missing feedback_spinner, the message ends in id/feedback_spinner, the entry part of
    // the resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
