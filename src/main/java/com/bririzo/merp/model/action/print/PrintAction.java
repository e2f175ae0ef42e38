/*
 * Holds a report action read from server JSON through its SerializedName fields and downloads the
 * report for a set of records. execute chooses the record ids from a fixed order of sources. If it
 * finds any and the action has a report name, it starts a ReportDownloadTask. The task builds the
 * file name from the action's name or report name, a single id and an extension derived from the
 * report type. For QWeb reports it requests a path built from the converter, the report name and
 * the comma-joined ids. Other reports send a JSON action to the old endpoint, built from the
 * action, the chosen ids and a merged context. The session id is added when known.
 */
package com.bririzo.merp.model.action.print;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.components.m2m.DownloadTask;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A report action ({@code ir.actions.report}, {@code ir.actions.report.xml} before 11.0). Running
 * it downloads the report of the records from the server into the app's "Reports" folder and
 * offers it to the apps that can show it.
 * <ul>
 * <li>QWeb reports: {@code /report/<pdf|html|text>/<report_name>/<ids>};</li>
 * <li>other (older) reports: {@code /web/report} with the action as JSON.</li>
 * </ul>
 */
public class PrintAction extends BaseAction {

    private static final long serialVersionUID = 1L;

    private static final String URL_QWEB_REPORT = "/report/%s/%s/%s";
    private static final String URL_OLD_REPORT = "/web/report";

    @SerializedName("type")
    private String mType;
    @SerializedName("name")
    private String mName;
    @SerializedName("report_name")
    private String mReportName;
    @SerializedName("report_type")
    private String mReportType;
    @SerializedName("model")
    private String mModel;
    /**
     * Kept as Object because only a JSON object, which Gson reads as a Map, is used: it supplies
     * the ids and extra datas entries. Any other shape is ignored.
     */
    @SerializedName("datas")
    private Object mDatas;
    @SerializedName("context")
    private Object mContext;

    public PrintAction() {
    }

    public String getName() {
        return mName;
    }

    public String getReportName() {
        return mReportName;
    }

    public String getReportType() {
        return mReportType;
    }

    public String getModel() {
        return mModel;
    }

    /**
     * When the server sent no type, the name of the derived kind is used.
     */
    @Override
    public String getType() {
        return mType != null ? mType : getClientActionType().getActionName();
    }

