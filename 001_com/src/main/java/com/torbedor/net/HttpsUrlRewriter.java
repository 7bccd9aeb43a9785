/*
 * Rewrites http URLs to https when the DNS configuration from DnsManager has HTTPS enabled and
 * lists the URL's host. Other URLs come back unchanged, except an empty input, which yields null.
 */
package com.torbedor.net;

import app.dns.DnsManager;
import app.dns.model.DnsConfig;
import com.torbedor.iReader.tools.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * HTTPS动态更新配置 重写URL
 */
public final class HttpsUrlRewriter {

    private HttpsUrlRewriter() {
        // Throws so the class cannot be instantiated, even through reflection.
        throw new AssertionError();
    }

    public static String rewriteToHttps(String rawUrl) {

        if (StringUtil.isEmpty(rawUrl)) {
            return null;
        } else if (rawUrl.startsWith("javascript")) {
            return rawUrl;
        }
        DnsConfig dnsConfig = DnsManager.getInstance().getDnsConfig();
        if (dnsConfig != null && dnsConfig.httpsConf != null && dnsConfig.httpsConf.enabled) {
            List<String> domains = dnsConfig.httpsConf.domains;
            if (domains != null && !domains.isEmpty()) {
                URL url = null;
                try {
                    url = new URL(rawUrl);
                } catch (MalformedURLException e) {
                    return rawUrl;
                }
                if (domains.contains(url.getHost())) {
                    String oldPrefix = null;
                    String newPrefix = null;
                    if (rawUrl.startsWith("http")) {
                        oldPrefix = "http";
                        newPrefix = "https";
                    }
                    if (rawUrl.startsWith("HTTP")) {
                        oldPrefix = "HTTP";
                        newPrefix = "HTTPS";
                    }
                    if (oldPrefix != null && !rawUrl.startsWith(newPrefix)) {
                        return rawUrl.replaceFirst(oldPrefix, "https");
                    }
                }
            }
        }
        return rawUrl;
    }
}
