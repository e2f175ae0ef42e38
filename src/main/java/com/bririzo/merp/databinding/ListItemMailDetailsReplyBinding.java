/*
 * Holds typed references to the views of the list_item_mail_details_reply layout, whose root is a
 * MailMessageView. Both inflate overloads create the layout and hand its root to bind. bind looks
 * up the attachments include, body, date, reply link, sender, subject and profile logo by id, and
 * fails on the first one that is absent. The returned object keeps those references in final
 * fields, so callers reach the views without repeating id lookups, and getRoot returns the
 * MailMessageView to add to a list or container.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.home.RoundedImageView;
import com.bririzo.merp.ui.mail.views.MailMessageView;
import com.bririzo.merp.ui.util.components.HtmlTextView;

public final class ListItemMailDetailsReplyBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the view it receives to MailMessageView, so a root of
   * any other type fails there with ClassCastException.
   */
  @NonNull
  private final MailMessageView rootView;

  /**
   * Binding that wraps the included attachments view. It is built by passing that view to
   * ComponentMailAttachmentsBinding.bind, rather than by storing the raw view.
   */
  @NonNull
  public final ComponentMailAttachmentsBinding idAttachments;

  @NonNull
  public final HtmlTextView messageBody;

  /**
   * Email date
   */
  @NonNull
  public final TextView messageDate;

  /**
   * Reply link
   */
  @NonNull
  public final TextView messageReply;

  /**
   * Sender name
   */
  @NonNull
  public final TextView messageSender;

  /**
   * Email subject
   */
  @NonNull
  public final TextView messageSubject;

  /**
   * Round profile logo view
   */
  @NonNull
  public final RoundedImageView profileLogo;

  private ListItemMailDetailsReplyBinding(@NonNull MailMessageView rootView,
      @NonNull ComponentMailAttachmentsBinding idAttachments,
      @NonNull HtmlTextView messageBody, @NonNull TextView messageDate,
      @NonNull TextView messageReply, @NonNull TextView messageSender,
      @NonNull TextView messageSubject, @NonNull RoundedImageView profileLogo) {
    this.rootView = rootView;
    this.idAttachments = idAttachments;
    this.messageBody = messageBody;
    this.messageDate = messageDate;
    this.messageReply = messageReply;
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
  public static ListItemMailDetailsReplyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMailDetailsReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here, so the parent only supplies layout parameters.
    // Attaching happens separately below, and a true flag with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.list_item_mail_details_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMailDetailsReplyBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    // Every failed lookup breaks out of this block with id still set to that view's id, so only a
    // complete set of views reaches the return inside it. For example, with no message_body view
    // the code stops right after binding the attachments and throws naming message_body.
    missingId: {
      View id_attachments;
      id = R.id.id_attachments;
      id_attachments = ViewBindings.findChildViewById(rootView, id);
      if (id_attachments == null) {
        break missingId;
      }
      ComponentMailAttachmentsBinding binding_idAttachments = ComponentMailAttachmentsBinding.bind(id_attachments);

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

      id = R.id.message_reply;
      TextView messageReply = ViewBindings.findChildViewById(rootView, id);
      if (messageReply == null) {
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

      return new ListItemMailDetailsReplyBinding((MailMessageView) rootView, binding_idAttachments,
          messageBody, messageDate, messageReply, messageSender, messageSubject, profileLogo);
    }
    // getResourceName turns the numeric id saved in id into a name of the form package:id/entry
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