    /**
     * Only an exact "ir.actions.report.xml" gives XML_REPORT; any other value, including null,
     * counts as REPORT_ODOO_11.
     */
    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.XML_REPORT.getActionName().equals(mType)
                ? ClientActionType.XML_REPORT : ClientActionType.REPORT_ODOO_11;
    }

    /**
     * Downloads the report of the records and opens it.
     *
     * @param context      displaying context
     * @param activeRecord the record the report was asked for; may be null
     * @param ctx          the caller's context ({@code active_ids}, {@code active_id}); may be
     *                     null
     */
    public void execute(Context context, ErpRecord activeRecord, HashMap<String, Object> ctx) {
        List<Object> ids = findRecordIds(activeRecord, ctx);
        // Without ids there is nothing to print, and without a report name no request path can be
        // built, so either case shows the toast and downloads nothing.
        if (ids.isEmpty() || ValueHelper.isEmpty(mReportName)) {
            Toast.makeText(context, R.string.toast_report_no_records, Toast.LENGTH_LONG).show();
            return;
        }
        new ReportDownloadTask(context, this, ids, ctx).execute();
    }

    /**
     * The records to print: those the action names itself ({@code datas.ids} or its context's
     * {@code active_ids}), else the caller's {@code active_ids} or {@code active_id}, else the
     * active record.
     */
    private List<Object> findRecordIds(ErpRecord activeRecord, Map<String, Object> ctx) {
        // Each later source is consulted only while the earlier ones gave nothing, so sources are
        // never merged. For example, datas.ids [3, 5] wins over a caller's active_ids [7].
        List<Object> ids = new ArrayList<>();
        if (mDatas instanceof Map) {
            addIds(ids, ((Map<?, ?>) mDatas).get("ids"));
        }
        if (ids.isEmpty() && mContext instanceof Map) {
            addIds(ids, ((Map<?, ?>) mContext).get(ActiveActionContext.KEY_ACTIVE_IDS));
        }
        if (ids.isEmpty() && ctx != null) {
            addIds(ids, ctx.get(ActiveActionContext.KEY_ACTIVE_IDS));
            if (ids.isEmpty()) {
                addIds(ids, ctx.get(ActiveActionContext.KEY_ACTIVE_ID));
            }
        }
        if (ids.isEmpty() && activeRecord != null) {
            addIds(ids, activeRecord.getId());
        }
        return ids;
    }

    /**
     * Collections and arrays are flattened recursively, and each leaf becomes an ErpId. Null,
     * empty and dataless ids are skipped. Numbers are turned into long, so 5 and 5.0 (Gson reads
     * untyped JSON numbers as Double) both become 5 and are kept once, in the order first seen.
     */
    private static void addIds(List<Object> ids, Object value) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addIds(ids, item);
            }
            return;
        }
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                addIds(ids, item);
            }
            return;
        }
        ErpId id = value instanceof ErpId ? (ErpId) value : ErpId.erpIdWithData(value);
        if (id != null && !id.isEmptyId() && id.getData() != null) {
            Object data = id.getData();
            if (data instanceof Number) {
                data = ((Number) data).longValue();
            }
            if (!ids.contains(data)) {
                ids.add(data);
            }
        }
    }

    /**
     * The converter of a QWeb report ("pdf", "html", "text"); null for other reports.
     */
    private String getQwebConverter() {
        // Examples: "qweb-pdf" gives "pdf", "qweb-html" gives "html", and a bare "qweb" gives
        // "pdf". Null and types not starting with "qweb" give null, which sends the report through
        // the old endpoint.
        if (mReportType == null || !mReportType.startsWith("qweb")) {
            return null;
        }
        int dash = mReportType.indexOf('-');
        return dash >= 0 ? mReportType.substring(dash + 1) : "pdf";
    }

    /**
     * Examples: "qweb-text" gives ".txt", a null or empty report type gives ".pdf", "qweb-html"
     * gives ".html", and a non-QWeb type such as "xls" is used as it stands, giving ".xls".
     */
    private String getFileExtension() {
        String converter = getQwebConverter();
        String format = converter != null ? converter : mReportType;
        if (format == null || format.isEmpty() || "pdf".equals(format)) {
            return ".pdf";
        }
        if ("text".equals(format)) {
            return ".txt";
        }
        return "." + format;
    }

    /**
     * Downloads a report into the "Reports" folder.
     */
    private static class ReportDownloadTask extends DownloadTask {

        private final PrintAction mAction;
        private final List<Object> mIds;
        private final HashMap<String, Object> mCallerContext;

        ReportDownloadTask(Context context, PrintAction action, List<Object> ids,
                           HashMap<String, Object> callerContext) {
            super(context);
            mAction = action;
            mIds = ids;
            mCallerContext = callerContext;
            // Example: name "Invoice", one id 12 and type "qweb-pdf" give "Invoice_12.pdf". With
            // two ids the id suffix is left out, giving "Invoice.pdf". The report name is used
            // when the action's name is empty.
            String name = !ValueHelper.isEmpty(action.getName()) ? action.getName() : action.getReportName();
            mFileName = name + (ids.size() == 1 ? "_" + ids.get(0) : "") + action.getFileExtension();
        }

        @Override
        public String getDownLoadSubDirectory() {
            // The Reports folder is created inside the task's base directory on every call, so it
            // exists before the file is moved there.
            File subDir = new File(finalExternalDir, "Reports");
            subDir.mkdirs();
            return subDir.getAbsolutePath();
        }

        @Override
        protected String doInBackground(Void... voids) {
            ErpService service = ErpService.getInstance();
            String path;
            Map<String, String> params = new HashMap<>();
            String converter = mAction.getQwebConverter();
            // Example: converter "pdf", report "account.report_invoice" and ids [3, 5] give
            // "/report/pdf/account.report_invoice/3,5". The ids print without a decimal part
            // because addIds stored them as long.
            if (converter != null) {
                StringBuilder ids = new StringBuilder();
                for (Object id : mIds) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(id);
                }
                path = String.format(URL_QWEB_REPORT, converter, mAction.getReportName(), ids);
            } else {
                // The old endpoint takes the whole action as JSON in the action parameter,
                // together with a token taken from the current time in milliseconds.
                path = URL_OLD_REPORT;
                params.put("action", GsonHelper.getGson().toJson(createOldReportAction()));
                params.put("token", String.valueOf(System.currentTimeMillis()));
            }
            // Added for both routes, but only when the session has an id.
            String sessionId = service.getSession().getSessionId();
            if (!ValueHelper.isEmpty(sessionId)) {
                params.put("session_id", sessionId);
            }
            // The body is written to the temporary file from prepareTmpFile. On success that file
            // is handed to replaceTargetFile. On failure the error is logged, the partial file is
            // deleted and mDownloadedFile is not touched here.
            FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(prepareTmpFile()) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Log.e("mERP", "Report not downloaded (" + statusCode + "): " + mAction.getReportName(), throwable);
                    if (file != null) {
                        file.delete();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    replaceTargetFile(file);
                }
            };
            // The synchronous client runs the handler before returning.
            service.getDataService().getRequest(path, params, handler, false);
            return mDownloadedFile;
        }

        /**
         * The action as the server's {@code /web/report} reads it: the report with the records
         * in {@code datas} and the context.
         */
        private Map<String, Object> createOldReportAction() {
            // report_type defaults to "pdf". datas first copies the action's own datas, and then
            // ids is overwritten with the chosen ids. The model comes from the action, or else
            // from the caller's active_model, and is added only when datas has none. The context
            // is layered as user context, then caller context, then the action's own context, so
            // later layers override earlier keys; for example, a caller's lang replaces the
            // user's. active_ids is set last to the chosen ids.
            Map<String, Object> action = new HashMap<>();
            action.put("type", mAction.getType());
            action.put("report_name", mAction.getReportName());
            action.put("report_type", mAction.getReportType() != null ? mAction.getReportType() : "pdf");
            action.put("name", mAction.getName());
            Map<String, Object> datas = new HashMap<>();
            if (mAction.mDatas instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) mAction.mDatas).entrySet()) {
                    datas.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            datas.put("ids", mIds);
            String model = mAction.getModel();
            if (model == null && mCallerContext != null) {
                Object activeModel = mCallerContext.get(ActiveActionContext.KEY_ACTIVE_MODEL);
                model = activeModel != null ? activeModel.toString() : null;
            }
            if (model != null && !datas.containsKey("model")) {
                datas.put("model", model);
            }
            action.put("datas", datas);
            HashMap<String, Object> context = new HashMap<>();
            Map<String, Object> user = service().getSession().getUserContext();
            if (user != null) {
                context.putAll(user);
            }
            if (mCallerContext != null) {
                context.putAll(mCallerContext);
            }
            if (mAction.mContext instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) mAction.mContext).entrySet()) {
                    context.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            context.put(ActiveActionContext.KEY_ACTIVE_IDS, mIds);
            action.put("context", context);
            return action;
        }

        private static ErpService service() {
            return ErpService.getInstance();
        }

        @Override
        public int getDialogHeader() {
            return R.string.progress_download_report;
        }
    }
}
