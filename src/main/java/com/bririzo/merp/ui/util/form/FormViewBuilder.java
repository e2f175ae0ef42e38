/*
 * Turns a dataset's form layout into Android views grouped in tabs. A builder is made either by
 * parsing the dataset's arch XML into a FormTemplate or by turning each field of a tree view into
 * a flat form field. Either way it keeps the template and the dataset, whose field definitions
 * choose each field's widget. create then walks the template depth-first: groups nest through the
 * tab's container queue, each notebook page becomes an extra tab appended after the main one, and
 * every field, label and button view is registered on its tab for later updates.
 */
package com.bririzo.merp.ui.util.form;

import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.ComponentFormLabel;
import com.bririzo.merp.ui.util.components.FormActionButton;
import com.bririzo.merp.ui.util.components.FormButtonComponent;
import com.bririzo.merp.ui.util.components.RelationFieldToOne;
import com.bririzo.merp.ui.util.components.ViewReferenceField;
import com.bririzo.merp.ui.util.components.ViewSelectionField;
import com.bririzo.merp.ui.util.components.m2m.RelationFieldToMany;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.ui.widgets.binary.view.BinaryFieldView;
import com.bririzo.merp.ui.widgets.text.view.ViewTextField;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FormViewBuilder implements Serializable{
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private final FormTemplate mTemplate;
    private final ErpDataset mDataSet;

    public static FormViewBuilder builderFromTemplate(final ErpDataset dataSet) {
        try {
            // The XML declaration is prepended to the arch, and the parser is given a null
            // encoding so it takes the encoding from that declaration.
            String strXML = XML_HEADER + dataSet.getArch();
            XmlPullParser parser = Xml.newPullParser();
            ByteArrayInputStream bais = new ByteArrayInputStream(strXML.getBytes());

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(bais, null);
            // Prepare parser
            parser.nextTag();

            // Parsing starts at the root start tag, where nextTag above leaves the parser.
            FormTemplate template = FormXmlParser.parse(parser);

            return new FormViewBuilder(template, dataSet);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each tree column becomes one top-level FormField, in tree order, copying name, modifiers,
     * context, domain, on-change function, widget and barcode settings; no containers, buttons or
     * labels are made. The tree's arch attributes are copied and its dataset is kept, so field
     * lookups use the tree's definitions.
     */
    public static FormViewBuilder builderFromTreeBuilder(final TreeViewBuilder treeViewBuilder){
        treeViewBuilder.getFieldDefinitions();

        FormTemplate template = new FormTemplate();
        List<FormElement> elements = template.getElements();

        // generate components from tree
        FormField field;
        for(TreeViewBuilder.TreeField treeField : treeViewBuilder.getTree().getFields()){
            field = new FormField();
            field.setName(treeField.getName());
            field.setModifiers(treeField.getModifiers());
            field.setContext(treeField.getContext());
            field.setDomain(treeField.getDomain());
            field.setOnChangeFunction(treeField.getOnChangeFunction());
            field.setWidget(treeField.getWidgetName());
            field.setBarcodeSettings(treeField.getBarcodeSettings());
            elements.add(field);
        }

        template.getArchAttrs().putAll(treeViewBuilder.getTree().getArchAttrs());

        return new FormViewBuilder(template, treeViewBuilder.getDataSet());
    }

    private FormViewBuilder(FormTemplate template, final ErpDataset dataSet) {
        this.mTemplate = template;
        this.mDataSet = dataSet;
    }

    /**
     * Create list of tabs with components
     */
    public List<FormTab> create(final LayoutInflater inflater){
        List<FormTab> container = new ArrayList<>();
        // The main tab is always first in the returned list; notebook pages met during the walk
        // append their tabs after it, in the order they are reached.
        FormTab tab = FormTab.createTab(inflater, inflater.getContext().getString(R.string.form_tab_main));
        container.add(tab);
        // A null container and element start the walk at the template's top-level elements, inside
        // the main tab's content view.
        createFormComponents(inflater, null, null, tab, container);
        return container;
    }

    /**
     * Searches depth-first and returns matches in document order. Each element is handled by the
     * first type check it matches. A ButtonContainer is added when its primary button has the
     * name, and its children are then searched. Plain containers and notebook pages are only
     * searched, and a FormField is added on a name match. fieldName must not be null, since equals
     * is called on it.
     */
    public List<FormElement> findElementsNamed(String fieldName, final List<FormElement> elements){
        List<FormElement> result = new ArrayList<>();
        for(FormElement element : elements){
            if(element instanceof ButtonContainer){
                ButtonContainer container = (ButtonContainer) element;
                if(fieldName.equals(container.getPrimaryButton().getName())){
                    result.add(element);
                }
                result.addAll(findElementsNamed(fieldName, container.getChildren()));
            } else if(element instanceof FormElementContainer){
                FormElementContainer container = (FormElementContainer) element;
                result.addAll(findElementsNamed(fieldName, container.getChildren()));
            }else if(element instanceof Notebook){
                Notebook notebook = (Notebook) element;
                for(Page page : notebook.getPages()){
                    result.addAll(findElementsNamed(fieldName, page.getChildren()));
                }
            } else if(element instanceof FormField){
                if(fieldName.equals(((FormField) element).getName())){
                    result.add(element);
                }
            }
        }

        return result;
    }

    /**
     * Create mERP form components field form elements
     */
    private void createFormComponents(LayoutInflater inflater, ViewGroup container, FormElementContainer containerElement, final FormTab tab, List<FormTab> tabs) {
        // When no parent is passed, this call's group goes into the innermost group still being
        // built on this tab, or into the tab's content view when the queue is empty. Example: a
        // top-level group G0 is queued; a nested container then finds G0 last and places its group
        // G1 inside G0.
        LinkedList<ViewGroup> containerQueue = tab.getContainerQueue();
        ViewGroup fieldRoot = tab.getFieldContainer();
        if (containerQueue.size() > 0) {
            fieldRoot = containerQueue.getLast(); // get last level container
        }
        // in case of direct call to this method
        if (container == null) {
            container = fieldRoot;
        }

        // Create group (container for pairs: label + field)
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.component_form_group, container, false);
        // The group is inflated without attaching so it can be dropped if it stays empty; queuing
        // it makes nested calls place their groups inside it.
        containerQueue.add(group);

        // Add field into group
        List<FormElement> elements;
        if (containerElement == null) {
            elements = mTemplate.getElements();
            group.setTag(new HashMap<String, Object>()); // empty modifiers
        } else {
            elements = containerElement.getChildren();
            group.setTag(containerElement.getModifiers()); // existing modifiers
        }

        FormField field;

        // It is registered before its children are built, so field containers are listed parent
        // before child.
        tab.getFieldContainers().add(group);

        // Each element goes to the first matching branch, so the order of these checks decides how
        // subtypes are handled.
        for (FormElement element : elements) {
            if (element instanceof ButtonContainer) {
                createFormButton(inflater, (ButtonContainer) element, group, tab, tabs);
                continue;
            }
            if (element instanceof FormElementContainer) {
                FormElementContainer nested = (FormElementContainer) element;
                createFormComponents(inflater, null, nested, tab, tabs);
                continue;
            }
            // Each page gets its own tab with the page's modifiers, appended to the shared list.
            // It is built from that tab's empty queue, so page content lands in the new tab's
            // content view, not in the current group.
            if (element instanceof Notebook) {
                Notebook notebook = (Notebook) element;
                for (Page page : notebook.getPages()) {
                    FormTab childTab = FormTab.createTab(inflater, page.getTitle());
                    childTab.setModifiers(page.getModifiers());
                    tabs.add(childTab);
                    createFormComponents(inflater, null, page, childTab, tabs);
                }
                continue;
            }
            if (element instanceof FormField) {
                field = (FormField) element;
                createField(inflater, field, group, tab);
                continue;
            }
            if(element instanceof FormLabel){
                createLabel(inflater, (FormLabel)element, group, tab);
            }
        }

        // Check container status
        if (group.getChildCount() < 1) {
            tab.getFieldContainers().remove(group);
        } else {
            container.addView(group);
        }

        // Removing the group keeps the queue's last entry pointing at the enclosing group for the
        // caller's remaining elements.
        containerQueue.remove(group);
    }

    /**
     * Create form button component
     *
     */
    private void createFormButton(LayoutInflater inflater, ButtonContainer container, ViewGroup group, final FormTab tab, List<FormTab> tabs) {
        // A button with no child elements uses the simple layout. One with children uses the
        // complex layout, and its children are built into the button's own elements container
        // inside a new group.
        FormButton def = container.getPrimaryButton();
        FormActionButton action = new FormActionButton(inflater.getContext());
        (action).setButtonDefinition(def);
        FormButtonComponent formButton = (FormButtonComponent) inflater.inflate(container.getChildren().isEmpty() ?
                        R.layout.component_form_button : R.layout.component_form_complex_button,
                group, false);
        formButton.setAction(action);
        // Registering the button on the tab lets invalidateActions and the visibility updates
        // reach it later.
        tab.getTabActions().add(formButton);
        group.addView(formButton);
        if (!container.getChildren().isEmpty()) {
            createFormComponents(inflater, formButton.getElementsContainer(), container, tab, tabs);
        }
    }

    /**
     * Labels are registered on the tab so invalidateLabels can show or hide them per record.
     */
    private void createLabel(LayoutInflater inflater, FormLabel element, ViewGroup group, final FormTab tab) {
        ComponentFormLabel labelView = (ComponentFormLabel) inflater.inflate(R.layout.component_form_label, group, false);
        labelView.setLabel(element);
        group.addView(labelView);
        tab.getLabelHolder().add(labelView);
    }

    /**
     * Create mERP form field component
     */
    private void createField(LayoutInflater inflater, FormField field, ViewGroup container, final FormTab tab) {
        // Fields with no definition in the dataset are skipped silently. The label is the field's
        // custom label when set, else the definition's name.
        ErpField fDef = getFieldDefinitions().get(field.getName());
        View fieldView = null;

        if (fDef == null){
            return; // skip
        }

        String customLabel = ValueHelper.isEmpty(field.getCustomLabel()) ?
                fDef.getName() : field.getCustomLabel();

        final ErpFieldType type = fDef.getFieldType();
        // The definition's type picks the layout. RELATED, FUNCTIONAL, PROPERTY and UNKNOWN, like
        // any type not listed here, leave no view, so the field is dropped.
        switch (type){
            case MANY_2_ONE:
            case ONE_2_ONE: {
                fieldView = inflater.inflate(R.layout.component_form_relation_2_one, container, false);
                break;
            }
            case BOOLEAN: {
                fieldView = inflater.inflate(R.layout.component_form_checkbox, container, false);
                break;
            }
            case SELECTION: {
                fieldView = inflater.inflate(R.layout.component_form_selection, container, false);
                break;
            }
            case REFERENCE: {
                fieldView = inflater.inflate(R.layout.component_form_reference, container, false);
                break;
            }
            case MANY_2_MANY:
            case ONE_2_MANY:{
                fieldView = createToManyFieldView(inflater, fDef, container);
                break;
            }
            case CHAR:
            case MONETARY:
            case FLOAT:
            case INTEGER:
            case INT:
            case DATE:
            case DATE_TIME:{
                fieldView = inflater.inflate(R.layout.component_form_textview, container, false);
                break;
            }
            // Text and HTML share one multi-line layout capped at 65 visible lines.
            case TEXT: {
                fieldView = inflater.inflate(R.layout.component_form_textview_text_html, container, false);
                TextView txtView = (TextView) fieldView.findViewById(R.id.value);
                txtView.setSingleLine(false);
                txtView.setMaxLines(65); // set any = 65
                break;
            }
            case HTML: {
                fieldView = inflater.inflate(R.layout.component_form_textview_text_html, container, false);
                TextView txtView = (TextView) fieldView.findViewById(R.id.value);
                txtView.setSingleLine(false);
                txtView.setMaxLines(65);
                break;
            }
            case BINARY: {
                fieldView = inflater.inflate(R.layout.component_form_binary, container, false);
                break;
            }
            case RELATED:
            case FUNCTIONAL:
            case PROPERTY:
            case UNKNOWN:
                Log.d("mERP", "Skip creation of field: " + field.getName() + " of type: " + type);

                break;
        }

        if(fieldView == null){
            return;
        }

        // Assign label
        if (type == ErpFieldType.REFERENCE) {
            TextView label = (TextView) fieldView.findViewById(R.id.label);
            label.setText(customLabel);
        }
        if (type == ErpFieldType.SELECTION) {
            TextView label = (TextView) fieldView.findViewById(R.id.label);
            label.setText(customLabel);
        }
        if (type == ErpFieldType.BOOLEAN) {
            TextView label = (TextView) fieldView.findViewById(R.id.label);
            label.setText(customLabel);
        }
        // To-one views are cast directly, so their layout must inflate a RelationFieldToOne.
        if (type == ErpFieldType.MANY_2_ONE || type == ErpFieldType.ONE_2_ONE) {
            RelationFieldToOne relation = (RelationFieldToOne) fieldView;
            relation.getLabel().setText(customLabel);
            relation.setDefinition(fDef);
            relation.setField(field);
            relation.setFieldName(field.getName());
            relation.setWidget(field.getWidget());
        }

        if(fieldView instanceof ViewTextField){
            ViewTextField textField = (ViewTextField) fieldView;
            textField.setDefinition(fDef);
            textField.setWidget(field.getWidget());
            textField.getTitleView().setText(customLabel);
        }

        if(fieldView instanceof ViewSelectionField){
            ViewSelectionField selectionField = (ViewSelectionField) fieldView;
            selectionField.setField(field);
            selectionField.setDefinition(fDef);
            selectionField.setWidget(field.getWidget());
            selectionField.setFieldName(field.getName());
        }

        if(fieldView instanceof ViewReferenceField){
            ViewReferenceField refField = (ViewReferenceField) fieldView;
            refField.setField(field);
            refField.setDefinition(fDef);
            refField.setWidget(field.getWidget());
            refField.setFieldName(field.getName());
        }

        if(fieldView instanceof RelationFieldToMany){
            RelationFieldToMany m2m = (RelationFieldToMany) fieldView;
            m2m.setDefinition(fDef);
            m2m.setWidget(field.getWidget());
        }

        if(fieldView instanceof BinaryFieldView){
            BinaryFieldView binView = (BinaryFieldView) fieldView;
            binView.setDefinition(fDef);
            binView.setField(field);
            binView.setCaption(customLabel);
        }

        // True field name
        tab.getViewHolder().add(new TabView(field.getName(), fieldView));
        // The view is registered on the tab under the field's own name and tagged with its
        // FormField, then attached last, after all setup.
        fieldView.setTag(field);

        // Add created field view into container
        container.addView(fieldView);
    }

    /**
     * Checks view types in ViewType order, skipping types the definition has no template for. It
     * stops at the first TREE or LIST template, from which a TreeViewBuilder is built. The
     * returned view receives only the field definition.
     */
    private View createToManyFieldView(LayoutInflater inflater, ErpField field, ViewGroup container) {
        HashMap<String, ErpDataset> views = field.getViews();

        RelationFieldToMany related = (RelationFieldToMany) inflater.inflate(R.layout.component_form_relation_2_many,
                container, false);

        TreeViewBuilder treeBuilder = null;
        for (ViewType viewType : ViewType.values()) {
            ErpDataset viewTemplate = views.get(viewType.getName());
            if (viewTemplate == null) {
                // skip not existed view types
                continue;
            }

            switch (viewType) {
                case TREE:
                case LIST:
                    treeBuilder = TreeViewBuilder.builderFromTemplate(viewTemplate);
                    break;
                default:
                    break;
            }

            if(treeBuilder != null){
                break; // break if any builder defined
            }
        }

        related.setDefinition(field);
        return related;
    }

    public List<FormElement> getElements() {
        return mTemplate.getElements();
    }

    public FormTemplate getTemplate() {
        return mTemplate;
    }

    /**
     * Definitions are keyed by field name; createField looks fields up here.
     */
    public Map<String, ErpField> getFieldDefinitions() {
        return mDataSet.getFields();
    }

    public ErpDataset getDataSet() {
        return mDataSet;
    }

    /**
     * Scans only the given list, not nested elements, and returns true at the first
     * ButtonContainer whose primary button is neither flagged invisible nor hidden by its
     * invisible modifier for the record. An empty list, or one with no such button, gives false.
     */
    public static boolean checkButtonAvailability(List<FormElement> elements, final ErpRecord record) {
        // iterate over all form components:
        // find all buttons, check invisibility, if yes, button not active
        for (FormElement element : elements) {
            if (element instanceof ButtonContainer) {
                ButtonContainer container = (ButtonContainer) element;
                FormButton button = container.getPrimaryButton();

                // check invisibility
                boolean invisible = button.isInvisible();
                if(!invisible && !ModifierHelper.checkBooleanModifier("invisible", button.getModifiers(), record)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parsed form layout: top-level elements in document order and boolean arch attributes keyed
     * by name.
     */
    public static class FormTemplate implements Serializable{

        private List<FormElement> mElements = new ArrayList<>();
        private HashMap<String, Boolean> mArchAttrs = new HashMap<>();

        public List<FormElement> getElements() {
            return mElements;
        }

        public HashMap<String, Boolean> getArchAttrs() {
            return mArchAttrs;
        }
    }
}
