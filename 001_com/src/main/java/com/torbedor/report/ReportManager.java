package com.torbedor.report;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.report.report.ReportField;
import com.torbedor.report.report.ReportHandler;
import com.torbedor.report.report.ReportHandlerFactory;

import app.report.openbook.OpenBookUploader;
import app.report.core.BaseReport;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Random;

public class ReportManager {

    private static final int maxDailyReports = 3;
    private static final String keyDayReportTime = "day_report_time";
    private static final String keyDayReportCount = "day_report_count";
    private static final String[] domains = new String[]{"http://domain01.reader01.example/",
            "http://domain02.reader01.example/", "http://domain01.reader02.example/"};


    private ReportManager() {
        throw new AssertionError();
    }

    /**
     * @param field  上报的信息类别
     * @param params 上报的信息
     */
    public static synchronized void report(final ReportField field, final Map<String, String> params) {
        // Synchronized so two callers cannot both read the same daily count and exceed the limit.
        // A null field or null params drops the report.
        if (field == null || params == null)
            return;

        // Open-book events are sent over HTTP before the daily limit is checked, so that limit
        // never blocks them.
        if (field.getCode() == ReportField.OPEN_BOOK.getCode()) {//打开图书要上报HTTP
            OpenBookUploader.getInstance().upload(params);
        }

        String day_report_time = SPHelperTemp.getInstance().getString(keyDayReportTime
                + '_' + field.getName(), "");
        // The date and count are stored per field name. When the stored day differs from today,
        // the count restarts at zero.
        if (DATE.compareYMD(DATE.getDateYMD(), day_report_time) != 0) {
            SPHelperTemp.getInstance().setString(keyDayReportTime + '_' + field.getName(),
                    DATE
                            .getDateYMD());
            SPHelperTemp.getInstance().setInt(keyDayReportCount + '_' + field.getName(), 0);
        }

        int day_report_count = SPHelperTemp.getInstance().getInt(keyDayReportCount + '_' +
                field.getName(), 0);
        // At most 3 reports per field per day. The fourth and later calls on the same day return
        // here.
        if (day_report_count >= maxDailyReports)
            return;

        // The slot is counted before the background work runs, so a failed upload still uses one
        // of the day's 3 slots.
        SPHelperTemp.getInstance().setInt(keyDayReportCount + '_' + field.getName(),
                day_report_count + 1);

        ThreadPool.execute(new Runnable() {
            {
                // Never runs; only keeps a reference to Predicate in this class.
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                try {
                    // The collector class must have a public (ReportField, Map) constructor.
                    // Otherwise the error is logged and nothing is handled.
                    BaseReport collector = field.getCollector()
                            .getConstructor(ReportField.class, Map.class).newInstance(field,
                                    params);
                    ReportHandler reportHandler = ReportHandlerFactory.forSeverity(collector
                            .getSeverity());
                    // A severity with no handler drops the report.
                    if (reportHandler == null)
                        return;

                    reportHandler.handle(collector);
                } catch (NoSuchMethodException e) {
                    LOG.e("NoSuchMethodException", e);
                } catch (InstantiationException e) {
                    LOG.e("InstantiationException", e);
                } catch (IllegalAccessException e) {
                    LOG.e("IllegalAccessException", e);
                } catch (InvocationTargetException e) {
                    LOG.e("InvocationTargetException", e);
                } catch (Throwable e) {
                    LOG.e("Exception", e);
                }
            }
        });
    }

    public static String randomDomain() {
        // The bound 3 must equal domains.length and yields index 0, 1 or 2.
        int k = new Random().nextInt(3);

        return domains[k];
    }


}
