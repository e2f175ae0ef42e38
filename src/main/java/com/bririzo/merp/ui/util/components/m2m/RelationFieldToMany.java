/*
 * Hosts a display-mode to-many field and picks a concrete widget from the form widget type: tags,
 * attachment, mail thread, or the default widget for any other type. Callers set the definition,
 * widget type, record, activity and action info. setData then stores the value and calls reload,
 * which swaps the single child for a freshly inflated widget, so those setters must come first.
 * For the tags, attachment and default widgets this class is the WidgetListener. Their item clicks
 * therefore come back to createItemClickListener, which loads the related model's form definition
 * and opens the record in ViewModelActivity.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.mail.views.M2MMailThreadWidget;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.tree.TreeEditMode;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;

public class RelationFieldToMany extends LinearLayout implements WidgetListener, ModifiersSupport {
    private ErpField mDefinition;
    private Object mData;
    /**
     * reload switches on this value. A switch on a null enum throws NullPointerException, so
     * setWidget must be called before setData or reload.
     */
    private FormWidget mWidget;
    private ErpRecord mErpRecord;
    /**
     * Used only when the mail thread widget is initialised.
     */
    private String mResourceModel;
    /**
     * Passed on to ViewModelActivity when an item is opened.
     */
    private BaseAction actionInfo;
    private Activity mActivity;

    public RelationFieldToMany(Context context) {
        super(context);
    }

    public RelationFieldToMany(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelationFieldToMany(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDefinition(ErpField fieldDefinition) {
        mDefinition = fieldDefinition;
    }

    public void setData(Object data, String resourceModel) {
        mData = data;
        mResourceModel = resourceModel;
        // Every setData call rebuilds the child widget, even if the value is unchanged.
        reload();
    }

    public void reload(){
        // Clears the previous widget so repeated reloads do not stack children.
        removeAllViews();

        switch (mWidget) {
            case M2M_TAGS:
                M2MTagsWidget tagsWidget = (M2MTagsWidget)
                        LayoutInflater.from(getContext()).inflate(
                                R.layout.widget_m2m_tags,
                                this, false);
                // The tags widget needs init before reloadTags, because reloadTags reads the
                // stored value and definition.
                tagsWidget.init(mData, mDefinition, this);
                tagsWidget.reloadTags();
                addView(tagsWidget);
                break;
            case M2M_ATTACHMENT:
                M2MAttachmentWidget m2mAttachmentWidget = (M2MAttachmentWidget)
                        LayoutInflater.from(getContext()).inflate(
                                R.layout.widget_m2m_attachment,
                                this, false);
                // The attachment widget only gets init here; no reload call follows it in this
                // method.
                m2mAttachmentWidget.init(mData, mDefinition, this);
                addView(m2mAttachmentWidget);
                break;
            case M2M_MAIL_TREAD:
                M2MMailThreadWidget mt_widget = (M2MMailThreadWidget)
                        LayoutInflater.from(getContext()).inflate(
                                R.layout.widget_m2m_mail_thread,
                                this, false);
                // Replies are turned off here. The listener below makes the widget's reload
                // rebuild this whole container, and its item click handler has an empty body, so
                // clicking a mail item opens nothing.
                mt_widget.setReplyEnabled(false);
                mt_widget.setListener(new WidgetListener() {
                    @Override
                    public void reload() {
                        RelationFieldToMany.this.reload();
                    }

                    @Override
                    public View.OnClickListener createItemClickListener(Context context, ErpRecord erpRecord) {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        };
                    }
                });
                // Passes the activity stored by setActivity, so that setter must run before reload
                // for the widget to receive one.
                mt_widget.setActivity(mActivity);

                // Besides the value, the mail thread gets the relation model, the owning model
                // from setData, the field name and the owning record.
                mt_widget.init(mData,
                        mDefinition.getRelation(),
                        mResourceModel,
                        mDefinition.getName(),
                        mErpRecord);
                mt_widget.reloadMailThread(true);
                addView(mt_widget);
                break;
            // Any widget type not listed above, including null-safe enum values added later, falls
            // through to the default widget.
            default:
                M2MDefaultWidget widget = (M2MDefaultWidget)
                        LayoutInflater.from(getContext()).inflate(
                                R.layout.widget_m2m_default,
                                this, false);
                widget.init(mData, mDefinition, this);
                widget.reloadContent();
                addView(widget);
                break;
        }
    }

    /**
     * Prefers the field's tree template and falls back to its list template. It returns null when
     * the field has no views or neither template exists; for example, views with only a form entry
     * give null.
     */
    private TreeViewBuilder builderFromDefinition(){
        TreeViewBuilder builder = null;
        if (!ValueHelper.isEmpty(mDefinition.getViews())) {
            ErpDataset template = mDefinition.getViews().get(ViewType.TREE.getName());
            if (template == null) template = mDefinition.getViews().get(ViewType.LIST.getName());
            if (template != null) {
                builder = TreeViewBuilder.builderFromTemplate(template);
            }
        }

        return builder;
    }

    @Override
    public OnClickListener createItemClickListener(final Context context, final ErpRecord record) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tree builder is built at click time from the current definition, and it is
                // final so the dataset callback can read it.
                final TreeViewBuilder treeViewBuilder = builderFromDefinition();
                // Loads the related model's form dataset definition; the other lookup arguments
                // are null.
                CacheDataHelper.getInstance().loadDatasetDefinition(context,
                        mDefinition.getRelation(),
                        null,
                        ViewType.FORM.getName(),
                        null,
                        new CacheDataHelper.DatasetLoadListener() {
                            @Override
                            public void datasetLoaded(ErpDataset data, HashMap<String, ErpField> fieldDefinitions) {
                                FormViewBuilder formViewBuilder;
                                // Decision order: a tree builder with an edit mode other than NONE
                                // always wins. Otherwise an explicit form view in the field
                                // definition is used, then the tree builder, then the loaded
                                // dataset. For example, a field with no views gives a null tree
                                // builder and null views, so the form comes from the loaded data.
                                if (treeViewBuilder == null || treeViewBuilder.getTree().getEditMode() == TreeEditMode.NONE){
                                    if (mDefinition.getViews() == null ||
                                            !mDefinition.getViews().containsKey(ViewType.FORM.getName())) {
                                        if (treeViewBuilder != null) {
                                            formViewBuilder = FormViewBuilder.builderFromTreeBuilder(treeViewBuilder);
                                        } else {
                                            formViewBuilder = FormViewBuilder.builderFromTemplate(data);
                                        }
                                    } else {
                                        formViewBuilder = FormViewBuilder.builderFromTemplate(mDefinition.getViews().get(ViewType.FORM.getName()));
                                    }
                                } else {
                                    formViewBuilder = FormViewBuilder.builderFromTreeBuilder(treeViewBuilder);
                                }

                                // Opens the clicked record by its id in the related model with the
                                // chosen form builder and the stored action info.
                                context.startActivity(ViewModelActivity.newInstance(context, record.getId(), mDefinition.getRelation(), formViewBuilder, false, actionInfo, true));
                            }
                        });
            }
        };
    }

    public void setActionInfo(BaseAction actionInfo) {
        this.actionInfo = actionInfo;
    }

    public void setWidget(FormWidget widget) {
        mWidget = widget;
    }

    public void setErpRecord(ErpRecord erpRecord) {
        mErpRecord = erpRecord;
    }

    /**
     * Accepts a FragmentActivity but stores and returns it as a plain Activity.
     */
    public void setActivity(FragmentActivity activity) {
        mActivity = activity;
    }
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setReadOnlyModifier(boolean flag) {

    }

    @Override
    public void setVisibilityModifier(boolean flag) {

    }

    @Override
    public void setRequiredModifier(boolean flag) {

    }
}
