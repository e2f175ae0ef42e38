/*
 * Sends one finished problem report per start request and tells the user the outcome in a
 * notification. The static submit method starts the service with the report id in the intent.
 * onStartCommand counts the job in mPending and queues it on a single-thread executor, which calls
 * PendingReportUploader.submit and posts the result. The job then lowers the count and stops the
 * service once nothing is left. The count is guarded by the service's monitor.
 */
package com.bririzo.merp.util.report;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a finished problem report (see {@link PendingReportUploader}) right after its recording
 * ended, and tells the user in a notification whether it went out or waits for a later start.
 */
public class ReportSubmitService extends Service {
    private static final String TAG = "ReportSubmitService";
    public static final String CHANNEL_ID = "report_submit";
    public static final String EXTRA_REPORT_ID = "ReportSubmitService.EXTRA_REPORT_ID";
    /**
     * One fixed id, so each result notification replaces the previous one.
     */
    static final int NOTIFICATION_ID = 4702;

    /**
     * A single thread, so reports are sent one after another in the order they were asked for.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private int mPending;

    /**
     * Asks the service to send the report with this id.
     */
    public static void submit(Context context, String reportId) {
        Intent intent = new Intent(context, ReportSubmitService.class);
        intent.putExtra(EXTRA_REPORT_ID, reportId);
        context.startService(intent);
    }

    /**
     * Creates the notification channel of the report results (idempotent).
     */
    public static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.report_submit_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a report id queues nothing; the service just stops if no job is still
        // running.
        final String reportId = intent == null ? null : intent.getStringExtra(EXTRA_REPORT_ID);
        if (reportId == null) {
            stopSelfIfIdle(startId);
            return START_NOT_STICKY;
        }
        // Counted before the job is queued, so the count cannot drop to 0 while this job is still
        // waiting.
        synchronized (this) {
            mPending++;
        }
        // A missing folder is not created here; submit then returns true, and the user is told the
        // report was sent.
        final File reportDir = new File(PendingReportUploader.getReportsDir(this), reportId);
        mExecutor.execute(() -> {
            boolean sent;
            try {
                // False when Sentry is off or did not take the event; the folder stays on disk for
                // PendingReportUploader to send on a later start.
                sent = PendingReportUploader.submit(reportDir);
            } catch (IOException | RuntimeException e) {
                Logger.e(TAG, "Unable to send report " + reportId, e);
                sent = false;
            }
            notifyResult(sent);
            synchronized (ReportSubmitService.this) {
                mPending--;
            }
            // stopSelf(startId) only stops the service if no newer start arrived, and mPending
            // keeps it alive while jobs remain queued.
            stopSelfIfIdle(startId);
        });
        // If the process is killed, the service is not restarted; unsent reports stay on disk.
        return START_NOT_STICKY;
    }

    private void notifyResult(boolean sent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.report_submit_notification_title))
                .setContentText(getString(sent ? R.string.report_submit_sent : R.string.report_submit_pending))
                .setAutoCancel(true);
        try {
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // Posting can throw SecurityException when the app may not post notifications; the
            // result is then only missed, not fatal.
            Logger.w(TAG, "No permission to notify", e);
        }
    }

    private synchronized void stopSelfIfIdle(int startId) {
        if (mPending == 0) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets jobs already queued finish but accepts no new ones.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
