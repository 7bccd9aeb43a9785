/*
 * Holds one parsed config-center response: replace rules keyed by domain, CDN backup lists keyed
 * first by file type and then by original host, an HTTPS setting, and the signature the payload
 * was checked against.
 */
package app.dns.model;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsConfig {

    public ConcurrentHashMap<String, ReplaceRule> replaceDomains;
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> cdnBackups;

    public String sign;
    public HttpsConf httpsConf;

    public static class HttpsConf {
        public boolean enabled;
        public ArrayList<String> domains;
    }


    public static class ReplaceRule {
        public String domain;
        public int replaceType;
        public CopyOnWriteArrayList<String> backups;
    }


    public static class CdnItem {
        //文件类型
        public String fileType;
        //原始域名
        public String domain;
        public CopyOnWriteArrayList<String> backups;
    }
}
