/*
 * Turns a form-view XML document, read through a pull parser sitting on the root form element,
 * into a FormTemplate tree of labels, fields, buttons, containers, notebooks and pages. A single
 * pass tracks element depth. It keeps a stack of open containers so each new element is appended
 * to the innermost one, or to the top-level list. A separate stack of open notebooks is kept for
 * page elements to attach to. Caption text from label elements and string attributes is gathered
 * by field name and applied only after the whole tree is built, when mail-thread widget fields are
 * also moved to the end of their list. Containers that end up with no children are dropped when
 * their closing tag is read.
 */
package com.bririzo.merp.ui.util.form;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.ui.scan.model.BarcodeSettings;
import com.bririzo.merp.ui.scan.util.BarcodeType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormXmlParser {
    /**
     * Expects the parser on the form start tag and returns once the matching end tag has been
     * consumed. A page outside any notebook raises a RuntimeException. XML errors from the parser
     * and malformed modifiers JSON from Gson propagate to the caller.
     */
    protected static FormViewBuilder.FormTemplate parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        FormViewBuilder.FormTemplate template = new FormViewBuilder.FormTemplate();
        List<FormElement> elements = template.getElements();

        parser.require(XmlPullParser.START_TAG, null, "form");

        String[] actionAttributes = new String[]{
                "create", "edit", "delete"
        };
        for (String attrName : actionAttributes) {
            String value = parser.getAttributeValue(null, attrName);
            if (!ValueHelper.isEmpty(value)) {
                // Each of create, edit and delete is stored only when present. It becomes true for
                // "1" or for "true" in any letter case, so "0", "false" or "yes" all store false.
                template.getArchAttrs().put(attrName, "1".equals(value) || Boolean.parseBoolean(value));
            }
        }

        // Maps a field name to the caption shown for it. It is fed by label elements that have
        // both for and string, and by string attributes on fields and buttons; whichever comes
        // last in the document wins for a given name.
        HashMap<String, String> labelLookup = new HashMap<>();

        // The innermost open container is the last entry. Groups, sheets, headers, divs, pages and
        // button wrappers are pushed on their start tag and popped on their closing tag.
        LinkedList<FormElementContainer> formElementContainerStack = new LinkedList<>();
        // Open notebooks, innermost last; each page attaches to the last one.
        LinkedList<Notebook> notebooks = new LinkedList<>();
        Gson gson = GsonHelper.getGson();

        // Attributes whose names are not in this list are only logged as warnings, not rejected.
        List<String> knownAttributes = Arrays.asList("string", "special", "type", "states", "name", "context", "widget",
                "on_change", "domain", "invisible", "readonly", "placeholder", "statusbar_visible", "modifiers", "attrs",
                "confirm", "class", "barcode_type", "barcode_field");

        // Starts at 1 for the form tag already read and reaches 0 when the closing form tag is
        // consumed, which ends the loop. Text events leave depth unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;

                    // A label with both for and string only records caption text for that field. A
                    // label with string but no for becomes a visible FormLabel element. A label
                    // without string is ignored.
                    if ("label".equals(parser.getName())) {
                        String forValue = parser.getAttributeValue(null, "for");
                        String stringValue = parser.getAttributeValue(null, "string");

                        if (!ValueHelper.isEmpty(forValue) && !ValueHelper.isEmpty(stringValue)) {
                            labelLookup.put(forValue, stringValue);
                        }

                        if (ValueHelper.isEmpty(forValue) && !ValueHelper.isEmpty(stringValue)) {
                            FormLabel label = new FormLabel(stringValue);
                            setModifiers(label, parser, gson);

                            if (formElementContainerStack.size() > 0) {
                                formElementContainerStack.getLast().getChildren().add(label);
                            } else {
                                elements.add(label);
                            }

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);

                                if ("for".equals(attrName) || "string".equals(attrName)) {
                                    continue;
                                }

                                Log.w("mERP", "Unhandled label attribute: " + attrName + "=" + attrValue);
                            }
                        }
                    }

                    // A button is built as a FormButton wrapped in a ButtonContainer, so tags
                    // nested inside the button land in that container. Plain fields are leaves and
                    // are not pushed on the stack.
                    if ("field".equals(parser.getName()) || "button".equals(parser.getName())) {
                        FormField formField;
                        ButtonContainer buttonContainer = null;

                        if ("button".equals(parser.getName())) {
                            FormButton button = new FormButton();
                            formField = button;
                            button.setCaption(parser.getAttributeValue(null, "string"));
                            button.setSpecial(parser.getAttributeValue(null, "special"));
                            button.setType(parser.getAttributeValue(null, "type"));
                            button.setStates(parser.getAttributeValue(null, "states"));
                            button.setConfirm(parser.getAttributeValue(null, "confirm"));

                            buttonContainer = new ButtonContainer();
                            buttonContainer.setPrimaryButton(button);
                        } else {
                            formField = new FormField();
                        }

                        formField.setName(parser.getAttributeValue(null, "name"));
                        setModifiers(formField, parser, gson);

                        String context = parser.getAttributeValue(null, "context");
                        if (!ValueHelper.isEmpty(context)) {
                            formField.setContext(context);
                        }

                        String filename = parser.getAttributeValue(null, "filename");
                        if (!ValueHelper.isEmpty(filename)) {
                            formField.setFilename(filename);
                        }

                        String widgetValue = parser.getAttributeValue(null, "widget");
                        if (!ValueHelper.isEmpty(widgetValue)) {
                            formField.setWidget(widgetValue);
                        }

                        String onChange = parser.getAttributeValue(null, "on_change");
                        if (!ValueHelper.isEmpty(onChange)) {
                            formField.setOnChangeFunction(onChange);
                        }

                        String domain = parser.getAttributeValue(null, "domain");
                        if (!ValueHelper.isEmpty(domain)) {
                            formField.setDomain(domain);
                        }

                        // Captions are not set on the field directly but go through labelLookup,
                        // so a later label element for the same name replaces this one.
                        String stringValue = parser.getAttributeValue(null, "string");
                        if (!ValueHelper.isEmpty(stringValue)) {
                            labelLookup.put(formField.getName(), stringValue);
                        }

                        // Only the exact value "1" makes a field invisible. Readonly below changes
                        // only when the attribute is present; otherwise the FormField default
                        // stays.
                        formField.setInvisible("1".equals(parser.getAttributeValue(null, "invisible")));
                        String readOnly = parser.getAttributeValue(null, "readonly");
                        if (!ValueHelper.isEmpty(readOnly)) {
                            formField.setReadonly("1".equals(readOnly));
                        }
                        formField.setPlaceholder(parser.getAttributeValue(null, "placeholder"));

                        String statusBarVisibleStates = parser.getAttributeValue(null, "statusbar_visible");
                        if (!ValueHelper.isEmpty(statusBarVisibleStates)) {
                            // Splits on commas without trimming: "draft,done" gives draft and
                            // done, while "draft, done" keeps the leading space in " done".
                            String[] states = statusBarVisibleStates.split(",");
                            formField.getStatusBarVisibleStates().addAll(Arrays.asList(states));
                        }

                        // Barcode settings are attached to every field and button, even when
                        // neither barcode attribute is present.
                        extractBarcodeFields(parser, formField);

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attrName = parser.getAttributeName(i);
                            if (!knownAttributes.contains(attrName)) {
                                Log.w("mERP", "Unhandled field attribute: " + attrName +
                                        " with value: " + parser.getAttributeValue(i));
                            }
                        }

                        // The ButtonContainer is pushed after being added to its parent, so the
                        // matching closing button tag pops it.
                        if (buttonContainer != null) {
                            addElement(buttonContainer, elements, formElementContainerStack);
                            formElementContainerStack.add(buttonContainer);
                        } else {
                            addElement(formField, elements, formElementContainerStack);
                        }
                    }

                    // These four tags share one container type that records the tag name. Each is
                    // added to the current parent before being pushed, so later elements nest
                    // inside it.
                    if ("group".equals(parser.getName()) || "sheet".equals(parser.getName()) ||
                            "header".equals(parser.getName()) || "div".equals(parser.getName())) {
                        FormElementContainer formElementContainer = new FormElementContainer(parser.getName());
                        setModifiers(formElementContainer, parser, gson);
                        addElement(formElementContainer, elements, formElementContainerStack);
                        formElementContainerStack.add(formElementContainer);
                    }

                    // Notebooks go on their own stack, not the container stack. Elements inside a
                    // notebook but outside any page are therefore added to whatever container
                    // encloses the notebook.
                    if ("notebook".equals(parser.getName())) {
                        Notebook notebook = new Notebook();
                        setModifiers(notebook, parser, gson);
                        addElement(notebook, elements, formElementContainerStack);
                        notebooks.add(notebook);
                    }

                    if ("page".equals(parser.getName())) {
                        // Pages are pushed on the container stack so their contents nest under
                        // them, but they are registered with the innermost notebook rather than
                        // the current container.
                        Page page = new Page(parser.getName());
                        page.setTitle(parser.getAttributeValue(null, "string"));
                        setModifiers(page, parser, gson);

                        if (notebooks.size() > 0) {
                            notebooks.getLast().getPages().add(page);
                        } else {
                            Log.e("mERP", "Invalid document structure");
                            throw new RuntimeException("Invalid document structure");
                        }
                        formElementContainerStack.add(page);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    // Each tag listed here was pushed on its start tag, so popping once per
                    // closing tag keeps the stack in step.
                    if ("group".equals(parser.getName()) || "sheet".equals(parser.getName()) ||
                            "header".equals(parser.getName()) || "div".equals(parser.getName()) ||
                            "page".equals(parser.getName()) || "button".equals(parser.getName())) {
                        FormElementContainer container = formElementContainerStack.removeLast();
                        // A container left with no children is removed from where it was attached:
                        // a page from the innermost notebook, any other from the new innermost
                        // container or the top-level list. ButtonContainers stay even when empty
                        // because they hold the button itself.
                        if (container.getChildren().size() < 1 && !(container instanceof ButtonContainer)) {
                            if (container instanceof Page) {
                                notebooks.getLast().getPages().remove(container);
                            } else if (formElementContainerStack.size() > 0) {
                                formElementContainerStack.getLast().getChildren().remove(container);
                            } else {
                                elements.remove(container);
                            }
                        }
                    }

                    if ("notebook".equals(parser.getName())) {
                        notebooks.removeLast();
                    }

                    break;
            }
        }

        // Labels are applied only after the full tree exists, so a label element that appears
        // after its field still reaches it.
        reorderChildrenAndUpdateLabels(template.getElements(), labelLookup);
        return template;
    }

    /**
     * Appends to the innermost open container, or to the top-level list when none is open.
     */
    private static void addElement(FormElement element, List<FormElement> elements, LinkedList<FormElementContainer> formElementContainerStack) {
        if (formElementContainerStack.size() > 0) {
            formElementContainerStack.getLast().getChildren().add(element);
        } else {
            elements.add(element);
        }
    }

    /**
     * Replaces the field's barcode settings on each call. A missing barcode_field attribute gives
     * a null field, and the type comes from BarcodeType.get with a possibly null value.
     */
    public static void extractBarcodeFields(XmlPullParser parser, FormField formField) {
        String field = parser.getAttributeValue(null, "barcode_field");
        String barcodeType = parser.getAttributeValue(null, "barcode_type");

        BarcodeSettings barcodeSettings = new BarcodeSettings();
        barcodeSettings.setField(field);
        barcodeSettings.setType(BarcodeType.get(barcodeType));
        formField.setBarcodeSettings(barcodeSettings);
    }

    /**
     * Walks the tree recursively, descending into containers and into every page of a notebook.
     * Each leaf FormField gets its custom label from labelLookup, or null when the name has no
     * entry. Within each list, fields with the mail-thread widget move to the end and keep their
     * relative order, e.g. [A, mail, B] becomes [A, B, mail].
     */
    private static void reorderChildrenAndUpdateLabels(List<FormElement> elements, HashMap<String, String> labelLookup) {
        ArrayList<FormField> tobeRemoved = new ArrayList<>();

        for (FormElement elm : elements) {
            if (elm.isContainer()) {
                if (elm instanceof Notebook) {
                    for (Page page : ((Notebook) elm).getPages()) {
                        reorderChildrenAndUpdateLabels(page.getChildren(), labelLookup);
                    }
                } else {
                    reorderChildrenAndUpdateLabels(((FormElementContainer) elm).getChildren(), labelLookup);
                }
            } else {
                if (elm instanceof FormField) {
                    if (((FormField) elm).getWidget() == FormWidget.M2M_MAIL_TREAD) {
                        tobeRemoved.add((FormField) elm);
                    }
                    ((FormField) elm).setCustomLabel(labelLookup.get(((FormField) elm).getName()));
                }
            }
        }

        if (!tobeRemoved.isEmpty()) {
            // The list is changed only after the loop, so it is not modified while being iterated.
            elements.removeAll(tobeRemoved);
            elements.addAll(tobeRemoved);
        }
    }

    /**
     * Reads the modifiers attribute as a JSON object into a HashMap. When the attribute is absent
     * or empty, the element gets a new empty map instead.
     */
    private static void setModifiers(FormElement formElement, XmlPullParser parser, Gson gson) {
        String modifiers = parser.getAttributeValue(null, "modifiers");
        if (modifiers != null && modifiers.length() > 0) {
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            formElement.setModifiers(gson.fromJson(modifiers, type));
        } else {
            formElement.setModifiers(new HashMap<String, Object>());
        }
    }
}
