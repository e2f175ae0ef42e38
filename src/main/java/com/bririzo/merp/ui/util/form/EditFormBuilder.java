/*
 * Walks a tree of form elements and builds editable field views grouped into tabs. createFormTabs
 * starts with a main tab and recurses through createFormComponents. Each container gets its own
 * form group view, notebook pages become further tabs, and fields, labels and buttons are inflated
 * into the group being filled. Each tab's container queue holds the groups still open, so nested
 * calls find their parent, and groups left without children are dropped. Each inflated field view
 * is registered in its tab's view holder under the field name and tagged with its FormField.
 */
package com.bririzo.merp.ui.util.form;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.ComponentFormLabel;
import com.bririzo.merp.ui.util.components.DateFieldPicker;
import com.bririzo.merp.ui.util.components.EditCheckBox;
import com.bririzo.merp.ui.util.components.EditReferenceField;
import com.bririzo.merp.ui.util.components.EditRelationFieldToOne;
import com.bririzo.merp.ui.util.components.EditSelectionField;
import com.bririzo.merp.ui.util.components.FormActionButton;
import com.bririzo.merp.ui.util.components.FormButtonComponent;
import com.bririzo.merp.ui.util.components.m2m.EditRelationFieldToMany;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.ui.widgets.binary.view.EditBinaryField;
import com.bririzo.merp.ui.widgets.text.view.EditTextField;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class helps to generate editable form UI from form elements and field definitions
 * Form produces FormTab object which contains elements per tab and UI and logical state objects for operations with it
 */
public class EditFormBuilder implements Serializable {
    /**
     * The constructor copies the builder's list and map, so later changes to those collections do
     * not reach this builder; the elements and ErpField objects are shared.
     */
    private final HashMap<String, ErpField> mFieldDefinitions;
    private final ArrayList<FormElement> mElements;

    public static EditFormBuilder createFromBuilder(FormViewBuilder builder){
        return new EditFormBuilder(builder.getElements(), builder.getFieldDefinitions());
    }
    private EditFormBuilder(List<FormElement> elements, Map<String, ErpField> fieldDefinitions){
        mElements = new ArrayList<>(elements);
        mFieldDefinitions = new HashMap<>(fieldDefinitions);
    }

    public Map<String, ErpField> getFieldDefinitions() {
        return mFieldDefinitions;
    }

    /**
     * Creates form tabs from view builder
     * Form tab - container of actual field view (FormTab.containerQueue)
     */
    public List<FormTab> createFormTabs(LayoutInflater inflater){
        List<FormTab> tabs = new ArrayList<>();
        // The main tab is always first in the result; notebook pages are appended after it in the
        // order the walk reaches them.
        FormTab tab = FormTab.createTab(inflater, inflater.getContext().getString(R.string.form_tab_main));
        tabs.add(tab);
        // A null container means the top-level element list, and a null parent makes the group
        // resolve its parent from the tab.
        createFormComponents(inflater, null, null, tab, tabs);

        return tabs;
    }

    /**
     * Fill tab with fields
     */
    private void createFormComponents(LayoutInflater inflater,
                                      ViewGroup parent,
                                      FormElementContainer componentBuilder,
                                      FormTab tab,
                                      List<FormTab> tabs){
        // Stack of form groups still open in this tab. The last entry is the group that nested
        // containers attach to.
        final LinkedList<ViewGroup> containerQueue = tab.getContainerQueue();

        // Get direct parent for inflation
        ViewGroup container = tab.getFieldContainer();
        // When nested, the innermost open group is the parent; at the top of a tab it is the tab's
        // field container.
        if (containerQueue.size() > 0) {
            container = containerQueue.getLast();
        }
        // Only createFormButton passes an explicit parent, which is the button's own elements
        // container.
        if (parent == null) {
            parent = container;
        }

        // Inflated without attaching, because it is only added to the parent at the end if it
        // received children.
        ViewGroup formGroup = (ViewGroup) inflater.inflate(R.layout.component_form_group, parent, false);
        containerQueue.add(formGroup);

        List<FormElement> children;
        if (componentBuilder == null) {
            children = mElements;
            // Set empty modifiers on default container
            formGroup.setTag(new HashMap<String, Boolean>());

        } else {
            children = componentBuilder.getChildren();

            // Set modifiers from builder
            formGroup.setTag(componentBuilder.getModifiers());
        }

        // Registered before its children are built and removed again below if it stays empty.
        tab.getFieldContainers().add(formGroup);

        // Children are rendered in list order. ButtonContainer must be checked before
        // FormElementContainer because it is a subclass; in the other order buttons would be built
        // as plain groups.
        for (FormElement element : children) {
            if (element instanceof ButtonContainer) {
                createFormButton(inflater, (ButtonContainer) element, formGroup, tab, tabs);

            } else if (element instanceof FormElementContainer) {
                // A null parent makes the nested group attach to this formGroup, since this group
                // is now last in the queue.
                createFormComponents(inflater, null, (FormElementContainer) element, tab, tabs);

            } else if (element instanceof Notebook) {
                // Handle tab view
                Notebook notebook = (Notebook) element;
                // Each page starts a new tab with its own container queue instead of filling this
                // group. A notebook inside a page appends more tabs to the same list.
                for (Page page : notebook.getPages()) {
                    FormTab notebookTab = FormTab.createTab(inflater, page.getTitle());
                    notebookTab.setModifiers(page.getModifiers());
                    tabs.add(notebookTab);
                    createFormComponents(inflater, null, page, notebookTab, tabs);
                }

            } else if (element instanceof FormField) {
                createField(inflater, (FormField) element, formGroup, tab);

            } else if (element instanceof FormLabel) {
                createLabel(inflater, (FormLabel) element, formGroup, tab);
            }
        }

        // A group with no children is never attached. For example, a group whose fields all lack
        // definitions ends up empty, because createField returns without adding a view. A nested
        // group that was attached counts as a child, so its parent is kept.
        if (formGroup.getChildCount() < 1) tab.getFieldContainers().remove(formGroup);
        else parent.addView(formGroup);

        // Pops this group, so later siblings at the outer level attach to the outer group again.
        containerQueue.remove(formGroup);
    }

