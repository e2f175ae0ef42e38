/*
 * Opens the editor for a record with a form builder, which is either supplied up front or built
 * from a dataset definition loaded for a stored view. For a stored view, the view pair's key and
 * value go to CacheDataHelper. When the definition loads, a tree or list view is turned into a
 * form builder by way of a tree builder, and any other view is read as a form template. Both paths
 * end in executeEdit.
 */
package com.bririzo.merp.model.action.generic;

import android.app.Activity;
import android.content.Context;

import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.fragments.ViewActionUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;

import java.util.HashMap;

public class EditAction extends GenericMerpAction {

    /**
     * Passed as-is to the dataset loader and wrapped into the ActiveActionContext handed to the
     * editor.
     */
    private final Object mActionContext;
    private final ErpIdPair mViewPair;
    private final FormViewBuilder mFormViewBuilder;

    /**
     * Each constructor sets exactly one of mViewPair and mFormViewBuilder. execute chooses its
     * path by testing the builder for null.
     */
    public EditAction(int icon, int title, Object context, ErpIdPair viewPair) {
        super(icon, title);
        mActionContext = context;
        mViewPair = viewPair;
        mFormViewBuilder = null;
    }

    public EditAction(int icon, int title, Object context, FormViewBuilder builder) {
        super(icon, title);
        mActionContext = context;
        mViewPair = null;
        mFormViewBuilder = builder;
    }

    @Override
    public void execute(final Context context, final String model,
                        final ErpId activeId, final ErpRecord modelObj) {
        if(mFormViewBuilder != null) {
            executeEdit(context,model, activeId,modelObj, mFormViewBuilder);
        } else {
            CacheDataHelper.getInstance().loadDatasetDefinition(
                context, model, mViewPair.getKey(), mViewPair.getValue(), mActionContext,
                    new CacheDataHelper.DatasetLoadListener() {
                        @Override
                        public void datasetLoaded(ErpDataset definition,
                                                  HashMap<String, ErpField> completeFields) {
                            FormViewBuilder builder;
                            // The view pair's value is compared with the TREE and LIST view names.
                            // For example, a value equal to the list name yields a builder made
                            // from a TreeViewBuilder. A form or any other value uses the
                            // definition directly as a form template.
                            if(ViewType.TREE.getName().equals(mViewPair.getValue())
                                || ViewType.LIST.getName().equals(mViewPair.getValue())) {
                                TreeViewBuilder treeBuilder
                                        = TreeViewBuilder.builderFromTemplate(definition);
                                builder = FormViewBuilder.builderFromTreeBuilder(treeBuilder);
                            } else {
                                builder = FormViewBuilder.builderFromTemplate(definition);
                            }
                            executeEdit(context,model, activeId,modelObj, builder);
                        }
                    });
        }
    }

    private void executeEdit(Context context, final String model,
                             final ErpId activeId, final ErpRecord modelObj, FormViewBuilder builder) {

        ActiveActionContext ctx = new ActiveActionContext(null ,null, mActionContext);
        // The cast requires context to be an Activity; any other Context throws a
        // ClassCastException here.
        ViewActionUtil.editModel((Activity)context, false, activeId,
                model, ctx, modelObj, new ErpRecord(), builder, 0);
    }
}
