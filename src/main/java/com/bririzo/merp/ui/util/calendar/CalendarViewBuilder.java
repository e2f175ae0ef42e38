/*
 * Turns a calendar view definition into a parsed model kept together with the view's field
 * definitions. builderFromTemplate puts an XML declaration in front of the dataset's arch string,
 * moves a pull parser to the root tag and lets CalendarXmlParser fill a CalendarModel. The builder
 * then holds that model along with the dataset's field map. CalendarModel holds the view title,
 * the field list, arch flags and the attribute names for start, end, duration and color, and
 * CalendarField holds per-field settings. All three types are Serializable, so they can be written
 * with Java serialization.
 */
package com.bririzo.merp.ui.util.calendar;

import android.util.Xml;

import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CalendarViewBuilder implements Serializable {

    /**
     * Put in front of the arch before parsing, so the parser sees a declared UTF-8 document.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private final CalendarModel mCalendarModel;
    private final Map<String, ErpField> mFieldDefinitions;

    public static CalendarViewBuilder builderFromTemplate(ErpDataset dataset) {
        try {
            // The arch must begin with a calendar element, because CalendarXmlParser requires that
            // as the first tag.
            String calendarViewXml = XML_HEADER + dataset.getArch();
            XmlPullParser parser = Xml.newPullParser();
            // String.getBytes() uses the default charset, which is UTF-8 on Android and matches
            // the encoding in the declaration.
            ByteArrayInputStream stream = new ByteArrayInputStream(calendarViewXml.getBytes());
            // With namespaces off, attributes are looked up by plain name with a null namespace,
            // as the parser does.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(stream, null);
            // Skips the declaration and any whitespace and stops on the root start tag; parse then
            // checks that the tag is calendar.
            parser.nextTag();

            CalendarViewBuilder.CalendarModel calendarModel = CalendarXmlParser.parse(parser);

            return new CalendarViewBuilder(calendarModel, dataset.getFields());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Private, so instances come only from builderFromTemplate with an already parsed model.
     */
    private CalendarViewBuilder(CalendarModel calendarModel, Map<String, ErpField> fieldDefinitions) {
        this.mCalendarModel = calendarModel;
        this.mFieldDefinitions = fieldDefinitions;
    }

    /**
     * Parsed content of one calendar element; every value is filled by CalendarXmlParser from the
     * root attributes and nested field tags.
     */
    public static class CalendarModel implements Serializable{
        private String mName;
        /**
         * Starts empty and the parser appends to the list that getFields returns; setFields swaps
         * in a different list object.
         */
        private List<CalendarField> mFields = new ArrayList<>();
        /**
         * Final and filled through getArchAttrs; the parser writes only a "create" entry, and only
         * when that attribute is present.
         */
        private final HashMap<String, Boolean> mArchAttrs = new HashMap<>();
        /**
         * These four hold field names taken from the date_start, color, date_stop and date_delay
         * attributes, not dates or colors; each is null when its attribute is absent.
         */
        private String mDateStartField;
        private String mColorField;
        private String mDateEndField;
        private String mDurationField;

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public List<CalendarField> getFields() {
            return mFields;
        }

        public void setFields(List<CalendarField> fields) {
            this.mFields = fields;
        }

        public HashMap<String, Boolean> getArchAttrs() {
            return mArchAttrs;
        }

        public void setDateStartField(String dateStartField) {
            this.mDateStartField = dateStartField;
        }

        public String getDateStartField() {
            return mDateStartField;
        }

        public void setColorField(String colorField) {
            this.mColorField = colorField;
        }

        public String getColorField() {
            return mColorField;
        }

        public void setDateEndField(String dateEndField) {
            this.mDateEndField = dateEndField;
        }

        public String getDateEndField() {
            return mDateEndField;
        }

        public void setDurationField(String durationField) {
            this.mDurationField = durationField;
        }

        public String getDurationField() {
            return mDurationField;
        }
    }

    /**
     * Settings of one field element inside the calendar; string values stay null when the
     * attribute is missing or empty.
     */
    public static class CalendarField implements Serializable{
        private String mName;
        /**
         * Parsed from the modifiers JSON; when built by the parser it is never null and is empty
         * if the attribute was missing.
         */
        private HashMap<String, Object> mModifiers;
        /**
         * True only when the invisible attribute is exactly "1".
         */
        private boolean invisible;
        private String mWidgetName;
        private String mContext;
        private String mOnChangeFunction;
        private String mDomain;

        public void setName(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns the name, which is null if the field tag had no name attribute.
         */
        @Override
        public String toString() {
            return getName();
        }

        public void setModifiers(HashMap<String, Object> modifiers) {
            this.mModifiers = modifiers;
        }

        public HashMap<String, Object> getModifiers() {
            return mModifiers;
        }

        public boolean isInvisible() {
            return this.invisible;
        }

        public void setInvisible(boolean invisible) {
            this.invisible = invisible;
        }

        public String getWidgetName() {
            return mWidgetName;
        }

        public void setWidgetName(String widgetName) {
            this.mWidgetName = widgetName;
        }

        public void setContext(String context) {
            this.mContext = context;
        }

        public String getContext() {
            return mContext;
        }

        public void setOnChangeFunction(String onChangeFunction) {
            this.mOnChangeFunction = onChangeFunction;
        }

        public String getOnChangeFunction() {
            return mOnChangeFunction;
        }

        public void setDomain(String domain) {
            this.mDomain = domain;
        }

        public String getDomain() {
            return mDomain;
        }
    }

    public CalendarModel getCalendarModel() {
        return mCalendarModel;
    }

    public Map<String, ErpField> getFieldDefinitions() {
        return mFieldDefinitions;
    }
}
