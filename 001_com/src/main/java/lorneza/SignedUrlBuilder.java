/*
 * Collects query parameters in a map and turns them into a request URL. build adds the user name
 * when present, lets PluginRely add signing parameters, encodes the map and appends the app's URL
 * parameters.
 */
package lorneza;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 构造Sign 的 Url
 */
public class SignedUrlBuilder {

    private Map<String, String> params;
    private String url;

    public SignedUrlBuilder(@NonNull String url) {
        this.url = url;
        params = new HashMap<>();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SignedUrlBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * Changes params in place, so a second call starts from the entries the first call added.
     * build appends its own "?" after url.
     */
    public String build() {
        String usrName = PluginRely.getUserName();
        if (!TextUtils.isEmpty(usrName)) {
            params.put("usr", usrName);
        }
        PluginRely.addSignParam(params);
        String para = Util.getUrledParamStr(params, "usr");
        LOG.D("getSignUrl", "getSignUrl sign: " + para);
        return PluginRely.appendURLParam(url + "?" + para);
    }

}
