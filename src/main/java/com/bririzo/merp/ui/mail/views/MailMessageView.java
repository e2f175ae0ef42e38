/*
 * Renders one mail message inside a layout that has this frame as its root. onFinishInflate binds
 * the child views and wires their listeners. After that, setMessage stores the message and
 * refreshView fills in the sender, subject, HTML body with tracking lines, favorite color, reply
 * count, avatar, date and attachments. refreshView reads child views that exist only after
 * inflation, so it must run after onFinishInflate. The body is capped at mBodyMaxLines, and a
 * measure listener shows the read-more button only when the full text is longer than that cap.
 * Click handlers read mOEMessage when they fire, so they act on the message set most recently.
 */
package com.bririzo.merp.ui.mail.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.PostMessageActivity;
import com.bririzo.merp.ui.home.RoundedImageView;
import com.bririzo.merp.ui.mail.model.OEMessage;
import com.bririzo.merp.ui.mail.model.TrackingValue;
import com.bririzo.merp.ui.mail.remote.MessageService;
import com.bririzo.merp.ui.util.components.HtmlTextView;
import com.bririzo.merp.ui.util.components.m2m.DownloadMailAttachmentTask;
import com.bririzo.merp.ui.util.components.m2m.DownloadTask;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.util.VolleyHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * View for rendering Mail.Message.
 */
public class MailMessageView extends FrameLayout {

    /**
     * No limit by default; the styled constructors take the attribute's value where it is set.
     */
    private int mBodyMaxLines = Integer.MAX_VALUE;

    protected TextView mSenderView;
    protected TextView mRepliesView;
    protected TextView mReplyView;
    protected TextView mFavoriteView;
    protected TextView mDateView;
    protected TextView mSubjectView;
    protected HtmlTextView mBodyView;

    private ViewGroup mAttachments;

    protected RoundedImageView mProfileLogoView;
    private View mAttachmentsView;

    protected Button mCollapseExpandBtn;

    protected OEMessage mOEMessage;
    private boolean mCollapsed = true;

    private static final String DATE_FORMAT = "MMM dd";
    private SimpleDateFormat mDateFormat;

    private static WeakHashMap<ErpId, Bitmap> CACHED_BITMAPS = new WeakHashMap<>();

    /**
     * The one-argument constructor reads no attributes, so the body line cap stays at
     * Integer.MAX_VALUE (no limit).
     */
    public MailMessageView(Context context) {
        super(context);
    }

