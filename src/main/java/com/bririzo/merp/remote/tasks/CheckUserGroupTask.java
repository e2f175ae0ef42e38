package com.bririzo.merp.remote.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.remote.ConnectionFailure;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks which of the given groups the logged-in user belongs to.
 * <p>
 * The groups are looked up by name in each of the given modules (xml ids "module.group"). First
 * the task asks which of these xml ids exist (ir.model.data), then it asks res.users.has_group for
 * each one found. The result maps a group name to true when the user has it in any module, to
 * false when the group exists but the user lacks it; a group that exists in none of the modules
 * has no entry. When every call succeeded the entry {@link #SUCCESSFUL_RESPONSE} is true. After a
 * transport failure {@link #isConnectionFailed()} is true.
 * <p>
 * The warehouse screens then read the server's field lists (FieldsProvider) and the
 * ir.model.fields access flag, so the task also loads them once per session.
 */
public class CheckUserGroupTask extends AsyncTask<Void, Void, Map<String, Boolean>> {

    public static final String SUCCESSFUL_RESPONSE = "successful_response";

    private final Context mContext;
    private final String[] mModules;
    private final String[] mGroups;
    private volatile boolean mConnectionFailed;
    private volatile boolean mFailed;
    private volatile boolean mTolerateErrors;
    private volatile boolean mSessionExpired;

    public CheckUserGroupTask(Context context, String[] modules, String[] groups) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mModules = modules != null ? modules : new String[0];
        mGroups = groups != null ? groups : new String[0];
    }

    /**
     * @return true when a request could not reach the server
     */
    public boolean isConnectionFailed() {
        return mConnectionFailed;
    }

    @Override
    protected Map<String, Boolean> doInBackground(Void... voids) {
        Map<String, Boolean> result = new HashMap<>();

        FieldsProvider provider = FieldsProvider.getInstance();
        if (!provider.isLoadedForSession()) {
            provider.loadSync();
        }

        List<String> existing = findGroupXmlIds();
        if (existing == null) {
            if (mConnectionFailed || mSessionExpired) {
                return result;
            }
            // The xml ids could not be read (e.g. no access to ir.model.data): ask for every
            // module and group pair instead. A pair the server cannot answer gets no entry.
            mFailed = false;
            existing = new ArrayList<>();
            for (String group : mGroups) {
                if (SUCCESSFUL_RESPONSE.equals(group)) continue;
                for (String module : mModules) {
                    existing.add(module + "." + group);
                }
            }
            mTolerateErrors = true;
        }
        for (String xmlId : existing) {
            if (mConnectionFailed) {
                return result;
            }
            Boolean hasGroup = hasGroup(xmlId);
            if (hasGroup == null) {
                continue;
            }
            String group = xmlId.substring(xmlId.indexOf('.') + 1);
            result.put(group, Boolean.TRUE.equals(result.get(group)) || hasGroup);
        }
        if (!mFailed && !mConnectionFailed) {
            result.put(SUCCESSFUL_RESPONSE, true);
        }
        return result;
    }

    /**
     * @return the "module.group" xml ids of res.groups records that exist, in the order of the
     * groups array; null when the lookup failed
     */
    private List<String> findGroupXmlIds() {
        final List<ErpRecord> records = new ArrayList<>();
        final boolean[] answered = {false};
        List<Object> domain = new ArrayList<>();
        domain.add(new Object[]{"model", "=", "res.groups"});
        domain.add(new Object[]{"module", "in", Arrays.asList(mModules)});
        domain.add(new Object[]{"name", "in", Arrays.asList(mGroups)});
        ErpService.getInstance().getDataService().loadData("ir.model.data",
                ErpRecord.fields(new String[]{"module", "name"}), null, domain,
                ErpPageController.unlimitedUnsorted(),
                new JsonResponseHandler<ErpDataResponse>(true) {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        answered[0] = true;
                        if (response.getResult() != null && response.getResult().getRecords() != null) {
                            records.addAll(response.getResult().getRecords());
                        }
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        mFailed = true;
                        mSessionExpired = response != null && response.getError() != null
                                && response.getError().isSessionExpired();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        onRequestFailure(error);
                    }
                }, false);
        if (!answered[0]) {
            return null;
        }

        Map<String, String> found = new LinkedHashMap<>();
        for (ErpRecord record : records) {
            String module = record.getStringValue("module");
            String name = record.getStringValue("name");
            if (module != null && name != null) {
                found.put(module + "." + name, name);
            }
        }
        List<String> ordered = new ArrayList<>();
        for (String group : mGroups) {
            for (String module : mModules) {
                String xmlId = module + "." + group;
                if (found.containsKey(xmlId)) {
                    ordered.add(xmlId);
                }
            }
        }
        return ordered;
    }

    /**
     * @return whether the user has the group, or null when the server did not answer
     */
    private Boolean hasGroup(String xmlId) {
        final Boolean[] answer = {null};
        List<Object> args = new ArrayList<>();
        args.add(xmlId);
        JsonResponseHandler<ErpGenericResponse<Boolean>> handler = new JsonResponseHandler<ErpGenericResponse<Boolean>>(true) {
            @Override
            public void onSuccess(ErpGenericResponse<Boolean> response) {
                answer[0] = Boolean.TRUE.equals(response.result);
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                super.onFail(response);
                if (!mTolerateErrors) {
                    mFailed = true;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                onRequestFailure(error);
            }
        };
        ErpService.getInstance().getDataService().callKW("res.users", "has_group", args,
                new HashMap<String, Object>(),
                new ResponseHandlerDecorator<ErpGenericResponse<Boolean>>(handler), false);
        return answer[0];
    }

    private void onRequestFailure(Throwable error) {
        if (error == null || ConnectionFailure.isConnectionFailure(error)) {
            mConnectionFailed = true;
        } else {
            mFailed = true;
        }
    }
}
