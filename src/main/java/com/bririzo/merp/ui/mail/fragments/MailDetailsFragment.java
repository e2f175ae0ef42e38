/*
 * Shows one mail message as the list header, with its replies listed beneath it. The message and
 * the resource model arrive in the fragment arguments. When the view is built, the header is added
 * and an adapter is set over any replies already held. Replies are fetched from the server only if
 * none are held and the message reports some. Tapping the header or a reply opens the form of the
 * record that message links to, through the static viewRelatedModel, which other screens can also
 * call.
 */
package com.bririzo.merp.ui.mail.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.mail.adapters.MailThreadAdapter;
import com.bririzo.merp.ui.mail.model.ExpandModel;
import com.bririzo.merp.ui.mail.model.OEMessage;
import com.bririzo.merp.ui.mail.remote.MessageService;
import com.bririzo.merp.ui.mail.views.MailMessageView;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MailDetailsFragment extends BaseFragment {

    private static final String ARG_RESOURCE_MODEL = "MailDetailsFragment.ARG_RESOURCE_MODEL";
    private static final String ARG_MESSAGE = "MailDetailsFragment.ARG_MESSAGE";
    private ListView mListView;
    private OEMessage mMessage;
    private String mResourceModel;
    private MailThreadAdapter mAdapter;
    /**
     * This stays null until loadReplies succeeds; because it is a field of the fragment, a rebuilt
     * view reuses the loaded replies instead of fetching them again.
     */
    private List<OEMessage> mReplies;

    public static MailDetailsFragment newInstance(String resourceModel, OEMessage overview) {
        MailDetailsFragment fragment = new MailDetailsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_RESOURCE_MODEL, resourceModel);
        // The message is stored as a Serializable, so OEMessage must be serializable for the
        // arguments to be saved.
        args.putSerializable(ARG_MESSAGE, overview);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mMessage = (OEMessage) getArguments().getSerializable(ARG_MESSAGE);
        mResourceModel = getArguments().getString(ARG_RESOURCE_MODEL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_message_details, container, false);
        mListView = (ListView) result.findViewById(R.id.list);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MailMessageView mailMessageView = (MailMessageView)
                LayoutInflater.from(mActivity).inflate(R.layout.list_header_mail_message, mListView, false);
        mailMessageView.setMessage(mMessage, true);

        // The header takes list position 0, which shifts every reply down by one in click
        // positions.
        mListView.addHeaderView(mailMessageView, null, true);

        mAdapter = new MailThreadAdapter(mActivity, mReplies == null ? new ArrayList<OEMessage>() : mReplies,
                R.layout.list_item_mail_details_reply);
        mListView.setAdapter(mAdapter);

        // A message with zero replies triggers no request, and a later pass after the replies have
        // loaded skips the request as well.
        if (mReplies == null && mMessage.getReplyCount() > 0) {
            loadReplies();
        }

        mListView.setOnItemClickListener(createItemClickListener());
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks that arrive before the adapter is set are ignored.
                if (mAdapter == null) {
                    return;
                }
                // Position 0 is the header, so a tap on position 2 opens the reply at adapter
                // index 1.
                final OEMessage message = position == 0 ? mMessage : mAdapter.getItem(position - 1);

                viewRelatedModel(mActivity, message);
            }
        };
    }

    public static void viewRelatedModel(final Context context, final OEMessage message) {
        final String model = message.getModel();
        // Nothing happens when the message has no linked model or record id; otherwise the model's
        // form definition is loaded first, because the form builder is made from it.
        if (!ValueHelper.isEmpty(model) && !ValueHelper.isEmpty(message.getResourceId())) {
            CacheDataHelper.getInstance()
                    .loadDatasetDefinition(context, model, null, ViewType.FORM.getName(), null,
                            new CacheDataHelper.DatasetLoadListener() {
                                @Override
                                public void datasetLoaded(ErpDataset template, HashMap<String, ErpField> fields) {
                                    final ErpId id = message.getResourceId();
                                    // Each navigation is logged as an analytics event naming the
                                    // model and the record id.
                                    AnalyticsUtil.shared().logEvent("BEHAVIOR", "View Record",
                                            "Mail.thread/Navigate by link:" + model + " id:" + id);
                                    FormViewBuilder mDialogFormViewBuilder = FormViewBuilder.builderFromTemplate(template);
                                    context.startActivity(ViewModelActivity.newInstance(
                                            context, id, model, mDialogFormViewBuilder, false, null, true));
                                }
                            });
        }
    }

    private void loadReplies() {
        final ExpandModel expandModel = mMessage.getExpandModel();
        // The progress dialog stays up until onFinish hides it.
        final ProgressDialog progressDialog = DialogUtil.showProgress(R.string.progress_loading_replies, getActivity());
        // The thread is requested for this resource model, using the parent record and domain
        // taken from the message's ExpandModel.
        ErpService.getInstance().getDataService()
                .loadMailThread(mResourceModel, null, false, expandModel.getParentRecord(),
                        expandModel.getDomain(), null,
                        new JsonResponseHandler<ErpDataResponse>() {
                            @Override
                            public void onSuccess(ErpDataResponse response) {
                                mReplies = MessageService.convertThread(response.getResult().getRecords());
                                // A new adapter replaces the empty one set up in onActivityCreated
                                // instead of filling the old list.
                                mAdapter = new MailThreadAdapter(mActivity, mReplies, R.layout.list_item_mail_details_reply);
                                mListView.setAdapter(mAdapter);
                            }

                            @Override
                            public void onFinish() {
                                DialogUtil.hideDialog(progressDialog);
                            }
                        }, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu leaves this screen with no option items.
        menu.clear();
    }

    @Override
    protected String getActionBarTitle() {
        // The title falls back to the record name when the message has no subject.
        final String subject = mMessage.getSubject();
        return ValueHelper.isEmpty(subject) ? mMessage.getRecordName() : subject;
    }
}
