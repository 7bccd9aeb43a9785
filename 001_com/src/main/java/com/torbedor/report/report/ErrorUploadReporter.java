package com.torbedor.report.report;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.report.core.BaseReport;

/**
 * Asks the user through a dialog before uploading, and shows a progress notification that is
 * cancelled when the upload ends.
 */
public class ErrorUploadReporter extends LogFileReporter implements LogFileReporter.UploadCallback {

    /**
     * Resolved once when the class loads, so APP must already be able to return strings.
     */
    private static final String defaultTip = APP.getString(R.string.report_error_default_tip);
    public static final int notificationId = 777;

    private Object lock = new Object();
    private boolean uploading;
    private NotificationManager notificationManager;

    public ErrorUploadReporter() {
        // Never runs; only keeps a reference to Predicate in this class.
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void handle(final BaseReport report) {
        // Registers itself as the upload callback, so onUploadSuccess and onUploadFailure cancel
        // the notification.
        handle(this);
        // The dialog is posted on the current handler after 1000 ms. The calling thread must not
        // be that handler's thread, since it blocks below until the dialog answers.
        APP.getCurrHandler().postDelayed(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                APP.showDialog(APP.getString(R.string.upload_file), report.getReportTag() +
                                defaultTip,
                        R.array.upload_error_btn, new IDefaultFooterListener() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @SuppressLint("InlinedApi")
                            @Override
                            public void onEvent(int what, Object obj) {
                                // Only event 11 counts as the positive button. Any other event
                                // cancels the upload.
                                final boolean positiveButtonPressed = what == 11;
                                if (positiveButtonPressed) {
                                    // With no network, uploading is left unchanged, which is false
                                    // for a new instance from the factory, and only a toast is
                                    // shown.
                                    if (Device.getNetType() != -1) {
                                        uploading = true;
                                        try {
                                            notificationManager =
                                                    (NotificationManager) APP.getAppContext()
                                                            .getSystemService
                                                                    (Context
                                                                            .NOTIFICATION_SERVICE);
                                            NotificationCompat.Builder builder = new
                                                    NotificationCompat.Builder(APP
                                                    .getAppContext());
                                            builder.setContentTitle(APP.getString(R.string
                                                    .report_error_upload_tip))
                                                    .setSmallIcon(R.drawable
                                                            .upload_to_cloud)
                                                    .setPriority(Notification.PRIORITY_MIN)
                                                    .setProgress(0, 0, true)
                                                    .setAutoCancel(true)
                                                    .setTicker(APP.getString(R.string
                                                            .report_error_upload_tick))
                                                    .setChannelId(NotificationChannels
                                                            .getChannelId(3));
                                          /*只有Android8以及以上的系统才设置NotificationChannel*/
                                            notificationManager.notify(notificationId, builder
                                                    .build());
                                        } catch (Exception e) {
                                            LOG.E("log", e.getMessage());
                                        }
                                    } else {
                                        APP.showToast(APP.getString(R.string.report_upload_no_net));
                                    }
                                } else {
                                    uploading = false;
                                }
                                // Every dialog event releases the waiting thread, whichever branch
                                // ran.
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }, false);
            }
        }, 1000);

        // uploading and notificationManager are written before notifyAll under the same lock, so
        // this thread sees them after wait returns.
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                LOG.E("log", e.getMessage());
            }
        }

        if (uploading) {
            uploadReport(report);
        }
    }

    @Override
    public void onUploadSuccess() {
        // Null when the user declined or had no network, since no notification was posted then.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public void onUploadFailure() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }
}
