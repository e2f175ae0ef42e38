/*
 * Prints the PDF reports of a stock transfer. choosePrintDialog and checkPrintLabel both call
 * loadReports, which asks the server for the qweb-pdf report actions of stock.picking and then
 * shows a dialog. The user's choice leads to print, which downloads the PDF into the cache
 * directory, checks that it starts with the PDF header, and gives a PdfDocumentAdapter to
 * PrintManager. Server replies arrive in callbacks. The held activity supplies the context for
 * dialogs, toasts, preferences and the cache directory.
 */
package com.bririzo.merp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the PDF reports of a transfer: the report list comes from the server's report actions
 * for stock.picking, the chosen report is downloaded from {@code /report/pdf/<report>/<id>} with
 * the session and handed to Android's print service.
 */
public class PrintHelper {

    private static final String PICKING_MODEL = "stock.picking";

    private final Activity mActivity;

    public PrintHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Lets the user choose one of the transfer's reports and prints it. afterPrint (may be null)
     * runs once the print job was handed over.
     */
    public void choosePrintDialog(StockPicking picking, Runnable afterPrint) {
        // A null transfer returns at once, without any request or dialog.
        if (picking == null) {
            return;
        }
        loadReports(reports -> {
            if (reports.isEmpty()) {
                Toast.makeText(mActivity, R.string.print_no_reports, Toast.LENGTH_SHORT).show();
                return;
            }
            // names is filled in the same order as reports, so the position chosen in the dialog
            // picks the matching record; cancelling does nothing.
            List<String> names = new ArrayList<>();
            for (ErpRecord report : reports) {
                names.add(report.getName());
            }
            DialogUtil.showChooseOneDialog(mActivity, mActivity.getString(R.string.print_choose_report), names,
                    position -> print(picking, reports.get(position), afterPrint), () -> { });
        });
    }

    /**
     * Offers to print the transfer's label reports (reports whose technical name holds "label");
     * does nothing when the server has none.
     */
    public void checkPrintLabel(StockPicking picking) {
        if (picking == null) {
            return;
        }
        loadReports(reports -> {
            List<ErpRecord> labels = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (ErpRecord report : reports) {
                String technicalName = report.getStringValue("report_name");
                // The match is on the technical report_name ignoring case, not on the display
                // name, e.g. "x.delivery_label" matches.
                if (technicalName != null && technicalName.toLowerCase().contains("label")) {
                    labels.add(report);
                    names.add(report.getName());
                }
            }
            // One label report asks for confirmation, several show a chooser, and none shows
            // nothing; label prints pass no afterPrint.
            if (labels.size() == 1) {
                DialogUtil.confirmDialog(mActivity)
                        .setTitle(R.string.print_label_title)
                        .setMessage(labels.get(0).getName())
                        .setOkAction(R.string.print_action, () -> print(picking, labels.get(0), null))
                        .show();
            } else if (labels.size() > 1) {
                DialogUtil.showChooseOneDialog(mActivity, mActivity.getString(R.string.print_label_title), names,
                        position -> print(picking, labels.get(position), null), () -> { });
            }
        });
    }

    private interface ReportsListener {
        void onReports(List<ErpRecord> reports);
    }

    private void loadReports(ReportsListener listener) {
        // The report action model has a different name on servers from version 11 onwards.
        String model = ErpService.getInstance().isV11AndHigher() ? "ir.actions.report" : "ir.actions.report.xml";
        // The two terms are joined by an implicit "and": reports on stock.picking that render as
        // qweb-pdf.
        Object[] domain = {OEDomain.eq("model", PICKING_MODEL), OEDomain.eq("report_type", "qweb-pdf")};
        ErpService.getInstance().getDataService().loadData(model, ErpRecord.fields("id", "name", "report_name"),
                null, domain, ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // A missing result or record list becomes an empty list, so the listener
                        // always gets a non-null list.
                        List<ErpRecord> records = response.getResult() != null && response.getResult().getRecords() != null
                                ? response.getResult().getRecords() : new ArrayList<>();
                        listener.onReports(records);
                    }
                });
    }

    /**
     * Downloads the report of the transfer and opens the print dialog of the system.
     */
    public void print(StockPicking picking, ErpRecord report, Runnable afterPrint) {
        String reportName = report.getStringValue("report_name");
        // Without a technical report name nothing is downloaded and the user gets no message.
        if (ValueHelper.isEmpty(reportName)) {
            return;
        }
        String url = ErpPreference.getServerUrl(mActivity) + "/report/pdf/" + reportName + "/" + picking.getId().longValue();
        final String jobName = picking.getName() + " - " + report.getName();
        final ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, mActivity);
        // The file name depends only on the transfer id, so a later print of the same transfer
        // writes to the same file.
        File target = new File(mActivity.getCacheDir(), "print_" + picking.getId().longValue() + ".pdf");
        ErpService.getInstance().getAsyncHttpClient().get(mActivity, url, new FileAsyncHttpResponseHandler(target) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The progress dialog is hidden on both success and failure before anything else
                // is shown.
                DialogUtil.hideDialog(progress);
                // A body that does not start with "%PDF" is rejected, so a reply that is not a PDF
                // never reaches the print service.
                if (!isPdf(file)) {
                    Toast.makeText(mActivity, R.string.print_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                PrintManager printManager = (PrintManager) mActivity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                    printManager.print(jobName, new PdfDocumentAdapter(file, jobName), null);
                }
                // afterPrint runs once the job is handed to the print service, not when printing
                // ends, and it runs even when no PrintManager was found.
                if (afterPrint != null) {
                    afterPrint.run();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                DialogUtil.hideDialog(progress);
                Toast.makeText(mActivity, R.string.print_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static boolean isPdf(File file) {
        // A file shorter than the four header bytes cannot be a PDF.
        if (file == null || file.length() < 4) {
            return false;
        }
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // A single read must return all four bytes; a short read counts as not a PDF.
            return in.read(head) == 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Hands a PDF file to the print service as it is.
     */
    private static class PdfDocumentAdapter extends PrintDocumentAdapter {
        private final File mFile;
        private final String mName;

        PdfDocumentAdapter(File file, String name) {
            mFile = file;
            mName = name;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // The job name with ".pdf" becomes the document name; no page count is set.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(mName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();
            // true marks the content as changed, so the print service goes on to call onWrite.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            // The whole file is copied whatever pages were asked for, and ALL_PAGES is reported
            // back.
            try (InputStream in = new FileInputStream(mFile);
                 OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[8192];
                int read;
                // The copy stops at end of file or as soon as the job is cancelled.
                while ((read = in.read(buffer)) > 0 && !cancellationSignal.isCanceled()) {
                    out.write(buffer, 0, read);
                }
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                } else {
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            } catch (IOException e) {
                // A read or write error fails the job, with the exception message.
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
