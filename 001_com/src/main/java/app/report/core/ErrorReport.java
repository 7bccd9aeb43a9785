/*
 * Report for program errors with ERROR severity; it registers no files, so its archive holds only
 * the base class's info.json.
 */
package app.report.core;

import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.util.Map;

/**
 * 程序异常报告
 */
public class ErrorReport extends BaseReport {

    public ErrorReport(ReportField scene, Map<String, String> params) {
        super(scene, params);
    }


    @Override
    public Severity getSeverity() {
        return Severity.ERROR;
    }

    @Override
    public void collectFiles() {
    }
}
