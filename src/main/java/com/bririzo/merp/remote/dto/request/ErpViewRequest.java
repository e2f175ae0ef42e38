/*
 * Builds the parameters of a remote fields_view_get call for a model's view. It sends the view id,
 * the view type, a context merged from the domain and the caller's context, and toolbar set to
 * true as keyword arguments.
 */
package com.bririzo.merp.remote.dto.request;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErpViewRequest extends ErpBaseRequest {

    public ErpViewRequest(String model, ErpId viewId, String viewType, Object domain, Map<String, Object> context) {

        // This placeholder kwargs is replaced by the real map at the end of the constructor.
        getParams().put("kwargs", new Object());
        getParams().put("model", model);//model name from module;
        getParams().put("method", "fields_view_get");
        getParams().put("context", context);

        Map<String, Object> contextDomain = ValueHelper.processDomains(new ErpRecord(), new ErpRecord(), new Object[]{domain});
        contextDomain.putAll(context);
        // A missing or invalid view id is sent as false
        Object viewIdValue = viewId;
        // For example, an empty string id or a numeric id of 0 becomes false, while a numeric id
        // of 5 is sent as the ErpId object itself.
        if (viewId == null || (viewId.isString() && ValueHelper.isEmpty(viewId.stringValue())
                || (viewId.isNumber() && viewId.longValue() < 1))) {
            viewIdValue = false;
        }

        Map<String, Object> additionalProperties = new LinkedHashMap<>();
        additionalProperties.put("view_id", viewIdValue);
        additionalProperties.put("view_type", viewType);
        additionalProperties.put("context", contextDomain);
        additionalProperties.put("toolbar", true);
        getParams().put("args", new Object[0]);
        getParams().put("kwargs", additionalProperties);
    }

}