    public List<FormElement> getElements(){
        return mElements;
    }

    private void createLabel(LayoutInflater inflater, FormLabel definition, ViewGroup container, FormTab tab) {
        @SuppressWarnings("unchecked")
        ComponentFormLabel label = (ComponentFormLabel) inflater
                .inflate(R.layout.component_form_label, container, false);
        label.setLabel(definition);
        container.addView(label);
        // Labels are kept separately from input fields in the tab's label holder.
        tab.getLabelHolder().add(label);
    }

    private void createFormButton(LayoutInflater layoutInflater,
                                     ButtonContainer buttonDefinition,
                                     ViewGroup container, FormTab tab,
                                     List<FormTab> tabs) {
        FormButton primaryButton = buttonDefinition.getPrimaryButton();

        // Create action button
        FormActionButton button = new FormActionButton(layoutInflater.getContext());
        button.setButtonDefinition(primaryButton);

        // Inflate button layout
        int layoutID = R.layout.component_form_complex_button;
        // A button with child elements uses the complex layout, which provides the elements
        // container filled below; a button without children uses the plain layout.
        if (buttonDefinition.getChildren().isEmpty()) {
            layoutID = R.layout.component_form_button;
        }
        FormButtonComponent buttonComponent = (FormButtonComponent) layoutInflater
                .inflate(layoutID, container, false);
        buttonComponent.setAction(button);

        // Register button for tab state preservation
        tab.getTabActions().add(buttonComponent);
        // Add button into tab
        container.addView(buttonComponent);

        // If the button has content
        if (!buttonDefinition.getChildren().isEmpty()) {
            // Inflate the content inside button
            createFormComponents(layoutInflater, buttonComponent.getElementsContainer(),
                    buttonDefinition, tab, tabs);
        }
    }

