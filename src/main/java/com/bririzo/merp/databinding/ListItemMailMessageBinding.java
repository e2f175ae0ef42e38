/*
 * Holds typed references to the views of the list_item_mail_message layout, whose root is a
 * MailMessageView. Both inflate overloads create the layout and pass its root to bind. bind looks
 * up the attachments include, header, body, date, favorite, reply count, sender, subject and
 * profile logo in that order, and throws on the first one that is absent. The fields are final and
 * set once, so a binding always points at the views of the single layout it was built from.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.home.RoundedImageView;
import com.bririzo.merp.ui.mail.views.MailMessageView;
import com.bririzo.merp.ui.util.components.HtmlTextView;

/**
 * Mail message item view
 */
public final class ListItemMailMessageBinding implements ViewBinding {
  /**
   * bind casts the root it receives to MailMessageView, so a layout with a different root type
   * fails there with ClassCastException.
   */
  @NonNull
  private final MailMessageView rootView;

  /**
   * Binding built from the included attachments view by ComponentMailAttachmentsBinding.bind, not
   * the raw view itself.
   */
  @NonNull
  public final ComponentMailAttachmentsBinding idAttachments;

  @NonNull
  public final LinearLayout idMessageHeader;

  @NonNull
  public final HtmlTextView messageBody;

  @NonNull
  public final TextView messageDate;

  @NonNull
  public final TextView messageFavorite;

  @NonNull
  public final TextView messageReplyCount;

  @NonNull
  public final TextView messageSender;

  @NonNull
  public final TextView messageSubject;

  /**
   * Round profile logo view
   */
  @NonNull
  public final RoundedImageView profileLogo;

  private ListItemMailMessageBinding(@NonNull MailMessageView rootView,
      @NonNull ComponentMailAttachmentsBinding idAttachments,
      @NonNull LinearLayout idMessageHeader, @NonNull HtmlTextView messageBody,
      @NonNull TextView messageDate, @NonNull TextView messageFavorite,
      @NonNull TextView messageReplyCount, @NonNull TextView messageSender,
      @NonNull TextView messageSubject, @NonNull RoundedImageView profileLogo) {
    this.rootView = rootView;
    this.idAttachments = idAttachments;
    this.idMessageHeader = idMessageHeader;
    this.messageBody = messageBody;
    this.messageDate = messageDate;
    this.messageFavorite = messageFavorite;
    this.messageReplyCount = messageReplyCount;
    this.messageSender = messageSender;
    this.messageSubject = messageSubject;
    this.profileLogo = profileLogo;
  }

  @Override
  @NonNull
  public MailMessageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMailMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMailMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends only its layout parameters, because attach is passed as false. The addView
    // call below does the attaching, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_mail_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMailMessageBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    // If message_favorite is absent, the attachments, header, body and date lookups have already
    // succeeded. id equals R.id.message_favorite after the break, the exception names that view,
    // and the remaining lookups never run.
    missingId: {
      View id_attachments;
      id = R.id.id_attachments;
      id_attachments = ViewBindings.findChildViewById(rootView, id);
      if (id_attachments == null) {
        break missingId;
      }
      ComponentMailAttachmentsBinding binding_idAttachments = ComponentMailAttachmentsBinding.bind(id_attachments);

      id = R.id.id_message_header;
      LinearLayout idMessageHeader = ViewBindings.findChildViewById(rootView, id);
      if (idMessageHeader == null) {
        break missingId;
      }

      id = R.id.message_body;
      HtmlTextView messageBody = ViewBindings.findChildViewById(rootView, id);
      if (messageBody == null) {
        break missingId;
      }

      id = R.id.message_date;
      TextView messageDate = ViewBindings.findChildViewById(rootView, id);
      if (messageDate == null) {
        break missingId;
      }

      id = R.id.message_favorite;
      TextView messageFavorite = ViewBindings.findChildViewById(rootView, id);
      if (messageFavorite == null) {
        break missingId;
      }

      id = R.id.message_reply_count;
      TextView messageReplyCount = ViewBindings.findChildViewById(rootView, id);
      if (messageReplyCount == null) {
        break missingId;
      }

      id = R.id.message_sender;
      TextView messageSender = ViewBindings.findChildViewById(rootView, id);
      if (messageSender == null) {
        break missingId;
      }

      id = R.id.message_subject;
      TextView messageSubject = ViewBindings.findChildViewById(rootView, id);
      if (messageSubject == null) {
        break missingId;
      }

      id = R.id.profile_logo;
      RoundedImageView profileLogo = ViewBindings.findChildViewById(rootView, id);
      if (profileLogo == null) {
        break missingId;
      }

      // Argument order must match the constructor: attachments, header, body, date, favorite,
      // reply count, sender, subject, logo. Swapping two of the TextViews would still compile but
      // would bind the wrong views.
      return new ListItemMailMessageBinding((MailMessageView) rootView, binding_idAttachments,
          idMessageHeader, messageBody, messageDate, messageFavorite, messageReplyCount,
          messageSender, messageSubject, profileLogo);
    }
    // Converts the saved id back into its resource name, so the exception says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
