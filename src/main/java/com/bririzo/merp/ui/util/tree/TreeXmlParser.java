/*
 * Reads a tree arch element from an XML pull parser into a Tree. The root tag supplies the
 * create/edit/delete flags and the editable mode, and each field element at any depth supplies one
 * TreeField. Field attributes are copied only when non-empty, modifiers are decoded from JSON into
 * a map, and barcode settings are always attached. The parser must be positioned on the tree start
 * tag and, on return, it sits on the matching end tag.
 */
package com.bririzo.merp.ui.util.tree;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.ui.scan.model.BarcodeSettings;
import com.bririzo.merp.ui.scan.util.BarcodeType;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TreeXmlParser {
    protected static TreeViewBuilder.Tree parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        TreeViewBuilder.Tree tree = new TreeViewBuilder.Tree();
        final Gson gson = GsonHelper.getGson();

        // Throws XmlPullParserException if the current event is not a start tag named tree. The
        // namespace argument is null, so any namespace is accepted.
        parser.require(XmlPullParser.START_TAG, null, "tree");
        // A flag is stored only when its attribute is non-empty. Any value other than "1" or
        // "true" (ignoring case) is stored as false.
        String[] attrs = new String[]{"create", "edit", "delete"};
        for (String attr : attrs) {
            String value = parser.getAttributeValue(null, attr);
            if (!ValueHelper.isEmpty(value)) {
                tree.getArchAttrs().put(attr, "1".equals(value) || Boolean.parseBoolean(value));
            }
        }

        // Example: editable="bottom" gives BOTTOM. A missing attribute arrives as null and gives
        // NONE.
        tree.setEditMode(TreeEditMode.get(parser.getAttributeValue(null, "editable")));

        // Depth counts open elements, starting at 1 for the tree tag. For <tree><field/></tree>,
        // the field start raises it to 2, the field end lowers it to 1, and the tree end lowers it
        // to 0, which ends the loop. Text and other events leave the depth unchanged.
        int depth = 1;
        while (depth != 0) { // stop at the closing tag of the tree element
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    // Depth is not checked, so field tags nested inside other elements are
                    // collected too, in document order.
                    if ("field".equals(parser.getName())) {
                        TreeViewBuilder.TreeField treeField = new TreeViewBuilder.TreeField();
                        treeField.setName(parser.getAttributeValue(null, "name"));
                        String modifiersString = parser.getAttributeValue(null, "modifiers");
                        if (modifiersString != null && modifiersString.length() > 0) {
                            // The TypeToken keeps the generic map type so Gson builds a
                            // HashMap<String, Object>. By Gson's default rules, JSON numbers in
                            // such a map become Double values.
                            java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
                            HashMap<String, Object> modifiers = gson.fromJson(modifiersString, type);
                            treeField.setModifiers(modifiers);
                        } else {
                            // An absent or empty modifiers attribute gives an empty map rather
                            // than null, so readers can query it directly.
                            treeField.setModifiers(new HashMap<String, Object>());
                        }
                        String widget = parser.getAttributeValue(null, "widget");
                        if (!ValueHelper.isEmpty(widget)) {
                            treeField.setWidgetName(widget);
                        }
                        String context = parser.getAttributeValue(null, "context");
                        if (!ValueHelper.isEmpty(context)) {
                            treeField.setContext(context);
                        }

                        String onChangeFunc = parser.getAttributeValue(null, "on_change");
                        if (!ValueHelper.isEmpty(onChangeFunc)) {
                            treeField.setOnChangeFunction(onChangeFunc);
                        }

                        String domain = parser.getAttributeValue(null, "domain");
                        if (!ValueHelper.isEmpty(domain)) {
                            treeField.setDomain(domain);
                        }

                        // Barcode settings are attached to every field, even when neither barcode
                        // attribute is present.
                        extractBarcodeFields(parser, treeField);

                        // Only the exact string "1" marks a field invisible. "true" or any other
                        // value leaves it visible.
                        treeField.setInvisible("1".equals(parser.getAttributeValue(null, "invisible")));
                        tree.getFields().add(treeField);
                    }
                    break;
            }
        }

        return tree;
    }

    /**
     * Missing attributes are passed on as null. The field name is stored unchecked and the type is
     * resolved by BarcodeType.get.
     */
    public static void extractBarcodeFields(XmlPullParser parser, TreeViewBuilder.TreeField fields) {
        String barcodeField = parser.getAttributeValue(null, "barcode_field");
        String barcodeType = parser.getAttributeValue(null, "barcode_type");
        BarcodeSettings settings = new BarcodeSettings();
        settings.setField(barcodeField);
        settings.setType(BarcodeType.get(barcodeType));
        fields.setBarcodeSettings(settings);
    }
}
