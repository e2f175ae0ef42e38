/*
 * Reads a calendar element from an XmlPullParser into a CalendarViewBuilder.CalendarModel. The
 * parser must already sit on the calendar start tag, as builderFromTemplate arranges. The root
 * attributes are copied first. Every later event is then walked while a depth counter tracks
 * nesting, and each field element found at any depth becomes a CalendarField. It returns with the
 * parser on the closing calendar tag.
 */
package com.bririzo.merp.ui.util.calendar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CalendarXmlParser {

    /**
     * Protected and static, so it can be called from within the package without an instance.
     */
    protected static CalendarViewBuilder.CalendarModel parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        CalendarViewBuilder.CalendarModel target = new CalendarViewBuilder.CalendarModel();
        Gson gson = GsonHelper.getGson();

        // Throws XmlPullParserException when the current event is not a calendar start tag.
        parser.require(XmlPullParser.START_TAG, null, "calendar");
        String createStr = parser.getAttributeValue(null, "create");
        if (!ValueHelper.isEmpty(createStr)) {
            // Stored only when present. Only "1" and "true" in any case give true.
            target.getArchAttrs().put("create", "1".equals(createStr) || Boolean.parseBoolean(createStr));
        }
        // getAttributeValue returns null for an absent attribute, so a missing attribute leaves
        // the matching model value null.
        target.setName(parser.getAttributeValue(null, "string"));
        target.setDateStartField(parser.getAttributeValue(null, "date_start"));
        target.setColorField(parser.getAttributeValue(null, "color"));
        target.setDateEndField(parser.getAttributeValue(null, "date_stop"));
        target.setDurationField(parser.getAttributeValue(null, "date_delay"));
        // Depth counts open elements, starting with calendar. For
        // <calendar><field/><field/></calendar> it goes 1, 2, 1, 2, 1, 0, because a self-closing
        // tag still reports both a start and an end event, and the loop stops on the closing
        // calendar tag.
        int depth = 1;
        while (depth != 0) {
            // Text and other events change nothing and are skipped.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                ++depth;
                String tagName = parser.getName();
                // Any field tag counts, however deep; other tags only move the depth counter.
                if ("field".equals(tagName)) {
                    CalendarViewBuilder.CalendarField field = new CalendarViewBuilder.CalendarField();
                    field.setName(parser.getAttributeValue(null, "name"));

                    String modifiers = parser.getAttributeValue(null, "modifiers");
                    // The attribute is read as a JSON object and turned into a map.
                    if (modifiers != null && modifiers.length() > 0) {
                        field.setModifiers(
                                gson.<HashMap<String, Object>>fromJson(
                                        modifiers, new TypeToken<HashMap<String, Object>>() {
                                        }.getType()));
                    } else {
                        // Gives an empty map instead of null, so readers of getModifiers need no
                        // null check.
                        field.setModifiers(new HashMap<>());
                    }

                    String widget = parser.getAttributeValue(null, "widget");
                    // Empty attribute values leave the field's value null, as do missing ones.
                    if (!ValueHelper.isEmpty(widget)) {
                        field.setWidgetName(widget);
                    }

                    String context = parser.getAttributeValue(null, "context");
                    if (!ValueHelper.isEmpty(context)) {
                        field.setContext(context);
                    }

                    String onChangeFunction = parser.getAttributeValue(null, "on_change");
                    if (!ValueHelper.isEmpty(onChangeFunction)) {
                        field.setOnChangeFunction(onChangeFunction);
                    }

                    String domain = parser.getAttributeValue(null, "domain");
                    if (!ValueHelper.isEmpty(domain)) {
                        field.setDomain(domain);
                    }

                    // Only exactly "1" sets the flag, unlike create, which also accepts "true".
                    boolean invisible = "1".equals(parser.getAttributeValue(null, "invisible"));
                    field.setInvisible(invisible);
                    // Fields are added in document order.
                    target.getFields().add(field);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                --depth;
            }
        }

        return target;
    }
}
