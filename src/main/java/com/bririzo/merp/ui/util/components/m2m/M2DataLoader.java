package com.bririzo.merp.ui.util.components.m2m;

import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains utility method helpful for downloading a batch of
 * records, that are referenced by related records
 */
public class M2DataLoader {

    /**
     * Returns a map of objects that are references to a related
     * record and should be downloaded(grouped by model)
     * @param records list of records for which the related records
     *                should be loaded
     * @param dataset parent model
     * @return map of objects for downloading
     */
    public static HashMap<String, Set<Object>> prepareDataToLoad(List<ErpRecord> records, ErpDataset dataset) {
        HashMap<String, Set<Object>> dataSet = new HashMap<>();
        final HashMap<String, ErpField> fieldDefinitions = dataset.getFields();

        for (ErpRecord record : records) {
            for (Map.Entry<String, Object> entry : record.toMap().entrySet()) {
                final String fieldName = entry.getKey();

                //filter which values were not requested
                if (!fieldDefinitions.containsKey(fieldName)) continue;

                Object value = entry.getValue();
                final ErpField meta = fieldDefinitions.get(fieldName);
                String model = meta.getRelation();
                // Switching on an enum throws on null, so every defined field must have a field
                // type. Other types fall through and are ignored.
                switch (meta.getFieldType()) {
                    case MANY_2_ONE:
                    case ONE_2_ONE:
                        //only these types of field may contain a reference to another model
                        final Object payload = ValueHelper.getToOneValue(value);

                        // Values for which getToOneValue yields a payload are skipped. Only bare
                        // Number or ErpId references are queued for name loading.
                        if (payload == null) {
                            // load name if this is just a plain reference
                            if (value instanceof Number || value instanceof ErpId) {
                                // Ids are grouped by relation model in a set, so repeats collapse.
                                // Three records pointing at id 5 of one model queue id 5 once.
                                Set<Object> ids = dataSet.get(model);
                                if (ids == null) {
                                    ids = new HashSet<>();
                                }
                                ids.add(value);
                                dataSet.put(model, ids);
                            }
                        }
                        break;
                }
            }
        }
        return dataSet;
    }

    /**
     * Returns the preloaded Name of a {@link ErpField}
     * @param field objects whose name will be returned
     * @param value field's value
     * @param nameMap map containing preloaded name
     * @return record's name
     */
    public static String getName(ErpField field, Object value,
                                 HashMap<String, HashMap<ErpId, String>> nameMap) {
        // The value is turned into an ErpId so it matches the keys built by
        // DownloadModelNamesTask.
        final ErpId id = ErpId.erpIdWithData(value);
        // Returns null when there is no id, no names for the relation, or no name for that id.
        if (ValueHelper.isEmpty(id)) return null;
        final HashMap<ErpId, String> stringHashMap = nameMap.get(field.getRelation());
        if (ValueHelper.isEmpty(stringHashMap)) return null;
        return stringHashMap.get(id);
    }
}
