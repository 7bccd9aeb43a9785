/*
 * Answers OkHttp's host lookups from three replaceable tables and the system resolver, in a fixed
 * order: an http-dns address first, then an anti-hijack list, then the system, then the base
 * table. The base table is consulted only when the system throws UnknownHostException. The tables
 * are static, so every instance sees the same ones.
 */
package com.torbedor.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The client's name lookup: hosts fixed by the server's http-dns and anti-hijack tables come first,
 * then the system's resolver, and the base table when that fails.
 */
public class DnsConfigManager implements Dns {

    /**
     * Volatile so that a table swapped in by a setter is seen by lookups on other threads; the
     * setters keep the caller's map itself, so later edits to that map show through.
     */
    private static volatile Map<String, InetAddress> httpDnsHosts = new ConcurrentHashMap<>();
    private static volatile Map<String, List<InetAddress>> antiHijackHosts = new ConcurrentHashMap<>();
    private static volatile Map<String, List<InetAddress>> baseDnsHosts = new ConcurrentHashMap<>();

    public static void setHttpDnsHosts(ConcurrentHashMap<String, InetAddress> hosts) {
        httpDnsHosts = hosts;
    }

    public static void setAntiHijackHosts(ConcurrentHashMap<String, List<InetAddress>> hosts) {
        antiHijackHosts = hosts;
    }

    public static void setBaseDnsHosts(ConcurrentHashMap<String, List<InetAddress>> hosts) {
        baseDnsHosts = hosts;
    }

    /** Applies a stored anti-hijack table. */
    public static void update(ConcurrentHashMap<String, List<InetAddress>> hosts) {
        setAntiHijackHosts(hosts);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        InetAddress fixed = httpDnsHosts.get(hostname);
        if (fixed != null) {
            return Collections.singletonList(fixed);
        }
        List<InetAddress> list = antiHijackHosts.get(hostname);
        // An empty anti-hijack list falls through to the system resolver, just like a missing one.
        if (list != null && !list.isEmpty()) {
            return list;
        }
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException e) {
            list = baseDnsHosts.get(hostname);
            if (list != null && !list.isEmpty()) {
                return list;
            }
            throw e;
        }
    }
}
