/*
 * Shows a collapsible mail thread for a record and lets the user post a note or a message from a
 * menu. The caller first calls init with the thread data and models, plus setActivity for posting.
 * After that, reloadMailThread loads the data model's fields, builds a tree builder and fills the
 * content. Message views are inflated on a worker thread. They reach the UI through a main-looper
 * Handler that appends them one at a time, 100 ms apart. Layout children and the handler are only
 * set up in onFinishInflate, so the widget must come from an inflated layout before any other
 * call.
 */
package com.bririzo.merp.ui.mail.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpFieldsResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.PostMessageActivity;
import com.bririzo.merp.ui.mail.model.OEMessage;
import com.bririzo.merp.ui.mail.remote.MessageService;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.m2m.WidgetListener;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class M2MMailThreadWidget extends LinearLayout {

    /**
     * The next four codes are handled by mHandler: one adds a prepared view, and the others mark
     * when inflation starts and finishes.
     */
    private static final int MSG_ADD_CREATED_VIEW = 1;
    private static final int MSG_INFLATE_STARTED = 2;
    private static final int MSG_INFLATE_FINISHED = 3;
    private static final int MSG_EXPAND_GROUP = 4;

    /**
     * Set to true when MSG_INFLATE_STARTED is handled and to false when MSG_INFLATE_FINISHED is
     * handled. Both changes happen on the main thread.
     */
    private AtomicBoolean mInflateInProgress = new AtomicBoolean(false);

    /**
     * Null until the field load in reloadMailThread succeeds. loadContentData does nothing while
     * it is null.
     */
    private TreeViewBuilder mBuilder;
    /**
     * Either a List (records, or ids to fetch), a Boolean, or something else. reloadContent
     * chooses its path by the runtime type of this value.
     */
    private Object mData;

    /** Parent model name */
    private String mParentModel;
    /** Data model name */
    private String mDataModel;
    private View mCollapseBtn;
    private TextView tvCollapse;
    private Handler mHandler = null;
    private LoadingView mLoadingView;

    private LinearLayout llMessages;
    private LinearLayout mToManyContent;
    private View messageButton;
    /**
     * Starts false, so the content is visible until the first toggle.
     */
    private boolean mCollapsed;

    private Activity mActivity;

    private ErpRecord mRecord;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean mReplyEnabled;

    private WidgetListener mListener;

    public M2MMailThreadWidget(Context context) {
        super(context);
    }

    public M2MMailThreadWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public M2MMailThreadWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initHandler() {
        // Bound to the main looper, so views built on the worker thread in fillContent are added
        // to the hierarchy on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ADD_CREATED_VIEW:
                        InsertViewHolder holder = (InsertViewHolder) msg.obj;
                        holder.getChildView().setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_tree_item_fade_in));
                        int index = holder.getIndex();
                        // The view is appended only if its index equals the current child count.
                        // With offset 0 and three messages, indexes 0, 1 and 2 arrive in that
                        // order and each one matches. If the container is cleared while adds are
                        // still queued, a later holder with index 2 meets a count of 0 and is
                        // skipped.
                        if (index == mToManyContent.getChildCount()) {
                            mToManyContent.addView(holder.getChildView(), index);
                        }

                        // refreshView is called after the view is attached, and is also called
                        // when the index check above skipped the add.
                        if (holder.mChildView instanceof MailMessageView) {
                            ((MailMessageView)holder.mChildView).refreshView();
                        }
                        break;
                    case MSG_EXPAND_GROUP:
                        mInflateInProgress.get();
                        break;
                    case MSG_INFLATE_STARTED:
                        mInflateInProgress.set(true);
                        break;
                    case MSG_INFLATE_FINISHED:
                        mInflateInProgress.set(false);
                        break;
                }
            }
        };
    }

    public LoadingView getLoadingView() {
        return mLoadingView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The handler must exist before fillContent posts to it, which is why it is created first
        // in this callback.
        initHandler();

        setOrientation(LinearLayout.VERTICAL);

        // The collapse button and loading view are used without null checks, so the layout must
        // contain both. The menu button below is optional.
        mCollapseBtn = findViewById(R.id.btn_collapse);
        mCollapseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        tvCollapse = (TextView) findViewById(R.id.tv_collapse);

        llMessages = (LinearLayout) findViewById(R.id.ll_messages);
        mToManyContent = (LinearLayout) findViewById(R.id.to_many_content);
        mLoadingView = (LoadingView) findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener must be set through setListener before the user can press reload, or
                // this call throws.
                mListener.reload();
            }
        });

        messageButton = findViewById(R.id.btn_mail_thread_menu);
        if (messageButton != null) {
            messageButton.setOnClickListener(createContextMenuListener());
        }
    }

    /**
     * Builds a popup menu on each click. The log-note item posts with a null subtype and the
     * send-message item posts with mail.mt_comment.
     */
    private View.OnClickListener createContextMenuListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                PopupMenu contextMenu = new PopupMenu(getContext(), v);
                contextMenu.getMenuInflater().inflate(R.menu.mail_thread_context_menu, contextMenu.getMenu());
                contextMenu.show();

                contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.id_context_menu_mail_log_note:
                                createMessage(null);
                                return true;
                            case R.id.id_context_menu_mail_send_msg:
                                createMessage("mail.mt_comment");
                                return true;
                        }
                        return false;
                    }
                });
            }
        };
    }

    /**
     * Shows a popup with the same two actions as the context menu, and each action dismisses the
     * popup after starting the post. The window is placed at an offset from p. For example, p =
     * (500, 300) puts it at (270, 370).
     */
    private void showStatusPopup(Context context, Point p) {
        LayoutInflater layoutInflater
                = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.mail_popup_menu, null);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Closes the popup window when touch outside.
        popupWindow.setFocusable(true);

        popupView.findViewById(R.id.tv_message).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                createMessage("mail.mt_comment");
                popupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.tv_note).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                createMessage(null);
                popupWindow.dismiss();
            }
        });

        // Removes default background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Shown with no gravity, so the coordinates are taken as given.
        popupWindow.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x - 230, p.y + 70);
    }

    /**
     * Must be called before reloadMailThread, because the field and data loads use mDataModel and
     * the content comes from mData.
     */
    public void init(Object data, String dataModel, String parentModel, String title, ErpRecord record) {
        mData = data;
        mDataModel = dataModel;
        mParentModel = parentModel;
        mRecord = record;
        setTitle(title);
    }

    /**
     * Flips the state and hides or shows the content. A CheckedTextView button has its own checked
     * flag inverted, so it stays in step with mCollapsed only if the two start out aligned.
     */
    public void toggle() {
        mCollapsed = !mCollapsed;
        mToManyContent.setVisibility(mCollapsed ? GONE : VISIBLE);
        if (mCollapseBtn instanceof CheckedTextView) {
            ((CheckedTextView)mCollapseBtn).setChecked(!((CheckedTextView)mCollapseBtn).isChecked());
        }
    }

    /**
     * Uses tvCollapse when the layout has it. Otherwise it falls back to the collapse button if
     * that is a TextView, and sets no title at all if neither applies.
     */
    private void setTitle(String title) {
        if (tvCollapse != null) tvCollapse.setText(title);
        else if (mCollapseBtn instanceof TextView) {
            ((TextView) mCollapseBtn).setText(title);
        }
    }

    /**
     * Resets the loading view, then fetches the data model's fields. On success it builds the
     * mail-thread tree builder and fills the content. The failure path passes true to stopLoading
     * where the success paths pass false.
     */
    public void reloadMailThread(final boolean force) {
        mLoadingView.stopLoading(false);
        mLoadingView.startLoading();

        ErpService.getInstance().getDataService().loadModelFields(mDataModel, null,
                new FailHandler<ErpFieldsResponse>(() -> mLoadingView.stopLoading(true, 50L)) {
            @Override
            public void onSuccess(ErpFieldsResponse data) {
                // The dataset carries only the field definitions, which is all mailThreadBuilder
                // receives.
                ErpDataset dataset = new ErpDataset();
                dataset.setFields(data.getResult());
                mBuilder = TreeViewBuilder.mailThreadBuilder(dataset);
                reloadContent(force);
            }
        });
    }

    /**
     * Chooses by the type of mData. An empty list shows the no-items view. A non-empty list loads
     * content. A Boolean leaves the container empty. Any other value is only logged to analytics.
     */
    private void reloadContent(boolean force) {
        mLoadingView.stopLoading(false);
        mToManyContent.removeAllViews();
        if (mData instanceof List) {
            if (((List)mData).size() < 1) {
                fillEmptyContent();
            } else {
                loadContentData(force);
            }
        } else if (mData instanceof Boolean) {
            mToManyContent.removeAllViews();
        } else {
            AnalyticsUtil.shared().logEvent("UNHANDLED_API", "Unknown data", "Unknown data for 2many field: " + mData);
        }
    }

    private void fillEmptyContent() {
        mToManyContent.removeAllViews();
        View emptyView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_no_items, mToManyContent, false);
        mToManyContent.addView(emptyView);
    }

    /**
     * With force false, mData is cast to a list of records and shown directly, so it must already
     * hold ErpRecord items. With force true, mData is sent to loadModelData and the records come
     * from the response instead.
     */
    private void loadContentData(boolean force) {
        if (mBuilder == null) {
            mLoadingView.stopLoading(false);
            return;
        }
        if (mData instanceof List && ((List)mData).size() >= 1) {
            if (!force)  {
                mToManyContent.removeAllViews();
                fillContent((List<ErpRecord>) mData, 0, false);
            } else {
                mLoadingView.startLoading();
                ErpService.getInstance().getDataService().loadModelData(mDataModel, (List) mData, null, new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse data) {
                        mLoadingView.stopLoading(false, 50L);
                        // Clearing again right before the fill lets indexes that start at 0 match
                        // an empty container, which the append check in the handler needs.
                        mToManyContent.removeAllViews();
                        fillContent(data.getResult(), 0, false);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String errorMessage) {
                        super.onFailure(throwable, errorMessage);
                        mLoadingView.stopLoading(true, 50L);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        mLoadingView.stopLoading(true, 50L);
                    }

                    @Override
                    public void publishProgress(float progress) {
                        // Forwards download progress into the loading view's formatted label.
                        mLoadingView.setProgress(R.string.progress_loading_format, progress);
                    }
                });
            }
        }
    }

    /**
     * The method inflates the views on a background thread and
     * adds them with some interval in the specified order.
     *
     * Inserts the items starting from the specified index;
     * the amount of inserted elements is determined by size of the list. */
    private void fillContent(final List<ErpRecord> records, final int indexOffset, final boolean childMessages) {
        // The context and inflater are captured on the calling thread and then used inside the
        // worker thread.
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Sent before the thread starts, so the in-progress flag is set before any add message is
        // handled.
        mHandler.sendEmptyMessage(MSG_INFLATE_STARTED);

        // Conversion runs on the calling thread, so expand records are already folded into their
        // messages before any view is inflated.
        final List<OEMessage> messages = MessageService.convertThread(records);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // add views one-by-one
                int i = 0;
                for (OEMessage msg : messages) {
                    // Inflated with attach set to false. The container only supplies layout params
                    // and is never touched from this worker thread.
                    View msgView = inflater.inflate(R.layout.list_item_mail_2many_message,
                            mToManyContent,
                            false);
                    ((MailMessageView)msgView).setMessage(msg, false);

                    // Child messages get a left margin from expand_child_offset. When the inflated
                    // view has no params, MATCH_PARENT is used for both width and height.
                    if (childMessages) {
                        LayoutParams initParams = (LayoutParams)msgView.getLayoutParams();
                        if (initParams == null) {
                            initParams = new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT
                            );
                        }

                        initParams.leftMargin = (int) context.getResources().getDimension(R.dimen.expand_child_offset);
                        msgView.setLayoutParams(initParams);
                    }

                    // Staggers the adds. Message 0 is posted at 0 ms, message 1 at 100 ms and
                    // message 2 at 200 ms, and the handler runs them in that order.
                    int delay = i * 100;
                    mHandler.sendMessageDelayed(
                            Message.obtain(mHandler, MSG_ADD_CREATED_VIEW,
                                    new InsertViewHolder(indexOffset + i, msgView)),
                            delay);
                    i++;
                }

                // Delayed by the message count times 100, which is 100 ms after the last add. For
                // three messages that is 300 ms, after the add at 200 ms. With no messages it
                // fires at once.
                mHandler.sendEmptyMessageDelayed(MSG_INFLATE_FINISHED, i * 100);
            }
        }).start();
    }

    public void setListener(WidgetListener listener) {
        mListener = listener;
    }

    public void setReplyEnabled(boolean replyEnabled) {
        mReplyEnabled = replyEnabled;
    }

    public boolean isReplyEnabled() {
        return mReplyEnabled;
    }

    /**
     * Needs both setActivity and init with a record, otherwise it logs and returns. A null subType
     * is what the log-note actions pass. The result comes back to the activity under request code
     * 302.
     */
    private void createMessage(String subType) {
        if (mActivity == null || mRecord == null) {
            Log.e("mERP", "Mail.thread widget not initialized. Quit.");
            return;
        }
        Intent intent = PostMessageActivity.newInstance(mActivity,
                mRecord.getId(), mParentModel, subType,
                "plaintext",
                ErpId.erpIdWithData(Long.valueOf(0L)),
                false,
                false);
        mActivity.startActivityForResult(intent, 302);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Carries the target index and the inflated view from the worker thread to the handler in a
     * single message object.
     */
    private static class InsertViewHolder {

        private int mIndex;
        private View mChildView;

        private InsertViewHolder(int index, View childView) {
            mIndex = index;
            mChildView = childView;
        }

        private int getIndex() {
            return mIndex;
        }

        private View getChildView() {
            return mChildView;
        }
    }


}
