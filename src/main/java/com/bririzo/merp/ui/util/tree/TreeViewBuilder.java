/*
 * Builds list row views for a dataset from a Tree, which is either parsed from the dataset's arch
 * XML template or taken straight from the dataset's field map. The Tree holds the ordered field
 * list, the create/edit/delete flags and an edit mode. The builder pairs the Tree with the dataset
 * so rows can look up field definitions by name. createView inflates a row, gives it this builder,
 * and sets as the headline the first visible, non-handle field whose type is outside the excluded
 * numeric, binary, boolean and relational group.
 */
package com.bririzo.merp.ui.util.tree;

import android.content.Context;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.ui.scan.model.BarcodeSettings;
import com.bririzo.merp.ui.util.FormWidget;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TreeViewBuilder implements Serializable {

    /**
     * Prepended to the arch string so the pull parser gets a complete document that begins with an
     * XML declaration.
     */
    private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private final Tree mTree;
    private final ErpDataset mDataSet;

    public static TreeViewBuilder builderFromTemplate(ErpDataset archBuilder) {
        Tree tree;
        try {
            String xml = XML_HEADER + archBuilder.getArch();
            XmlPullParser parser = Xml.newPullParser();
            ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // Moves to the first start tag so that TreeXmlParser.parse, which requires the current
            // event to be the tree start tag, sees the root element.
            parser.nextTag();

            tree = TreeXmlParser.parse(parser);

            return new TreeViewBuilder(tree, archBuilder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes one field per dataset entry whose definition is non-null or whose key is a reserved
     * row name. Each field gets an empty modifiers map so later lookups do not hit null. Field
     * order follows HashMap iteration, which is unspecified. Returns null when no entry qualifies,
     * so callers must check the result.
     */
    public static TreeViewBuilder mailThreadBuilder(ErpDataset archBuilder) {
        Tree tree = new Tree();
        List<String> reservedNames = TreeRow.getReservedNames();

        for (Map.Entry<String, ErpField> entry : archBuilder.getFields().entrySet()) {
            String key = entry.getKey();
            ErpField value = entry.getValue();
            if (value != null || reservedNames.contains(key)) {
                TreeField treeField = new TreeField();
                treeField.setName(key);
                treeField.setModifiers(new HashMap<>());
                tree.getFields().add(treeField);
            }
        }
        if (tree.getFields().size() > 0) {
            return new TreeViewBuilder(tree, archBuilder);
        }
        return null;
    }

    private TreeViewBuilder(Tree tree, ErpDataset dataSet) {
        mTree = tree;
        mDataSet = dataSet;
    }

    public Tree getTree() {
        return mTree;
    }

    public View createView(Context context, ViewGroup parent) {
        return createView(context, parent, R.layout.list_item_tree);
    }

    /**
     * The inflated layout's root must be a TreeRow, or the cast fails. The row receives this
     * builder before its headline is chosen.
     */
    public View createView(Context context, ViewGroup parent, int layoutId) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        TreeRow row = (TreeRow) inflater.inflate(layoutId, parent, false);
        row.setBuilder(this);

        // The labeled block lets the default branch leave both the switch and the loop once a
        // headline is found. A plain break would only exit the switch.
        headline:
        {
            for (TreeField f : getTree().getFields()) {
                // Tree fields without a definition in the dataset cannot be typed, so they are
                // skipped and never become the headline.
                ErpField definition = getFieldDefinitions().get(f.getName());
                if (definition == null) {
                    continue;
                }
                switch (definition.getFieldType()) {
                    case MONETARY:
                    case FLOAT:
                    case INTEGER:
                    case INT:
                    case BINARY:
                    case BOOLEAN:
                    case ONE_2_MANY:
                    case MANY_2_MANY:
                    case RELATED:
                    case FUNCTIONAL:
                    case PROPERTY:
                    case UNKNOWN:
                        // The listed types cannot serve as the headline. This break only ends the
                        // switch, so the loop moves on to the next field.
                        break;
                    default:
                        FormWidget widget = FormWidget.get(f.getWidgetName());
                        // Example: for fields [amount (MONETARY), name (CHAR, visible)], amount is
                        // skipped and name becomes the headline. If every field is skipped, the
                        // row keeps no headline set here.
                        if (widget != FormWidget.HANDLE && !f.isInvisible()) {
                            row.setHeadLine(f.getName());
                            break headline;
                        }
                }
            }
        }

        return row;
    }

    public HashMap<String, ErpField> getFieldDefinitions() {
        return mDataSet.getFields();
    }

    public ErpDataset getDataSet() {
        return mDataSet;
    }

    /**
     * Parsed or generated description of a list view. mArchAttrs holds only the flags that were
     * present in the template, so a missing key differs from an explicit false.
     */
    public static class Tree implements Serializable {
        private String mName;
        private List<TreeField> mFields = new ArrayList<>();
        private HashMap<String, Boolean> mArchAttrs = new HashMap<>();
        /**
         * Null until setEditMode is called. The template parser always sets it, defaulting to
         * NONE, while mailThreadBuilder leaves it null.
         */
        private TreeEditMode mEditMode;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public List<TreeField> getFields() {
            return mFields;
        }

        public void setFields(List<TreeField> fields) {
            mFields = fields;
        }

        public HashMap<String, Boolean> getArchAttrs() {
            return mArchAttrs;
        }

        public TreeEditMode getEditMode(){
            return mEditMode;
        }

        public void setEditMode(TreeEditMode editMode){
            mEditMode = editMode;
        }
    }

    /**
     * One column of the tree. Every attribute except the name is optional and stays null, or false
     * for invisible, unless a builder sets it. Both builders shown here always set modifiers.
     */
    public static class TreeField implements Serializable {

        private String mName;
        private HashMap<String, Object> mModifiers;
        private String mContext;
        private String mOnChangeFunction;
        private boolean invisible;
        private String mWidgetName;
        private String mDomain;
        private BarcodeSettings mBarcodeSettings;

        public void setName(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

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
            return invisible;
        }

        public void setInvisible(boolean invisible) {
            this.invisible = invisible;
        }

        public String getWidgetName() {
            return mWidgetName;
        }

        public void setWidgetName(String name) {
            this.mWidgetName = name;
        }

        public void setContext(String context){
            this.mContext = context;
        }

        public String getContext(){
            return this.mContext;
        }

        public void setOnChangeFunction(String function){
            mOnChangeFunction = function;
        }

        public String getOnChangeFunction(){
            return mOnChangeFunction;
        }

        public void setDomain(String domain) {
            mDomain = domain;
        }

        public String getDomain() {
            return mDomain;
        }

        public void setBarcodeSettings(BarcodeSettings barcodeSettings) {
            this.mBarcodeSettings = barcodeSettings;
        }

        public BarcodeSettings getBarcodeSettings() {
            return this.mBarcodeSettings;
        }
    }

}
