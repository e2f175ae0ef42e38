/*
 * Represents one form tab: an inflated root layout with a content group, plus registries that
 * FormViewBuilder fills while building. These hold the field views, labels, action buttons, the
 * field groups and a queue of groups still being filled. After building, invalidateActions binds
 * every registered button to a record. updateButtonsVisibility and invalidateLabels re-evaluate
 * each button's or label's invisible modifier against a record to show or hide it.
 */
package com.bririzo.merp.ui.util.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.components.ComponentFormLabel;
import com.bririzo.merp.ui.util.components.FormActionButton;
import com.bririzo.merp.ui.util.components.FormButtonComponent;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FormTab implements Serializable {
    private String mTitle;
    private boolean mVisible;
    private ViewGroup mRoot;
    private ViewGroup mFieldContainer;
    private List<TabView> mViewHolder = new ArrayList<>();
    private List<ComponentFormLabel> mLabelHolder = new ArrayList<>();

    /**
     * Groups currently being filled during a build, innermost last; FormViewBuilder nests new
     * groups under the last entry and removes each group once it is done.
     */
    private LinkedList<ViewGroup> containerQueue = new LinkedList<>();

    private HashMap<String, Object> mModifiers = new HashMap<>();

    private List<FormButtonComponent> mTabActions = new ArrayList<>();

    /**
     * Every group that ended up with at least one child, in the order the build opened them.
     */
    private LinkedList<ViewGroup> mFieldContainers = new LinkedList<>();


    /**
     * The root is inflated with no parent, so it is not attached to any view yet; its child with
     * id content becomes the field container.
     */
    public static FormTab createTab(final LayoutInflater inflater, final String title) {
        FormTab tab = new FormTab();
        tab.mRoot = (ViewGroup) inflater.inflate(R.layout.component_form_tab, null);
        tab.mFieldContainer = (ViewGroup) tab.mRoot.findViewById(R.id.content);
        tab.mTitle = title;
        return tab;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public ViewGroup getRoot() {
        return mRoot;
    }

    public void setRoot(ViewGroup mRoot) {
        this.mRoot = mRoot;
    }

    public List<TabView> getViewHolder() {
        return mViewHolder;
    }

    public ViewGroup getFieldContainer() {
        return mFieldContainer;
    }

    public HashMap<String, Object> getModifiers() {
        return mModifiers;
    }

    /**
     * Unless the same map is passed, the previously held map is emptied in place before being
     * replaced, so anything else holding the old map sees it empty.
     */
    public void setModifiers(final HashMap<String, Object> modifiers) {
        if (this.mModifiers != modifiers) {
            this.mModifiers.clear();
        }
        this.mModifiers = modifiers;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    /**
     * List of tab buttons
     * @return buttons
     */
    public List<FormButtonComponent> getTabActions() {
        return mTabActions;
    }

    /**
     * Needs a non-null record whenever buttons exist, since its id is read for each one. The
     * active id is the record's own id. For a record with no id it is the parent's id when a
     * parent is given, and null otherwise.
     */
    public synchronized void invalidateActions(
            final ErpRecord record,
            final ErpRecord parent,
            final String model,
            final Object actionContext,
            final FormActionButton.WizardCallback wizzardCallback
            ) {

        FormActionButton action ;

        for (FormButtonComponent btnComponent : mTabActions) {
            action = btnComponent.getAction();

            action.setActionContext(actionContext);
            action.setModelObject(record);

            if (ValueHelper.isEmpty(record.getId()) && parent != null) {
                action.setActiveId(parent.getId()); // new items
            } else if (ValueHelper.isEmpty(record.getId())) {
                action.setActiveId(null); // new items
            } else {
                action.setActiveId(record.getId());
            }

            action.setModel(model);
            action.initializeCallbacks();
            action.setObjectButtonPreExecuteCallback(wizzardCallback);

            // Hide/show buttons
            updateButtonVisibility(btnComponent, record);
        }
    }

    public void updateButtonsVisibility(final ErpRecord record) {
        for (FormButtonComponent btnComponent : mTabActions) {
            updateButtonVisibility(btnComponent, record);
        }
    }

    /**
     * Visibility is reset to VISIBLE first so a button hidden for an earlier record can reappear;
     * it becomes GONE only when it has a non-empty modifier map whose invisible modifier holds for
     * the record.
     */
    public static void updateButtonVisibility(FormButtonComponent btnComponent, final ErpRecord record){
        Map<String, Object> modifiers = btnComponent.getAction().getModifiers();
        btnComponent.setVisibility(View.VISIBLE);
        if (modifiers != null && modifiers.size() > 0 &&
                ModifierHelper.checkBooleanModifier("invisible", modifiers, record)) {
            btnComponent.setVisibility(View.GONE);
        }
    }

    public LinkedList<ViewGroup> getContainerQueue() {
        return containerQueue;
    }

    public LinkedList<ViewGroup> getFieldContainers() {
        return mFieldContainers;
    }

    /**
     * List of all labels created for this tab
     * @return labels
     */
    public List<ComponentFormLabel> getLabelHolder() {
        return mLabelHolder;
    }

    /**
     * Labels with empty modifiers stay visible; the others become GONE when their invisible
     * modifier holds for the record.
     */
    public void invalidateLabels(ErpRecord record) {
        for(ComponentFormLabel label : mLabelHolder){
            final HashMap<String, Object> modifiers = label.getLabel().getModifiers();
            boolean invisible = !ValueHelper.isEmpty(modifiers) && ModifierHelper.checkBooleanModifier("invisible", modifiers, record);
            label.setVisibility(invisible  ? View.GONE : View.VISIBLE);
        }
    }
}