    public MailMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBodyMaxLines(attrs, 0);
    }

    public MailMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBodyMaxLines(attrs, defStyle);
    }

    /**
     * Resolves the styleable from the XML attributes, falling back to defStyle. When the attribute
     * is absent, getInt returns Integer.MAX_VALUE, so the cap is not changed.
     */
    private void initBodyMaxLines(AttributeSet attrs, int defStyle) {
        TypedArray array = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MailMessageView,
                defStyle, 0);

        try {
            // First attribute of the MailMessageView styleable: body max lines
            mBodyMaxLines = array.getInt(0, Integer.MAX_VALUE);
        } finally {
            // Recycling in finally returns the TypedArray to the framework even if reading the
            // value throws.
            array.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSenderView = (TextView) findViewById(R.id.message_sender);
        mRepliesView = (TextView) findViewById(R.id.message_reply_count);
        mDateView = (TextView) findViewById(R.id.message_date);
        mSubjectView = (TextView) findViewById(R.id.message_subject);

        mProfileLogoView = (RoundedImageView) findViewById(R.id.profile_logo);

        mBodyView = (HtmlTextView) findViewById(R.id.message_body);
        // The cap is applied here, not in the constructor, because the child views do not exist
        // until inflation has finished.
        mBodyView.setMaxLines(mBodyMaxLines);

        mReplyView = (TextView) findViewById(R.id.message_reply);
        // The reply, favorite and collapse views are optional, so a layout without them still
        // works and just gets no handler.
        if (mReplyView != null) {
            mReplyView.setOnClickListener(createReplyListener());
        }

        mFavoriteView = (TextView) findViewById(R.id.message_favorite);
        if (mFavoriteView != null) {
            mFavoriteView.setOnClickListener(createFavoriteListener());
        }

        mCollapseExpandBtn = (Button) findViewById(R.id.btn_collapse_message);
        if (mCollapseExpandBtn != null) {
            mBodyView.setMeasureListener(new HtmlTextView.MeasureListener() {
                @Override
                public void onViewMeasured(HtmlTextView view) {
                    TextPaint paint = view.getPaint();
                    String text = view.getText().toString();
                    // Subtracting the compound padding leaves the width actually available for
                    // text.
                    int width = view.getMeasuredWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
                    // The StaticLayout lays out the whole text with no line limit, so it gives the
                    // real line count rather than the capped one. For example, with a cap of 5 and
                    // a body that wraps to 8 lines, 8 > 5 and the button becomes visible; at 5
                    // lines it stays gone.
                    int lines = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                            view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding()).getLineCount();
                    mCollapseExpandBtn.setVisibility(lines > mBodyMaxLines ? VISIBLE : GONE);
                }
            });
            // The button stays hidden until the first measure pass decides whether the body
            // overflows.
            mCollapseExpandBtn.setVisibility(GONE);
            mCollapseExpandBtn.setOnClickListener(createExpandToggle());
        }
        mAttachmentsView = findViewById(R.id.id_attachments);
        mAttachments = (ViewGroup) findViewById(R.id.attachments);
        // The attachments block stays hidden until refreshAttachments adds at least one row.
        mAttachmentsView.setVisibility(GONE);


        mDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        // Formatting in UTC shows the calendar day of the stored value in UTC, not in the device's
        // local zone.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private View.OnClickListener createExpandToggle() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCollapsed starts as true, so the first click removes the cap and switches the
                // label to read-less; the second click restores mBodyMaxLines.
                mCollapsed = !mCollapsed;
                mBodyView.setMaxLines(mCollapsed ? mBodyMaxLines : Integer.MAX_VALUE);
                mCollapseExpandBtn.setText(mCollapsed ? R.string.btn_title_read_more : R.string.btn_title_read_less);
            }
        };
    }

    private View.OnClickListener createReplyListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOEMessage == null) {
                    return;
                }
                // The reply is posted against the same record and model, with this message's id as
                // the parent, as a plain-text, non-private comment that hides the attachment
                // option.
                String defaultType = "mail.mt_comment";
                String msgContentPlainText = "plaintext";
                boolean isPrivate = false;
                boolean isAttachVisible = false;
                Intent intent = PostMessageActivity.newInstance(
                        getContext(),
                        mOEMessage.getResourceId(), mOEMessage.getModel(),
                        defaultType, msgContentPlainText,
                        mOEMessage.getId(), isPrivate, isAttachVisible);
                ((Activity) getContext()).startActivityForResult(intent, 302);
            }
        };
    }

    private View.OnClickListener createFavoriteListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOEMessage == null) {
                    return;
                }
                // This only sends the negated flag to the service; the star color changes only
                // when refreshView runs again with updated data.
                final boolean currValue = mOEMessage.isFavorite();
                MessageService.setMessageFavorite(getContext(), mOEMessage.getId(), !currValue);
            }
        };
    }

    /**
     * Passing false for draw stores the message without touching the views, for example before
     * inflation has finished.
     */
    public void setMessage(OEMessage msg, boolean draw) {
        mOEMessage = msg;
        if (draw) {
            refreshView();
        }
    }

    protected void refreshView() {
        if (mOEMessage == null) {
            return;
        }

        ErpIdPair authorPair = mOEMessage.getAuthor();
        if (authorPair == null) {
            mSenderView.setText(getContext().getString(R.string.message_empty_author));
        } else {
            mSenderView.setText(mOEMessage.getAuthor().getValue());
        }

        String subject = mOEMessage.getSubject();
        // When the subject is empty, the name of the record the message belongs to is shown
        // instead.
        if (ValueHelper.isEmpty(subject)) {
            subject = mOEMessage.getRecordName();
        }
        mSubjectView.setText(subject);

        String body = mOEMessage.getBody();
        mBodyView.setHtmlText(body);

        // Tracking lines are appended after setHtmlText, so they follow the body text. Entries
        // that are not maps are skipped.
        List<Object> trackingValues = mOEMessage.getTrackingValue();
        if (!ValueHelper.isEmpty(trackingValues)) {
            for (Object val : trackingValues) {
                if (!(val instanceof Map)) continue;
                TrackingValue tracking = new TrackingValue((Map) val);

                // An empty old value, or one equal to the new value, shows just the new value. For
                // example, old "New" and new "Won" on field "Stage" appends "- Stage: New > Won",
                // while an empty old value gives "- Stage: Won".
                String change = (ValueHelper.isEmpty(tracking.getOldValue()) || tracking.getNewValue().equals(tracking.getOldValue()))
                        ? tracking.getNewValue()
                        : tracking.getOldValue() + " > " + tracking.getNewValue();

                String text = "\n- " + tracking.getChangedField() + ": " + change;
                mBodyView.append(text);
            }
        }

        if (mFavoriteView != null) {
            if (mOEMessage.isFavorite()) {
                mFavoriteView.setTextColor(getResources().getColorStateList(R.color.sel_star_active));
            } else {
                mFavoriteView.setTextColor(getResources().getColorStateList(R.color.sel_star_default));
            }
        }

        if (mRepliesView != null) {
            long repliesCount = mOEMessage.getReplyCount();
            // One reply uses the singular string, more than one uses the count format, and zero or
            // a negative count clears the text so a reused view does not keep an old count.
            if (repliesCount == 1) {
                mRepliesView.setText(getResources().getString(R.string.message_one_reply));
            } else if (repliesCount > 0) {
                mRepliesView.setText(getResources().getString(R.string.format_replies, repliesCount));
            } else {
                mRepliesView.setText("");
            }
        }


        displayAvatarFromUrl();

        Date date = ValueHelper.dataToDate(mOEMessage.getDate());
        // A date that cannot be converted clears the field instead of leaving the previous
        // message's date.
        if (date == null) {
            mDateView.setText("");
        } else {
            String formattedDate = mDateFormat.format(date);
            mDateView.setText(formattedDate);
        }

        refreshAttachments();
    }

    private void refreshAttachments() {
        // Clearing first keeps repeated refreshes from duplicating rows.
        mAttachments.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<Object> attachments = mOEMessage.getAttachments();
        if (!ValueHelper.isEmpty(attachments)) {
            for (Object attachment : attachments) {
                if (!(attachment instanceof Map)) continue;
                final ErpRecord attachmentRecord = new ErpRecord((Map) attachment);
                String title = attachmentRecord.getName();
                // Attachments without a name get no row, so the block can stay hidden even when
                // the list is not empty.
                if (ValueHelper.isEmpty(title)) continue;
                TextView text = (TextView) inflater.inflate(R.layout.list_item_attachment, mAttachments, false);
                text.setText(title);
                text.setOnClickListener(createDownloadAttachmentListener(title, attachmentRecord.getId()));
                mAttachments.addView(text);
            }
        }

        mAttachmentsView.setVisibility(mAttachments.getChildCount() > 0 ? VISIBLE : GONE);
    }

    private OnClickListener createDownloadAttachmentListener(final String title, final ErpId attachment) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message id is read when the row is clicked, and the download task starts
                // only if the user confirms the dialog.
                final ErpId messageId = mOEMessage.getId();
                DownloadTask.showDownloadDialog(getContext(), title, new Runnable() {
                    @Override
                    public void run() {
                        new DownloadMailAttachmentTask(getContext(), messageId, title, attachment).execute();
                    }
                });
            }
        };
    }

    /**
     * Display avatar from base 64.
     */
    private void displayBase64Avatar() {

        try {
            ErpIdPair pair = mOEMessage.getAuthor();
            ErpId key = pair != null ? pair.getKey() : null;
            Bitmap bitmap = null;

            if (key != null) {
                bitmap = CACHED_BITMAPS.get(key);
            }

            if (bitmap == null) { // Was not cached
                bitmap = ErpDataService.base64ToBitmap(
                        mOEMessage.getAuthorAvatar()
                );

                if (key != null && bitmap != null) {
                    CACHED_BITMAPS.put(key, bitmap);
                }
            }

            mProfileLogoView.setImageBitmap(bitmap);

        } catch (Throwable e) {
            AnalyticsUtil.shared().logEvent(
                    "API_ERROR",
                    "MailMessageView",
                    "Unable to parse base64: " + e.getLocalizedMessage()
            );
            mProfileLogoView.setImageResource(R.drawable.ic_launcher);
        }
    }

    /**
     * Display avatar from url.
     */
    private void displayAvatarFromUrl() {

        // Skip if author is not set
        if (mOEMessage.getAuthor() == null) {
            // Without an author there is no partner key to build the image URL, so the avatar is
            // left as it was.
            return;
        }

        String url = LoadHelper.profileUrl(
                getContext(),
                "res.partner",
                mOEMessage.getAuthor().getKey()
        );

        // The launcher icon is shown as the placeholder while loading and again if the request
        // fails.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                mProfileLogoView,
                R.drawable.ic_launcher,
                R.drawable.ic_launcher
        );

        ImageLoader imageLoader = VolleyHelper.getImageLoader();
        // The image is requested at no more than 300 by 300 pixels.
        imageLoader.get(url, listener, 300, 300);
    }
}
