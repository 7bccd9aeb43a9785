package com.torbedor.iReader.networkDiagnose.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import java.net.InetAddress;
import java.util.List;

/**
 * Finds the DNS server of the active network; the result is null when the network names none.
 */
public class DnsServerTask extends DiagnoseTask<DNSServerResult> {

    public DnsServerTask(DiagnoseResultListener<DNSServerResult> listener) {
        super(listener);
    }

    @Override
    protected DNSServerResult diagnose(long startTime) throws DiagnoseException {
        ConnectivityManager manager = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        if (network == null) {
            throw new DiagnoseException("no active network", System.currentTimeMillis() - startTime);
        }
        LinkProperties properties = manager.getLinkProperties(network);
        List<InetAddress> servers = properties == null ? null : properties.getDnsServers();
        if (servers == null || servers.isEmpty()) {
            return null;
        }
        return new DNSServerResult(System.currentTimeMillis() - startTime, servers.get(0).getHostAddress());
    }
}
