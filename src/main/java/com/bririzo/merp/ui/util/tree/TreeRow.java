/*
 * Builds its child views in code the first time setData or setToolbar is called, and reuses them
 * afterwards. Each setData clears the field lines and refills them from the builder's tree fields,
 * passing every value through formatValue, which turns raw record data into text by field type.
 * setBuilder and setHeadLine should come before setData, because setData reads both. The toolbar
 * button reads mToolbar and mRecord when it is clicked, so the most recent setToolbar and setData
 * apply.
 */
package com.bririzo.merp.ui.util.tree;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.toolbar.Toolbar;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.StringPair;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.components.m2m.M2DataLoader;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The constructors mirror RelativeLayout's, so the row can be built in code or inflated from XML,
 * with or without a style.
 *
 * A row of a list (tree) view: the headline field's value in bold, then a "label: value" line for
 * each other visible field of the tree that has a value, and an optional button that opens the
 * record toolbar.
 */
public class TreeRow extends RelativeLayout {

    /** Fields shown without a definition: the record's name */
    private static final List<String> RESERVED_NAMES = Arrays.asList(
            ErpRecord.FIELD_DISPLAY_NAME, ErpRecord.FIELD_NAME);

    /**
     * Supplies the tree's field list and the field definitions; while null, setData shows only the
     * headline and formatValue formats raw values without type rules.
     */
    private TreeViewBuilder mBuilder;
    /**
     * Name of the headline field; that field is left out of the field lines.
     */
    private String mHeadLine;
    /**
     * Kept for formatValue and for the toolbar button's click.
     */
    private ErpRecord mRecord;
    private Toolbar mToolbar;

    /**
     * Also serves as the "views built" flag that ensureViews checks.
     */
    private TextView mHeadLineView;
    private LinearLayout mFieldsView;
    private ImageButton mToolbarButton;

    public TreeRow(Context context) {
        super(context);
    }

    public TreeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Nothing is looked up from XML here; ensureViews creates the children in code instead.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * @return names of fields a row shows even when the dataset has no definition for them
     */
    public static List<String> getReservedNames() {
        return RESERVED_NAMES;
    }

    public void setBuilder(TreeViewBuilder builder) {
        mBuilder = builder;
    }

    /**
     * @param fieldName the field whose value heads the row
     */
    public void setHeadLine(String fieldName) {
        mHeadLine = fieldName;
    }

    /**
     * Shows the record.
     *
     * @param record         the record
     * @param preloadedNames names of related records whose value is a bare id, by relation model
     *                       and id
     */
    public void setData(ErpRecord record, HashMap<String, HashMap<ErpId, String>> preloadedNames) {
        // Must be stored before formatValue runs, because formatValue reads mRecord.
        mRecord = record;
        ensureViews();
        // A null map is replaced by an empty one so relation name lookups always receive a map.
        HashMap<String, HashMap<ErpId, String>> names = preloadedNames != null
                ? preloadedNames : new HashMap<String, HashMap<ErpId, String>>();

        String headLine = null;
        // The headline field's formatted value wins; when it is empty, the record's display name
        // is used. For example, a headline field with no definition whose value is false formats
        // to null, so the display name is shown.
        if (mHeadLine != null) {
            headLine = formatValue(mHeadLine, null, names);
        }
        if (ValueHelper.isEmpty(headLine) && record != null) {
            headLine = record.getDisplayName();
        }
        mHeadLineView.setText(headLine);
        // Hidden rather than left as an empty bold line.
        mHeadLineView.setVisibility(ValueHelper.isEmpty(headLine) ? GONE : VISIBLE);

        // Cleared on every call, or repeated setData calls on the same row would stack duplicate
        // lines.
        mFieldsView.removeAllViews();
        if (mBuilder == null || record == null) {
            return;
        }
        HashMap<String, ErpField> definitions = mBuilder.getFieldDefinitions();
        for (TreeViewBuilder.TreeField field : mBuilder.getTree().getFields()) {
            String name = field.getName();
            // The headline field is skipped so it is not shown twice.
            if (name == null || name.equals(mHeadLine) || field.isInvisible()) {
                continue;
            }
            if (FormWidget.get(field.getWidgetName()) == FormWidget.HANDLE) {
                continue;
            }
            // Both modifiers are evaluated against this record, so visibility can differ from row
            // to row.
            if (ModifierHelper.checkBooleanModifier("tree_invisible", field.getModifiers(), record)
                    || ModifierHelper.checkBooleanModifier("invisible", field.getModifiers(), record)) {
                continue;
            }
            ErpField definition = definitions != null ? definitions.get(name) : null;
            // A field with no definition is shown only if it is display_name or name.
            if (definition == null && !RESERVED_NAMES.contains(name)) {
                continue;
            }
            String value = formatValue(name, field, names);
            // Fields with no value produce no line at all, not a bare label.
            if (ValueHelper.isEmpty(value)) {
                continue;
            }
            // Label: the definition's name when it is non-empty, otherwise the technical field
            // name.
            String label = definition != null && !ValueHelper.isEmpty(definition.getName())
                    ? definition.getName() : name;
            addFieldLine(label, value);
        }
    }

