package com.bririzo.merp.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether a problem report is being recorded right now ({@link ReportRecordingService} sets it
 * while the screen is recorded).
 */
public final class ReportMode {

    /**
     * True while the screen is recorded for a report.
     */
    public static final AtomicBoolean isActive = new AtomicBoolean(false);

    private ReportMode() {
    }
}
