/*
 * Turns a config-center response into a DnsConfig and, as side effects, passes host tables to
 * DnsConfigManager. The outer JSON must carry code 0; its body holds a Base64 data string and a
 * sign. The decoded text is parsed only when RsaUtil.verify accepts it with the embedded public
 * key. parseAddressMap builds domain-to-address lists for the anti_hijack and base_dns sections,
 * and any exception in the outer flow is logged and yields null.
 */
package app.dns.net;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.net.DnsConfigManager;

import app.dns.model.DnsConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfigParser {

    /**
     * Returns null for empty input, a non-zero code, a failed signature check or any parse error;
     * the DnsConfigManager setters run only after verification passes.
     */
    public static DnsConfig parseConfig(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(content);
            int code = root.getInt("code");
            if (code != 0) {
                return null;
            }
            JSONObject body = root.getJSONObject("body");
            DnsConfig config = new DnsConfig();

            config.sign = body.optString("sign");
            String data = body.optString("data");
            // The signature is checked against this decoded UTF-8 text, not against the Base64
            // string.
            String decode = new String(BASE64.decode(data), "utf-8");
            String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB";
            if (RsaUtil.verify(decode, config.sign, publickey)) {
                JSONObject json = new JSONObject(decode);
                {
                    config.replaceDomains = new ConcurrentHashMap<>();
                    // The key spelling replacd_domains is what gets read; a payload without that
                    // key yields an empty rule map.
                    JSONArray replaceDomainArr = json.optJSONArray("replacd_domains");
                    if (replaceDomainArr != null) {
                        for (int i = 0; i < replaceDomainArr.length(); i++) {
                            JSONObject item = replaceDomainArr.getJSONObject(i);
                            DnsConfig.ReplaceRule replaceRule = new DnsConfig.ReplaceRule();
                            replaceRule.backups = new CopyOnWriteArrayList<>();

                            replaceRule.domain = item.optString("domain");
                            // replace_type defaults to 0 when absent, and DnsManager applies only
                            // type-0 rules.
                            replaceRule.replaceType = item.optInt("replace_type");
                            JSONArray backups = item.optJSONArray("backups");
                            for (int j = 0; j < backups.length(); j++) {
                                replaceRule.backups.add(backups.optString(j));
                            }
                            // Rules are keyed by domain, so a later item with the same domain
                            // replaces an earlier one, and a missing domain becomes an
                            // empty-string key.
                            config.replaceDomains.put(replaceRule.domain, replaceRule);
                        }
                    }
                }

                {
                    config.cdnBackups = new ConcurrentHashMap<>();
                    JSONObject cdnBackups = json.optJSONObject("cdn_backups");
                    if (cdnBackups != null) {
                        JSONArray items = cdnBackups.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                CopyOnWriteArrayList<String> ips = new CopyOnWriteArrayList<>();

                                String domain = item.optString("domain");
                                String fileType = item.optString("file_type");

                                // Items that share a file_type are grouped into one inner map;
                                // within it, a repeated domain overwrites the earlier backup list.
                                ConcurrentHashMap<String, CopyOnWriteArrayList<String>> cdnMap = config.cdnBackups.get(fileType);
                                if (cdnMap == null) {
                                    cdnMap = new ConcurrentHashMap<>();
                                    config.cdnBackups.put(fileType, cdnMap);
                                }

                                JSONArray backups = item.optJSONArray("backups");

                                for (int j = 0; j < backups.length(); j++) {
                                    ips.add(backups.optString(j));
                                }
                                cdnMap.put(domain, ips);
                            }
                        }
                    }

                    JSONObject httpsConf = json.optJSONObject("https_conf");
                    if (httpsConf != null) {
                        DnsConfig.HttpsConf netConf = new DnsConfig.HttpsConf();
                        // enabled defaults to true when the key is absent, but domains stays null
                        // unless the array is present.
                        netConf.enabled = httpsConf.optBoolean("enabled", true);
                        //如果数据存在则更新
                        JSONArray httpsDomains = httpsConf.optJSONArray("domains");
                        if (httpsDomains != null) {
                            ArrayList<String> domains = new ArrayList<>();
                            for (int i = 0; i < httpsDomains.length(); i++) {
                                domains.add(httpsDomains.optString(i));
                            }
                            netConf.domains = domains;
                        }
                        config.httpsConf = netConf;
                    }
                    
					// Kept in its own try, so a bad http_dns section is only logged and the rest
					// of the config is still returned.
					try {
    					JSONObject httpdns = json.optJSONObject("http_dns");
    					if (httpdns!=null && httpdns.optBoolean("enabled")) {
    						JSONArray items = httpdns.optJSONArray("items"); 
    						ConcurrentHashMap<String, InetAddress> hosts = new ConcurrentHashMap<>();
    						for (int i=0;i<items.length();i++) {
    							JSONObject item = items.optJSONObject(i);
    							if (item!=null) {
    								   String domain = item.optString("domain");
    								   String host = item.optString("addr");
    								   if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(host)) {
    									   // InetAddress.getByName only parses a literal address
    									   // but looks up a host name. Any throw here skips
    									   // setHttpDnsHosts for the whole table.
    									   hosts.put(domain, InetAddress.getByName(host));
									   }
    								
    							}
    						}
    						DnsConfigManager.setHttpDnsHosts(hosts);
    					}
					} catch (Throwable e) {
						
						LOG.e(e);
					}                 
                }
                
                // 域名IP列表
    			JSONObject antiHijack = json.optJSONObject("anti_hijack");
    			// antiHijackMap is non-null only when the section exists and is enabled; it is
    			// applied in file order and its raw JSON is stored under dns_config in SPHelper.
    			ConcurrentHashMap<String, List<InetAddress>> antiHijackMap = parseAddressMap(antiHijack, false);
    			if (antiHijackMap!=null) {
    				DnsConfigManager.setAntiHijackHosts(antiHijackMap);
    				// 持久化配置
    				SPHelper.getInstance().setString("dns_config", antiHijack.toString());
    			}
    			
    			// 地址解析库 乱序
    			antiHijack = json.optJSONObject("base_dns");
    			// base_dns lists are shuffled on every load, so connections spread across the
    			// addresses; this section is not stored.
    			antiHijackMap = parseAddressMap(antiHijack, true);
    			if (antiHijackMap!=null) {
    				DnsConfigManager.setBaseDnsHosts(antiHijackMap);
    			}           
                return config;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }
    
    
    /**
     * Returns null when the object is null, enabled is false or absent, or items is missing or
     * malformed; otherwise it maps each domain to its parsed addresses. Items with an empty domain
     * or no addrs array are skipped, an address that fails to parse is dropped on its own so a
     * domain can map to an empty list, and a repeated domain overwrites the earlier one.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseAddressMap(JSONObject object, boolean shuffle)
    {
    	try {
	    	if (object!=null && object.optBoolean("enabled")) {
	    		ConcurrentHashMap<String, List<InetAddress>> cache = new ConcurrentHashMap<>();
				JSONArray items = object.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if (item == null) {
						continue;
					}
					String domain = item.optString("domain");
					JSONArray addrs = item.optJSONArray("addrs");
					if (TextUtils.isEmpty(domain) || addrs==null) {
						continue;
					}
					List<InetAddress> list = new ArrayList<>();
					for (int j=0;j<addrs.length(); j++) {
						String ipv4 = addrs.optString(j);
						if (TextUtils.isEmpty(ipv4)) {
							continue;
						}
						try {
							list.add(InetAddress.getByName(ipv4));
						}catch (Throwable e) {
						}
					}
					if (shuffle) {
						Collections.shuffle(list);
					}
					cache.put(domain, list);
				}
				return cache;
			}
    	} catch (Throwable e)
    	{
    	}
    	return null;
    }
}
