/*
 * Joins parameters into a query string with one chosen key placed first.
 */
package url;

import com.torbedor.iReader.tools.Util;

import java.util.Map;

/** Builds a URL query ("k1=v1&k2=v2", values URL-encoded) from request parameters. */
public class QueryBuilder {

    /** The firstKey pair leads; the others follow in the map's order. Null values are skipped. */
    public static String buildQuery(Map<String, String> params, String firstKey) {
        StringBuilder sb = new StringBuilder();
        if (params.get(firstKey) != null) {
            sb.append(firstKey).append('=').append(Util.urlEncode(params.get(firstKey)));
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null || e.getKey().equals(firstKey)) {
                continue;
            }
            // The separator goes in only after some pair, so no query starts with '&': with {a=1,
            // sign=s, b=null} and firstKey sign, the result is "sign=s&a=1", the other pairs
            // following the map's order.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(Util.urlEncode(e.getValue()));
        }
        return sb.toString();
    }
}
