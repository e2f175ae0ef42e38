package com.bririzo.merp.util.report;

import android.content.Context;

import com.bririzo.merp.util.Logger;
import com.bririzo.merp.util.ReportRecordingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import io.sentry.Attachment;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.UserFeedback;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryId;

/**
 * Problem reports the user recorded (see ReportRecordingService) wait on the device until they are
 * sent. Each report is a folder {@code files/reports/<id>/} with the user's text
 * ({@link #TEXT_FILE}), the screen recording ({@link #VIDEO_FILE}) and, once the recording has
 * ended, the marker {@link #COMPLETE_MARKER}. A report is sent as a Sentry event with the recording
 * attached and the text as user feedback, so it leaves the device only while Sentry runs (the user
 * allowed analytics and the build has a DSN); until then it stays pending, up to
 * {@link #MAX_PENDING_AGE_MILLIS}.
 */
public final class PendingReportUploader {
    private static final String TAG = "PendingReportUploader";

    public static final String REPORTS_DIR = "reports";
    public static final String TEXT_FILE = "feedback.txt";
    public static final String VIDEO_FILE = "screen.mp4";
    public static final String COMPLETE_MARKER = "complete";
    static final long MAX_PENDING_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000;
    static final long MAX_ATTACHMENT_BYTES = 20L * 1024 * 1024;

    private PendingReportUploader() {
    }

    /**
     * Goes through the pending reports on a background thread: sends what can be sent, and drops
     * reports older than {@link #MAX_PENDING_AGE_MILLIS}. A recording left unfinished by an ended
     * process cannot be played, so such a report keeps only its text.
     */
    public static void runAsync(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread thread = new Thread(() -> uploadPending(appContext, System.currentTimeMillis()), "pending-report-upload");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    static synchronized void uploadPending(Context context, long now) {
        File[] reports = getReportsDir(context).listFiles(File::isDirectory);
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            try {
                if (now - report.lastModified() > MAX_PENDING_AGE_MILLIS) {
                    Logger.d(TAG, "Dropping old report " + report.getName());
                    deleteRecursively(report);
                    continue;
                }
                if (!new File(report, COMPLETE_MARKER).exists()) {
                    if (report.getName().equals(ReportRecordingService.getActiveReportId())) {
                        continue;
                    }
                    // Left by a process that ended while recording.
                    new File(report, VIDEO_FILE).delete();
                    markComplete(report);
                }
                submit(report);
            } catch (RuntimeException | IOException e) {
                Logger.e(TAG, "Unable to handle report " + report.getName(), e);
            }
        }
    }

    /**
     * The folder that holds one folder per report.
     */
    public static File getReportsDir(Context context) {
        File dir = new File(context.getFilesDir(), REPORTS_DIR);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The folder of the report with this id (made when missing).
     */
    public static File getReportDir(Context context, String reportId) {
        File dir = new File(getReportsDir(context), reportId);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void writeText(File reportDir, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(reportDir, TEXT_FILE))) {
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void markComplete(File reportDir) throws IOException {
        new File(reportDir, COMPLETE_MARKER).createNewFile();
    }

    /**
     * Sends one complete report. On success the report folder is deleted.
     *
     * @return true when the report was handed to Sentry; false when Sentry does not run, in which
     * case the report stays pending
     */
    public static synchronized boolean submit(File reportDir) throws IOException {
        if (!reportDir.isDirectory()) {
            return true;
        }
        if (!Sentry.isEnabled()) {
            Logger.d(TAG, "Sentry is off: report " + reportDir.getName() + " stays pending");
            return false;
        }
        String text = readText(new File(reportDir, TEXT_FILE));
        File video = new File(reportDir, VIDEO_FILE);

        SentryEvent event = new SentryEvent();
        Message message = new Message();
        message.setMessage("User problem report " + reportDir.getName());
        event.setMessage(message);
        event.setLevel(SentryLevel.INFO);
        event.setTag("report_id", reportDir.getName());
        event.setExtra("feedback", text);

        Hint hint = new Hint();
        if (video.isFile() && video.length() > 0) {
            if (video.length() <= MAX_ATTACHMENT_BYTES) {
                hint.addAttachment(new Attachment(video.getAbsolutePath(), VIDEO_FILE, "video/mp4"));
            } else {
                event.setExtra("recording", "left out: " + video.length() + " bytes");
            }
        }
        SentryId eventId = Sentry.captureEvent(event, hint);
        if (SentryId.EMPTY_ID.equals(eventId)) {
            Logger.w(TAG, "Sentry did not take report " + reportDir.getName());
            return false;
        }
        if (!text.isEmpty()) {
            UserFeedback feedback = new UserFeedback(eventId);
            feedback.setComments(text);
            Sentry.captureUserFeedback(feedback);
        }
        // Sentry reads the attachment while it builds the envelope; the folder can go once it has
        // flushed.
        Sentry.flush(10_000);
        deleteRecursively(reportDir);
        Logger.d(TAG, "Report " + reportDir.getName() + " sent as " + eventId);
        return true;
    }

    static String readText(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
