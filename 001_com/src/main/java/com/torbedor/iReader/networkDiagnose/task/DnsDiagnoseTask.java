package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves one host name.
 */
public class DnsDiagnoseTask extends DiagnoseTask<DNSDiagnoseResult> {

    private final String host;

    public DnsDiagnoseTask(DiagnoseResultListener<DNSDiagnoseResult> listener, String host) {
        super(listener);
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    @Override
    protected DNSDiagnoseResult diagnose(long startTime) throws DiagnoseException {
        try {
            InetAddress address = InetAddress.getByName(host);
            return new DNSDiagnoseResult(System.currentTimeMillis() - startTime, address.getHostAddress());
        } catch (UnknownHostException e) {
            throw new DiagnoseException(String.valueOf(e.getMessage()), System.currentTimeMillis() - startTime);
        }
    }
}
