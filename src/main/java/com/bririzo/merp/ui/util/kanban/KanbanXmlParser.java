/*
 * Reads a kanban view's XML, starting at its root element, into a list of KanbanElement trees.
 * Only children of the root named templates are examined; every other child subtree is skipped
 * whole. Inside templates, field elements at any depth become KanbanFields and t elements become
 * containers. A stack makes each new element join the innermost open t, and other tags are
 * descended into but produce nothing. Empty t containers are dropped on their closing tag.
 */
package com.bririzo.merp.ui.util.kanban;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.util.GsonHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KanbanXmlParser {
    /**
     * Requires the parser on the kanban start tag and returns when the next end tag at root level,
     * the closing kanban tag, is read.
     */
    protected static List<KanbanElement> parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<KanbanElement> elements = new ArrayList<>();

        // The innermost open t container is last; when the stack is empty, new elements go to the
        // top-level list.
        LinkedList<KanbanFieldContainer> containerStack = new LinkedList<>();

        Gson gson = GsonHelper.getGson();

        parser.require(XmlPullParser.START_TAG, null, "kanban");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("templates")) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    throw new IllegalStateException();
                }
                // Depth 1 stands for the templates tag itself. The loop ends after its closing tag
                // is consumed, and the outer loop then continues with the next sibling.
                int depth = 1;
                while (depth != 0) {
                    switch (parser.next()) {
                        case XmlPullParser.START_TAG:
                            depth++;

                            if ("field".equals(parser.getName())) {
                                KanbanField field = new KanbanField();
                                field.setName(parser.getAttributeValue(null, "name"));

                                String modifiers = parser.getAttributeValue(null, "modifiers");
                                // A non-empty modifiers attribute is read as a JSON object;
                                // otherwise an empty map is stored, so a missing attribute never
                                // leaves null.
                                if (modifiers != null && modifiers.length() > 0) {
                                    Type type = new TypeToken<Map<String, Object>>() {
                                    }.getType();
                                    field.setModifiers((Map<String, Object>) gson.fromJson(modifiers, type));
                                } else {
                                    field.setModifiers(new HashMap<String, Object>());
                                }

                                if (containerStack.size() > 0) {
                                    containerStack.getLast().getElements().add(field);
                                } else {
                                    elements.add(field);
                                }
                            }

                            // A t element is attached to its parent before being pushed, so
                            // elements read before its closing tag nest inside it.
                            if ("t".equals(parser.getName())) {
                                KanbanFieldContainer kanbanContainer = new KanbanFieldContainer();
                                if (containerStack.size() > 0) {
                                    containerStack.getLast().getElements().add(kanbanContainer);
                                } else {
                                    elements.add(kanbanContainer);
                                }
                                containerStack.add(kanbanContainer);
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            depth--;
                            // Only t tags were pushed, so only their closing tags pop. An empty
                            // container is removed from the parent it was added to. For example,
                            // with <t><t/></t> the inner one is dropped first; that leaves the
                            // outer one empty, and it is dropped on its own close.
                            if ("t".equals(parser.getName())) {
                                KanbanFieldContainer container = containerStack.removeLast();
                                if (container.getElements().size() < 1) {
                                    if (containerStack.size() > 0) {
                                        containerStack.getLast().getElements().remove(container);
                                    } else {
                                        elements.remove(container);
                                    }
                                }
                            }
                            break;
                    }
                }
            } else {
                // Any root child other than templates is consumed along with all of its
                // descendants.
                skip(parser);
            }

        }
        return elements;
    }

    /**
     * Consumes the current element and all its descendants and returns with the parser on the
     * matching end tag. It must be called on a start tag.
     */
    private static void skip(XmlPullParser parser) throws  IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
