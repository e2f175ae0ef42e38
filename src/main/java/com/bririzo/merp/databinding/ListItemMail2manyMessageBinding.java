/*
 * Binds the list_item_mail_2many_message layout, whose root is a MailMessageView, to typed fields
 * for a collapse button, a header LinearLayout, sender, subject, date, body, reply count, favorite
 * and profile image views, and a nested binding for the attachments block. inflate builds the tree
 * and calls bind. bind resolves each child by id in a fixed order, and the first one missing stops
 * the lookup and is named in the thrown NullPointerException. The caller then reaches every view
 * through the public fields.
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
import com.bririzo.merp.ui.home.RoundedImageView;
import com.bririzo.merp.ui.mail.views.MailMessageView;
import com.bririzo.merp.ui.util.components.HtmlTextView;

public final class ListItemMail2manyMessageBinding implements ViewBinding {
  @NonNull
  private final MailMessageView rootView;

  @NonNull
  public final Button btnCollapseMessage;

  /**
   * The attachments area is a sub-binding, so its inner views are reached through this field's own
   * members.
   */
  @NonNull
  public final ComponentMailAttachmentsBinding idAttachments;

  /**
   * The header is kept as its LinearLayout container, which lets callers act on the whole header
   * block as a single view.
   */
  @NonNull
  public final LinearLayout idMessageHeader;

  /**
   * message_body must stay an HtmlTextView, since bind assigns the found view to that type.
   */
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
   * profile_logo must be a RoundedImageView for the typed assignment in bind to succeed.
   */
  @NonNull
  public final RoundedImageView profileLogo;

  private ListItemMail2manyMessageBinding(@NonNull MailMessageView rootView,
      @NonNull Button btnCollapseMessage, @NonNull ComponentMailAttachmentsBinding idAttachments,
      @NonNull LinearLayout idMessageHeader, @NonNull HtmlTextView messageBody,
      @NonNull TextView messageDate, @NonNull TextView messageFavorite,
      @NonNull TextView messageReplyCount, @NonNull TextView messageSender,
      @NonNull TextView messageSubject, @NonNull RoundedImageView profileLogo) {
    this.rootView = rootView;
    this.btnCollapseMessage = btnCollapseMessage;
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
  public static ListItemMail2manyMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMail2manyMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the message view itself, not the parent, becomes bind's root.
    View root = inflater.inflate(R.layout.list_item_mail_2many_message, parent, false);
    // With attachToParent true a null parent throws from addView; the no-parent overload always
    // passes false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMail2manyMessageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // The collapse button is checked first, so if several ids are missing the error names
      // btn_collapse_message.
      Button btnCollapseMessage = ViewBindings.findChildViewById(rootView, R.id.btn_collapse_message);
      if (btnCollapseMessage == null) {
        id = R.id.btn_collapse_message;
        break missingId;
      }

      // The attachments container is taken as a plain View because it is passed whole to
      // ComponentMailAttachmentsBinding.bind.
      View idAttachments = ViewBindings.findChildViewById(rootView, R.id.id_attachments);
      if (idAttachments == null) {
        id = R.id.id_attachments;
        break missingId;
      }
      // Any view missing inside the attachments block makes that nested bind throw its own error
      // here, before the header and text lookups below run.
      ComponentMailAttachmentsBinding binding_idAttachments = ComponentMailAttachmentsBinding.bind(idAttachments);

      // The lookups from here run in field order. For example, with both message_date and
      // message_subject absent, only message_date is reported.
      LinearLayout idMessageHeader = ViewBindings.findChildViewById(rootView, R.id.id_message_header);
      if (idMessageHeader == null) {
        id = R.id.id_message_header;
        break missingId;
      }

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

      // The root is cast to MailMessageView; a layout with any other root type fails here.
      return new ListItemMail2manyMessageBinding((MailMessageView) rootView, btnCollapseMessage,
          binding_idAttachments, idMessageHeader, messageBody, messageDate, messageFavorite,
          messageReplyCount, messageSender, messageSubject, profileLogo);
    }
    // The id that was not found is reported by its full resource name rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
