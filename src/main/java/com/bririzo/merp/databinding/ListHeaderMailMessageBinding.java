/*
 * Binds the list_header_mail_message layout, whose root is a MailMessageView, to typed fields for
 * its sender, subject, date, body, reply, reply count, favorite and profile image views, plus a
 * nested binding for the attachments block. inflate builds the tree and defers to bind. bind looks
 * up each child in a fixed order, and the first one it cannot find stops the lookup and becomes
 * the id named in the thrown exception. A caller that holds the binding can then fill the header
 * from the fields without any further lookups.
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

public final class ListHeaderMailMessageBinding implements ViewBinding {
  @NonNull
  private final MailMessageView rootView;

  /**
   * The attachments block is held as a whole sub-binding rather than a single view, so its own
   * children are reached through this field's members.
   */
  @NonNull
  public final ComponentMailAttachmentsBinding idAttachments;

  /**
   * The body is an HtmlTextView, not a plain TextView, so layout edits must keep that type under
   * message_body or the lookup in bind fails its typed assignment.
   */
  @NonNull
  public final HtmlTextView messageBody;

  @NonNull
  public final TextView messageDate;

  @NonNull
  public final TextView messageFavorite;

  @NonNull
  public final TextView messageReply;

  @NonNull
  public final TextView messageReplyCount;

  @NonNull
  public final TextView messageSender;

  @NonNull
  public final TextView messageSubject;

  /**
   * The profile image must be a RoundedImageView under profile_logo, because bind assigns the
   * found view straight to this type.
   */
  @NonNull
  public final RoundedImageView profileLogo;

  private ListHeaderMailMessageBinding(@NonNull MailMessageView rootView,
      @NonNull ComponentMailAttachmentsBinding idAttachments,
      @NonNull HtmlTextView messageBody, @NonNull TextView messageDate,
      @NonNull TextView messageFavorite, @NonNull TextView messageReply,
      @NonNull TextView messageReplyCount, @NonNull TextView messageSender,
      @NonNull TextView messageSubject, @NonNull RoundedImageView profileLogo) {
    this.rootView = rootView;
    this.idAttachments = idAttachments;
    this.messageBody = messageBody;
    this.messageDate = messageDate;
    this.messageFavorite = messageFavorite;
    this.messageReply = messageReply;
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
  public static ListHeaderMailMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListHeaderMailMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the call returns the header view itself, which bind needs as its
    // root.
    View root = inflater.inflate(R.layout.list_header_mail_message, parent, false);
    // With attachToParent true a null parent throws from addView; the no-parent overload always
    // passes false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListHeaderMailMessageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // The attachments container is fetched as a plain View first, because it is handed whole to
      // ComponentMailAttachmentsBinding.bind rather than used directly.
      View idAttachments = ViewBindings.findChildViewById(rootView, R.id.id_attachments);
      if (idAttachments == null) {
        id = R.id.id_attachments;
        break missingId;
      }
      // Binding the nested block here means that a child missing inside it fails in that binding's
      // own bind, before any later lookup in this method runs.
      ComponentMailAttachmentsBinding binding_idAttachments = ComponentMailAttachmentsBinding.bind(idAttachments);

      // The remaining lookups run in field order, and each stops at the first missing view. For
      // example, if message_date and profile_logo are both absent, only message_date is reported.
      HtmlTextView messageBody = ViewBindings.findChildViewById(rootView, R.id.message_body);
      if (messageBody == null) {
        id = R.id.message_body;
        break missingId;
      }

      TextView messageDate = ViewBindings.findChildViewById(rootView, R.id.message_date);
      if (messageDate == null) {
        id = R.id.message_date;
        break missingId;
      }

      TextView messageFavorite = ViewBindings.findChildViewById(rootView, R.id.message_favorite);
      if (messageFavorite == null) {
        id = R.id.message_favorite;
        break missingId;
      }

      TextView messageReply = ViewBindings.findChildViewById(rootView, R.id.message_reply);
      if (messageReply == null) {
        id = R.id.message_reply;
        break missingId;
      }

      TextView messageReplyCount = ViewBindings.findChildViewById(rootView, R.id.message_reply_count);
      if (messageReplyCount == null) {
        id = R.id.message_reply_count;
        break missingId;
      }

      TextView messageSender = ViewBindings.findChildViewById(rootView, R.id.message_sender);
      if (messageSender == null) {
        id = R.id.message_sender;
        break missingId;
      }

      TextView messageSubject = ViewBindings.findChildViewById(rootView, R.id.message_subject);
      if (messageSubject == null) {
        id = R.id.message_subject;
        break missingId;
      }

      RoundedImageView profileLogo = ViewBindings.findChildViewById(rootView, R.id.profile_logo);
      if (profileLogo == null) {
        id = R.id.profile_logo;
        break missingId;
      }

      // Casting to MailMessageView requires the layout's root to be that view class; any other
      // root type fails here.
      return new ListHeaderMailMessageBinding((MailMessageView) rootView, binding_idAttachments,
          messageBody, messageDate, messageFavorite, messageReply, messageReplyCount, messageSender,
          messageSubject, profileLogo);
    }
    // The failing id is reported by its full resource name, so the crash message shows which view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
