/*
 * Checks that DNS and https rewriting stay idle without a verified config: parsing rejects a bad
 * signature, an error code and an empty reply, and every URL helper then returns its input. The
 * second test checks which address-map entries the parser keeps.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import app.dns.net.DnsConfigParser;

import com.torbedor.net.HttpsUrlRewriter;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without a config signed by the server, request URLs go out as they are; a forged config is refused. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String URL = "http://localhost:8080/zybk/api?x=1";

    @Test
    public void urlsStayAsTheyAreWithoutASignedConfig() throws Exception {
        String data = "{\"https_conf\":{\"enabled\":true,\"domains\":[\"localhost\"]},"
                + "\"replacd_domains\":[{\"domain\":\"localhost\",\"replace_type\":0,\"backups\":[\"mirror.localhost\"]}]}";
        // The data would turn on https and a backup host for localhost, so the unchanged URLs
        // below also show it was never applied; only the "AAAA" signature makes it forged.
        String forged = "{\"code\":0,\"body\":{\"sign\":\"AAAA\",\"data\":\""
                + Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP) + "\"}}";
        assertNull(DnsConfigParser.parseConfig(forged));
        assertNull(DnsConfigParser.parseConfig("{\"code\":1}"));
        assertNull(DnsConfigParser.parseConfig(""));

        DnsManager dns = DnsManager.getInstance();
        assertNull(dns.getDnsConfig());
        assertEquals(URL, HttpsUrlRewriter.rewriteToHttps(URL));
        // A javascript: URL passes through, and an empty one gives null.
        assertEquals("javascript:go()", HttpsUrlRewriter.rewriteToHttps("javascript:go()"));
        assertNull(HttpsUrlRewriter.rewriteToHttps(""));
        assertEquals(URL, dns.resolveUrl(URL));
        assertEquals(URL, dns.resolveCdnUrl(URL, "jpg", 0));
        assertEquals(URL, dns.replaceHostByFileType(URL, "jpg"));
        assertEquals("localhost", dns.getOriginalHost("localhost"));
        assertFalse(dns.isResolvedHost(URL));
        // getHostWithPort keeps an explicit port and gives the bare host when there is none.
        assertEquals("localhost:8080", dns.getHostWithPort(URL));
        assertEquals("localhost", dns.getHostWithPort("http://localhost/a"));
    }

    @Test
    public void addressMapsKeepOnlyEnabledReadableEntries() throws Exception {
        assertNull(DnsConfigParser.parseAddressMap(null, false));
        assertNull(DnsConfigParser.parseAddressMap(new JSONObject("{\"enabled\":false,\"items\":[]}"), false));
        // An item that is not an object makes the whole map null, not just that item.
        assertNull(DnsConfigParser.parseAddressMap(new JSONObject("{\"enabled\":true,\"items\":[1]}"), false));

        Map<String, List<java.net.InetAddress>> map = DnsConfigParser.parseAddressMap(new JSONObject(
                "{\"enabled\":true,\"items\":[{\"domain\":\"localhost\",\"addrs\":[\"::1\",\"127.0.0.1\"]},"
                        + "{\"domain\":\"\",\"addrs\":[\"::1\"]},{\"domain\":\"nohost\"}]}"), false);
        // Of three items only localhost stays: one has an empty domain, the other no addrs;
        // addresses keep their given order.
        assertEquals(1, map.size());
        assertEquals(2, map.get("localhost").size());
        assertEquals("127.0.0.1", map.get("localhost").get(1).getHostAddress());
    }
}
