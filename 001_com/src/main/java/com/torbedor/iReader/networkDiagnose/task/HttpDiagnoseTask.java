package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches one probe URL and hands on its body.
 */
public class HttpDiagnoseTask extends DiagnoseTask<HttpDiagnoseResult> {

    private static final int TIMEOUT_MS = 10000;
    private final String url;

    public HttpDiagnoseTask(DiagnoseResultListener<HttpDiagnoseResult> listener, String url) {
        super(listener);
        this.url = url;
    }

    @Override
    protected HttpDiagnoseResult diagnose(long startTime) throws DiagnoseException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new HttpDiagnoseResult(System.currentTimeMillis() - startTime, out.toString("UTF-8"));
        } catch (IOException e) {
            throw new DiagnoseException(String.valueOf(e.getMessage()), System.currentTimeMillis() - startTime);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
