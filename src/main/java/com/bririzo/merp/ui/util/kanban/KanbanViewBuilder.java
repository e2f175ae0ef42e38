/*
 * Parses a dataset's kanban arch XML once into a tree of fields and containers, then inflates a
 * card view from that tree on each createView call. Containers become nested layout groups and
 * fields become text views. The text views are collected in a map keyed by field name, which is
 * stored as the card's tag so callers can reach them. The dataset's field definitions are kept
 * alongside.
 */
package com.bririzo.merp.ui.util.kanban;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class KanbanViewBuilder implements Serializable {
    private final ArrayList<KanbanElement> mElements;
    private final HashMap<String, ErpField> mFieldDefinitions;
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * Prepends an XML declaration, since setInput is given no encoding, then moves to the root tag
     * and hands off to KanbanXmlParser. Any failure during parsing is rethrown as an unchecked
     * RuntimeException.
     */
    public static KanbanViewBuilder builderFromTemplate(ErpDataset template) {

        ArrayList<KanbanElement> elements = new ArrayList<>();
        try {
            String formResource = template.getArch();
            formResource = XML_HEADER + formResource;

            XmlPullParser parser = Xml.newPullParser();
            InputStream stream = new ByteArrayInputStream(formResource.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            elements.addAll(KanbanXmlParser.parse(parser));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new KanbanViewBuilder(elements, template.getFields());
    }

    private KanbanViewBuilder(ArrayList<KanbanElement> elements, HashMap<String, ErpField> fieldDefinitions) {
        mElements = elements;
        mFieldDefinitions = fieldDefinitions;
    }

    public List<KanbanElement> getElements() {
        return mElements;
    }

    public View createView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.list_item_kanban_card, parent, false);

        // A map from field name to TextView, kept as the card's tag. It also stops the same field
        // name from being rendered twice in one card.
        Map<String, TextView> holder = new HashMap<>();
        view.setTag(holder);

        createChildren(getElements(), view, inflater, holder);

        return view;
    }


    private void createChildren(List<KanbanElement> elements, ViewGroup parent, LayoutInflater inflater, Map<String, TextView> holder) {
        for (KanbanElement element : elements) {
            if (element.isContainer()) {
                createContainer((KanbanFieldContainer) element, parent, inflater, holder);
            } else {
                createField((KanbanField) element, parent, inflater, holder);
            }
        }
    }

    private void createContainer(KanbanFieldContainer container, ViewGroup parent, LayoutInflater inflater, Map<String, TextView> holder) {
        // The group is inflated detached and attached only if at least one child view was added,
        // so a container whose fields were all skipped leaves no empty group.
        ViewGroup child = (ViewGroup) inflater.inflate(R.layout.component_kb_container, parent, false);
        createChildren(container.getElements(), child, inflater, holder);
        if (child.getChildCount() > 0) {
            parent.addView(child);
        }
    }

    private void createField(KanbanField field, ViewGroup parent, LayoutInflater inflater, Map<String, TextView> holder) {
        // The first field with a given name wins; a later field with the same name logs a warning
        // and adds no view.
        if(holder.get(field.getName())!=null){
            Log.w("mERP", "Holder already contain field: " + field.getName());
            return;
        }
        TextView view = (TextView) inflater.inflate(R.layout.component_kb_textview, parent, false);
        parent.addView(view);
        holder.put(field.getName(), view);
        // Each text view's tag is its field's modifiers map, while the card's tag is the holder
        // map.
        view.setTag(field.getModifiers());
    }

    public Map<String, ErpField> getFieldDefinitions() {
        return mFieldDefinitions;
    }
}