    /**
     * @param toolbar the record toolbar offered by the row's button, or null for no button
     */
    public void setToolbar(Toolbar toolbar) {
        // May run before setData; ensureViews makes sure the button exists.
        mToolbar = toolbar;
        ensureViews();
        mToolbarButton.setVisibility(toolbar != null ? VISIBLE : GONE);
    }

    /**
     * Runs once. The left padding is twice the other sides: at density 2, dp(8) is 16, so the
     * padding is 32 left and 16 on top, right and bottom.
     */
    private void ensureViews() {
        if (mHeadLineView != null) {
            return;
        }
        Context context = getContext();
        int padding = dp(8);
        setPadding(padding * 2, padding, padding, padding);

        mToolbarButton = new ImageButton(context);
        // The content container's LEFT_OF rule refers to this id.
        mToolbarButton.setId(R.id.tree_row_toolbar);
        mToolbarButton.setImageResource(R.drawable.ic_tree_row_toolbar);
        // Colour 0 is fully transparent, so no button background is drawn.
        mToolbarButton.setBackgroundColor(0);
        mToolbarButton.setContentDescription(context.getString(R.string.tree_row_toolbar));
        // A focusable button would keep the list from getting row clicks.
        mToolbarButton.setFocusable(false);
        mToolbarButton.setVisibility(GONE);
        mToolbarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until both a toolbar and a record have been set.
                if (mToolbar != null && mRecord != null) {
                    mToolbar.showToolbarMenu(getContext(), v, mRecord.getId(), mRecord);
                }
            }
        });
        // A 40dp square pinned to the right edge and centred vertically.
        LayoutParams buttonParams = new LayoutParams(dp(40), dp(40));
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.addRule(CENTER_VERTICAL);
        addView(mToolbarButton, buttonParams);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LayoutParams contentParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text column spans from the left edge up to the button.
        contentParams.addRule(LEFT_OF, R.id.tree_row_toolbar);
        contentParams.addRule(ALIGN_PARENT_LEFT);
        addView(content, contentParams);

        // Bold, 16sp, at most two lines, with an ellipsis at the end.
        mHeadLineView = new TextView(context);
        mHeadLineView.setTypeface(Typeface.DEFAULT_BOLD);
        mHeadLineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mHeadLineView.setEllipsize(TextUtils.TruncateAt.END);
        mHeadLineView.setMaxLines(2);
        content.addView(mHeadLineView);

        mFieldsView = new LinearLayout(context);
        mFieldsView.setOrientation(LinearLayout.VERTICAL);
        content.addView(mFieldsView);
    }

    /**
     * Each line uses the label and value format string at 14sp, cut to three lines with an
     * ellipsis.
     */
    private void addFieldLine(String label, String value) {
        TextView line = new TextView(getContext());
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        line.setMaxLines(3);
        line.setEllipsize(TextUtils.TruncateAt.END);
        line.setText(getContext().getString(R.string.format_tree_row_field, label, value));
        mFieldsView.addView(line);
    }

    /**
     * The value of a field as text for the row; null when the field has no value.
     */
    private String formatValue(String name, TreeViewBuilder.TreeField field,
                               HashMap<String, HashMap<ErpId, String>> names) {
        // With no record, value is null, so every branch below yields null or a type-based
        // fallback.
        Object value = mRecord != null ? mRecord.get(name) : null;
        ErpField definition = mBuilder != null && mBuilder.getFieldDefinitions() != null
                ? mBuilder.getFieldDefinitions().get(name) : null;
        // Without a definition or type, null and false become null and anything else is converted
        // directly. For example, 5 becomes its string form.
        if (definition == null || definition.getFieldType() == null) {
            return value == null || Boolean.FALSE.equals(value) ? null : ValueHelper.dataToString(value);
        }
        ErpFieldType type = definition.getFieldType();
        // Values the type treats as empty return null, so setData skips the line.
        if (ValueHelper.isEmptyField(value, type)) {
            return null;
        }
        Context context = getContext();
        // The headline call passes no tree field, so the widget is UNDEFINED and a float headline
        // never uses the time format.
        FormWidget widget = field != null ? FormWidget.get(field.getWidgetName()) : FormWidget.UNDEFINED;
        switch (type) {
            case BOOLEAN:
                // Booleans are shown as the localised yes or no string.
                return context.getString(ValueHelper.dataToBoolean(value)
                        ? R.string.tree_row_yes : R.string.tree_row_no);
            case MANY_2_ONE:
            case ONE_2_ONE:
                // When getToOneValue yields no name, the preloaded names for the relation are used
                // instead.
                String toOne = ValueHelper.getToOneValue(value);
                if (toOne == null) {
                    toOne = M2DataLoader.getName(definition, value, names);
                }
                return toOne;
            case SELECTION:
                // A selection key is replaced by its label, for example "draft" with the pair
                // (draft, Draft) shows "Draft"; a key missing from the selection is shown as is.
                String key = ValueHelper.dataToString(value);
                for (StringPair pair : definition.getStringSelection()) {
                    if (pair.getKey() != null && pair.getKey().equals(key)) {
                        return pair.getValue();
                    }
                }
                return key;
            case DATE:
            case DATE_TIME:
                return String.valueOf(ValueHelper.applyDateTimeTranslation(context, value, type));
            case FLOAT:
            case MONETARY:
                // The float-time widget shows the number as a time; otherwise the value is
                // formatted with the definition's digits.
                if (widget == FormWidget.TXT_FLOAT_TIME) {
                    Float number = ValueHelper.dataToFloat(value);
                    return number == null ? null : ValueHelper.floatTimeValue(number);
                }
                return String.valueOf(ValueHelper.applyDecimalTranslation(context, value, definition.getDigits()));
            case INT:
            case INTEGER:
                return ValueHelper.intDataToString(value);
            case ONE_2_MANY:
            case MANY_2_MANY:
                // The count is the collection or array length, or 0 for any other value; for
                // example, three ids give the "3" plural form.
                int count = value instanceof Collection ? ((Collection<?>) value).size()
                        : value instanceof Object[] ? ((Object[]) value).length : 0;
                return context.getResources().getQuantityString(R.plurals.tree_row_records, count, count);
            case BINARY:
                // Binary data is never shown, so the line is skipped.
                return null;
            case HTML:
                String html = ValueHelper.dataToString(value);
                // Html.fromHtml drops the tags, and the remaining text is trimmed.
                return html == null ? null : Html.fromHtml(html).toString().trim();
            default:
                return ValueHelper.dataToString(value);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounded: at density 2.625, dp(40) is 105.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
