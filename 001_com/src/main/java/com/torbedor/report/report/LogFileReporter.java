package com.torbedor.report.report;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.report.ReportManager;

import sync.logupload.TopicNames;
import app.report.core.BaseReport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the report's zip file to a random domain. Results go to the UploadCallback set through
 * handle(UploadCallback).
 */
public class LogFileReporter implements ReportHandler {

    private File logFile;
    private UploadCallback listener;

    public LogFileReporter() {
        // Never runs; only keeps a reference to Predicate in this class.
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public interface UploadCallback {
        void onUploadSuccess();

        void onUploadFailure();
    }

    /**
     * The callback stays until replaced. With none set, results are only logged.
     */
    public void handle(UploadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handle(BaseReport report) {
        uploadReport(report);
    }

    /**
     * I/O and JSON errors both end in onUploadFailure and a log line. Other exceptions go to the
     * caller.
     */
    protected void uploadReport(BaseReport report) {
        Map<String, String> params = report.generate();

        try {
            logFile = new File(report.getZipPath());
            byte[] content = readFile(logFile);
            byte[] postForm = buildForm(params, content);
            upload(postForm);
        } catch (IOException e) {
            if (listener != null) {
                listener.onUploadFailure();
            }

            LOG.E("log", e.getMessage());
        } catch (JSONException e) {
            if (listener != null) {
                listener.onUploadFailure();
            }

            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Reads the whole file into memory, ending when read returns -1 at end of stream.
     */
    private byte[] readFile(File file) throws IOException {
        byte[] result;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[4096];
        int length;

        while ((length = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, length);
        }

        result = out.toByteArray();

        return result;
    }

    /**
     * Values are appended as they are, without URL encoding. A missing key is written as the text
     * null.
     */
    private byte[] buildForm(Map<String, String> params, byte[] fileContent) throws
            IOException {
        byte[] forms;

        StringBuilder form = new StringBuilder();
        form.append("topic").append("=").append(TopicNames.FAILED).append("&");
        form.append("user_id").append("=").append(params.get("user_id")).append("&");
        form.append("model_number").append("=").append(params.get("model_number")).append("&");
        form.append("android_release").append("=").append(params.get("android_release")).append
                ("&");
        form.append("device_id").append("=").append(params.get("device_id")).append("&");
        form.append("app_version").append("=").append(params.get("app_version")).append("&");
        form.append("network").append("=").append(params.get("network")).append("&");
        form.append("channel_id").append("=").append(params.get("channel_id")).append("&");
        form.append("app_platform").append("=").append(params.get("app_platform")).append("&");
        form.append("scene").append("=").append(params.get("scene")).append("&");
        form.append("scene_reason").append("=").append(params.get("scene_reason")).append("&");
        form.append("book_id").append("=").append(params.get("book_id")).append("&");
        form.append("ts").append("=").append(params.get("ts"));
        if (params.get("scene_reason_code") != null) {
            form.append("&").append("scene_reason_code").append("=").append(params.get("scene_reason_code"));
        }

        // 文件MD5校验码
        String md5 = MD5.getMD5(fileContent);
        // messageMD5 is always the last field, after the optional scene_reason_code.
        form.append("&").append("messageMD5").append("=").append(md5);

        forms = buildPayload(form.toString(), fileContent);

        return forms;
    }

    /**
     * Layout: 4-byte form length, form bytes, 4-byte file length, file bytes.
     */
    private byte[] buildPayload(String form, byte[] fileContent) throws IOException {
        byte[] payload;

        // Uses the platform default charset, UTF-8 on Android, so the length prefix counts encoded
        // bytes, not characters.
        byte[] formBytes = form.getBytes();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encodeLength(formBytes.length));
        out.write(formBytes);
        out.write(encodeLength(fileContent.length));
        out.write(fileContent);

        payload = out.toByteArray();

        return payload;
    }

    /**
     * Big-endian. For example, 300 becomes 00 00 01 2C and 70000 becomes 00 01 11 70.
     */
    private byte[] encodeLength(int len) {
        byte[] b = new byte[4];

        b[0] = (byte) ((len >>> 24) & 0xFF);
        b[1] = (byte) ((len >>> 16) & 0xFF);
        b[2] = (byte) ((len >>> 8) & 0xFF);
        b[3] = (byte) ((len) & 0xFF);

        return b;
    }

    private void upload(byte[] forms) throws IOException, JSONException {
        // Nothing is sent when the payload is empty or Device.getNetType() returns -1. Failure is
        // still reported.
        if (forms == null || forms.length <= 0 || Device.getNetType() == -1) {
            if (listener != null) {
                listener.onUploadFailure();
            }

            return;
        }

        HttpRequest request = new HttpRequest(1);
        request.setBody(forms);
        // Each upload picks one of the three domains at random.
        HttpResponse response = request.request(ReportManager.randomDomain() + "log_agent/pflog");

        if (response == null || response.statusCode != 200) {
            APP.showToast(APP.getString(R.string.report_upload_fail));
            LOG.e("uploadZipFile fail because of HTTP code is not 200");

            if (listener != null) {
                listener.onUploadFailure();
            }

            return;
        }

        String jsonString = response.bodyText;
        // A body that is not JSON throws JSONException, which uploadReport turns into
        // onUploadFailure.
        JSONObject result = new JSONObject(jsonString);

        // A missing code reads as -1 and counts as failure. Only 0 is success.
        int code = result.optInt("code", -1);
        if (code == 0) {
            LOG.d("uploadZipFile success");
            // The zip is deleted only after a confirmed success, so a failed upload leaves it on
            // disk.
            deleteLogFile();

            if (listener != null) {
                listener.onUploadSuccess();
            }

        } else {
            APP.showToast(APP.getString(R.string.report_upload_fail));
            LOG.e("uploadZipFile fail because of return code is not zero");

            if (listener != null) {
                listener.onUploadFailure();
            }
        }
    }

    /**
     * logFile is null until uploadReport has run at least once.
     */
    protected void deleteLogFile() {
        if (logFile != null) {
            logFile.delete();
        }
    }
}
