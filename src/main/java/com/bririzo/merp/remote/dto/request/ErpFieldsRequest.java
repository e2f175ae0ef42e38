/*
 * Builds the parameters of a remote fields_get call for a model. The given context is sent at the
 * top level and again inside kwargs, merged with values derived from the domain string, and
 * positional args are left empty.
 */
package com.bririzo.merp.remote.dto.request;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.Map;

public class ErpFieldsRequest extends ErpBaseRequest {

    public ErpFieldsRequest(String model, String domain, Map<String, Object> context) {

        getParams().put("model", model);//model name from module;
        getParams().put("method", "fields_get");
        getParams().put("context", context);

        Map<String, Object> contextDomain = ValueHelper.processDomains(new ErpRecord(), new ErpRecord(), domain);
        // The caller's context is added last, so its keys override any keys derived from the
        // domain.
        contextDomain.putAll(context);

        HashMap<String, Object> additionalProperties = new HashMap<>();
        additionalProperties.put("context", contextDomain);
        getParams().put("kwargs", additionalProperties);
        getParams().put("args", new Object[0]);
    }
}
