/*
 * Renders records as kanban cards in a list, each card a view from KanbanViewBuilder whose tag
 * maps field names to labels. getView fills each label with the field's name and display value
 * through the format_kb_field string, interpreted as HTML. A label is hidden when its value is
 * null or empty for its field type, or when its "invisible" modifier holds for the record. New
 * records are not fetched here: appendCachedData adds whatever list setPortion last stored.
 */
package com.bririzo.merp.ui.action.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.commonsware.cwac.adapter.EndlessAdapter;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.StringPair;
import com.bririzo.merp.ui.util.kanban.KanbanViewBuilder;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;
import java.util.Map;

public class KanbanAdapter extends ArrayAdapter<ErpRecord> implements EndlessAdapter {

    private final KanbanViewBuilder mBuilder;
    private List<ErpRecord> mPortion;

    public KanbanAdapter(Context context, KanbanViewBuilder builder){
        super(context, R.layout.list_item_kanban_card);
        this.mBuilder = builder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = mBuilder.createView(getContext(), parent);
        }

        ErpRecord record = getItem(position);

        // The tag map comes from the builder, keyed by field name; entries with a null label are
        // skipped.
        Map<String, TextView> fieldMap = (Map<String, TextView>) convertView.getTag();

        for(String fieldName : fieldMap.keySet()){
            TextView label = fieldMap.get(fieldName);
            if(label == null){
                continue;
            }

            // Every key in the card's map must have a definition, because its field type drives
            // both the emptiness check and the formatting.
            ErpField field = (ErpField) mBuilder.getFieldDefinitions().get(fieldName);
            Object value = record.get(fieldName);
            if(value == null || ValueHelper.isEmptyField(value, field.getFieldType())){
                label.setVisibility(View.GONE);
                continue;
            }
            // Visibility is set explicitly in both directions, because a recycled card may carry
            // GONE labels from a previous record.
            if(ModifierHelper.checkBooleanModifier("invisible", (Map) label.getTag(), record)){
                label.setVisibility(View.GONE);
                continue;
            } else {
                label.setVisibility(View.VISIBLE);
            }

            // toString is the default display text. To-one fields use ValueHelper instead, and
            // selection or reference fields show the label of the pair whose key equals the value,
            // or an empty string when no pair matches.
            String stringValue = value.toString();

            switch (field.getFieldType()){
                case MANY_2_ONE:
                case ONE_2_ONE:
                    stringValue = ValueHelper.getToOneValue(value);
                    break;

                case SELECTION:
                case REFERENCE:
                    stringValue = "";

                    boolean foundKey = false;
                    for(StringPair pair : field.getStringSelection()){
                        if(value.equals(pair.getKey())){
                            foundKey = true;
                            stringValue = pair.getValue();
                            break;
                        }
                    }
                    if(!foundKey){
                        stringValue = "";
                    }
                    break;
            }

            Spanned styledText = Html.fromHtml(getContext().getString(
                    R.string.format_kb_field, field.getName(), stringValue));
            label.setText(styledText);
        }

        return convertView;
    }

    @Override
    public boolean cacheInBackground() {
        // Returns false without loading anything; records arrive only through setPortion.
        return false;
    }

    @Override
    public void appendCachedData() {
        // mPortion is never cleared, so calling this again without a new portion appends the same
        // records again.
        if(mPortion == null){
            return;
        }

        for(ErpRecord record : mPortion) {
            add(record);
        }
    }

    public void setPortion(List<ErpRecord> portion) {
        mPortion = portion;
    }
}