    /**
     * Main field creation method.
     * Here we inflate the UI view matching the field type and register it in the tab
     */
    private void createField(LayoutInflater layoutInflater,
                             FormField fieldDefinition,
                             ViewGroup container,
                             FormTab tab){
        // The FormField name is the key into the field definitions and into the tab's view holder.
        String fieldName = fieldDefinition.getName();
        List<TabView> holder = tab.getViewHolder();

        ErpField definition = getFieldDefinitions().get(fieldName);
        // Fields with no definition produce no view and no holder entry.
        if (definition == null) return;

        ErpFieldType type = definition.getFieldType();
        // A non-empty custom label from the form overrides the field's own name.
        String name = ValueHelper.isEmpty(fieldDefinition.getCustomLabel())
                ? definition.getName()
                : fieldDefinition.getCustomLabel();

        // Each case inflates a type-specific view against the container, titles it, registers it
        // under the field name, tags it with the FormField and adds it to the container.
        switch (type) {
            case BOOLEAN:
                EditCheckBox editCheckBox = (EditCheckBox) layoutInflater
                        .inflate(R.layout.component_form_edit_checkbox, container, false);
                editCheckBox.setLabel(name);
                holder.add(new TabView(fieldName, editCheckBox));
                editCheckBox.setTag(fieldDefinition);
                container.addView(editCheckBox);
                break;
            case CHAR:
            // All numeric and monetary types share the char edit layout; their differences come
            // from the definition passed to setDefinition.
            case INT:
            case FLOAT:
            case INTEGER:
            case MONETARY:
                EditTextField editField = (EditTextField) layoutInflater
                        .inflate(R.layout.component_form_edit_char, container, false);
                editField.setDefinition(definition, fieldDefinition);
                editField.getTitleView().setText(name);
                holder.add(new TabView(fieldName, editField));
                editField.setTag(fieldDefinition);
                container.addView(editField);
                break;
            case MANY_2_ONE:
            case ONE_2_ONE:
                EditRelationFieldToOne m2oField = (EditRelationFieldToOne) layoutInflater
                        .inflate(R.layout.component_form_edit_relation_2_one, container, false);
                m2oField.init(definition, fieldDefinition, fieldDefinition.getWidget());
                m2oField.getTitleView().setText(name);
                holder.add(new TabView(fieldName, m2oField));
                m2oField.setTag(fieldDefinition);
                container.addView(m2oField);
                break;
            case MANY_2_MANY:
            case ONE_2_MANY:
                FormWidget widget = fieldDefinition.getWidget();

                // Mail thread widgets are not shown in edit forms
                if (widget == FormWidget.M2M_MAIL_TREAD) break;

                EditRelationFieldToMany relationFieldToMany = (EditRelationFieldToMany) layoutInflater
                        .inflate(R.layout.component_form_edit_relation_2_many, container, false);
                relationFieldToMany.setDefinition(definition);
                relationFieldToMany.setField(fieldDefinition);
                relationFieldToMany.setWidget(widget);
                relationFieldToMany.getTitle().setText(name);
                TreeViewBuilder viewBuilder = null;
                for (ViewType mode : ViewType.values()) {
                    ErpDataset template = definition.getViews().get(mode.getName());
                    if (template != null) {
                        switch (mode) {
                            case LIST:
                            case TREE:
                                viewBuilder = TreeViewBuilder.builderFromTemplate(template);
                                break;
                            default:
                                break;
                        }
                        if (viewBuilder != null) break;
                    }
                }

                // Registered only after the title and definition are set, so holder consumers see
                // a configured view.
                holder.add(new TabView(fieldName, relationFieldToMany));

                relationFieldToMany.setTag(fieldDefinition);
                container.addView(relationFieldToMany);
                break;
            case HTML:
            case TEXT:
                EditTextField editTextField = (EditTextField) layoutInflater
                        .inflate(R.layout.component_form_edit_text, container, false);
                editTextField.setDefinition(definition, fieldDefinition);
                editTextField.getTitleView().setText(name);
                // Only the text and HTML editors get the form placeholder as a hint.
                editTextField.getInputView().setHint(fieldDefinition.getPlaceholder());
                holder.add(new TabView(fieldName, editTextField));

                editTextField.setTag(fieldDefinition);
                container.addView(editTextField);
                break;
            case DATE:
            case DATE_TIME:
                DateFieldPicker dateFieldPicker = (DateFieldPicker) layoutInflater
                        .inflate(R.layout.component_form_edit_date, container, false);
                dateFieldPicker.setDefinition(definition);
                dateFieldPicker.getLabel().setText(name);
                holder.add(new TabView(fieldName, dateFieldPicker));

                dateFieldPicker.setTag(fieldDefinition);
                container.addView(dateFieldPicker);
                break;
            case REFERENCE:
                EditReferenceField referenceField = (EditReferenceField) layoutInflater
                        .inflate(R.layout.component_form_edit_reference, container, false);
                referenceField.setCaption(name);
                referenceField.init(definition, fieldDefinition);
                holder.add(new TabView(fieldName, referenceField));
                referenceField.setTag(fieldDefinition);
                container.addView(referenceField);
                break;
            case SELECTION:
                EditSelectionField selectionField = (EditSelectionField) layoutInflater
                        .inflate(R.layout.component_form_edit_selection, container, false);
                selectionField.setCaption(name);
                selectionField.init(definition, fieldDefinition);
                holder.add(new TabView(fieldName, selectionField));
                selectionField.setTag(fieldDefinition);
                container.addView(selectionField);
                break;
            case BINARY:
                EditBinaryField editBinaryField = (EditBinaryField) layoutInflater
                        .inflate(R.layout.component_form_edit_binary, container, false);
                editBinaryField.setDefinition(definition);
                editBinaryField.setField(fieldDefinition);
                editBinaryField.setCaption(name);
                holder.add(new TabView(fieldName, editBinaryField));
                editBinaryField.setTag(fieldDefinition);
                container.addView(editBinaryField);
                break;
            // Any field type not listed above gets no view and is left out of the holder.
            default:
                break;
        }
    }
}
