/*
 * Decides which bookstore URLs open in the native bookstore plugin and builds the JSON extra that
 * tells it which style to draw. matchUrl consults the static featureFlags table and the URL
 * parameters; buildPluginInfo then calls buildStyleJson, which reads the loaded plugin's version
 * into the static cachedVersion and combines it with the channel key to pick a style. Both statics
 * are shared by all instances and by direct callers of the public buildStyleJson.
 */
package el;

import android.net.Uri;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginRouter;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class BookstoreHandler extends PluginRouteHandler {
    public static final String BOOKSTORE_PLUGIN_ID = "pluginwebdiff_bookstore";
    /**
     * Version of the loaded bookstore diff plugin; 0 means not yet read, and buildStyleJson
     * retries the lookup on each call while it stays 0 and the app version code is below 700.
     */
    private static Double cachedVersion = 0.0;
    /**
     * A key mapped to true forces native mode in matchUrl; a key mapped to false, or absent, falls
     * back to the ca and sectionId check.
     */
    private static final HashMap<String, Boolean> featureFlags = new HashMap<>();

    static {
        featureFlags.put("ch_feature_feed", true);
        featureFlags.put("ch_feature", true);
        featureFlags.put("ch_male", true);
        featureFlags.put("ch_female", true);
        featureFlags.put("ch_publish", true);
        featureFlags.put("ch_cartoon", true);
        featureFlags.put("ch_femaleAncRoman", true);
        featureFlags.put("ch_femaleModRoman", true);
        featureFlags.put("ch_maleFant", true);
        featureFlags.put("ch_maleCity", true);
        featureFlags.put("ch_pubForLiter", true);
        // Evaluated once when the class is first loaded, so ch_readClub is routed natively only if
        // the app version code was at least 640 at that moment.
        featureFlags.put("ch_readClub", PluginRouter.getAppVersionCode() >= 640);
        featureFlags.put("PR1300", true);
        featureFlags.put("PR1567", true);
        featureFlags.put("PR1568", true);
        featureFlags.put("PR1569", true);
        featureFlags.put("PR1570", true);
        featureFlags.put("TC9", true);
        featureFlags.put("TC8", true);
        featureFlags.put("TC5", true);
        featureFlags.put("TC6", true);
        featureFlags.put("TC11", true);
        featureFlags.put("ch_net", true);
        featureFlags.put("ceshi-hk", true);
        featureFlags.put("csbd-xys", true);
        featureFlags.put("cs_recser", true);
        featureFlags.put("ch_male_v2", true);
        featureFlags.put("ch_female_v2", true);
        featureFlags.put("ch_publish_v2", true);
        featureFlags.put("ch_cartoon_v2", true);
        featureFlags.put("ch_magezine", true);
        featureFlags.put("ch_free", true);
        featureFlags.put("PR109", true);
        featureFlags.put("ch_pub_xiaoshuo", true);
        featureFlags.put("PR504", true);
        featureFlags.put("ch_pub_duxinshu", true);
        featureFlags.put("ch_pub_yingxiao", true);
        featureFlags.put("ch_pub_zhuanqian", true);
        featureFlags.put("ch_pub_yuer", true);
        featureFlags.put("ch_pub_liangxing", true);
        featureFlags.put("ch_pub_junshi", true);
        featureFlags.put("ch_pubJingguan", true);
        featureFlags.put("ch_pubLizhi", true);
        featureFlags.put("PR105", true);
        featureFlags.put("ch_pub_lishi", true);
        // PR504 is put a second time; HashMap keeps one entry per key, so the repeat changes
        // nothing.
        featureFlags.put("PR504", true);
        featureFlags.put("ch_pub_zhichang", true);
        featureFlags.put("ch_pubKeji", true);
        featureFlags.put("ch_pubShenghuo", true);
        featureFlags.put("ch_pubWenxue", true);
        featureFlags.put("4B140", true);
        featureFlags.put("PR1500", true);
        featureFlags.put("PR983", true);
        featureFlags.put("0B211", true);
        featureFlags.put("0B111", true);
        featureFlags.put("ch_pubSale", true);
        featureFlags.put("4B143", true);
        featureFlags.put("ch_7.0qiwen", true);
        featureFlags.put("PR087", true);
        featureFlags.put("PR088", true);
        featureFlags.put("4B142", true);
        featureFlags.put("PR109", true);
        featureFlags.put("PR148", true);
        featureFlags.put("PR147", true);
        featureFlags.put("PR961", true);
        featureFlags.put("PR909", true);
        featureFlags.put("0B213", true);
        featureFlags.put("PR323", true);
        featureFlags.put("4B160", true);
        featureFlags.put("PR1443", true);
        featureFlags.put("PR265", true);
        featureFlags.put("PR183", true);
        featureFlags.put("PR148", true);
        featureFlags.put("PR1432", true);
        featureFlags.put("PR795", true);
        featureFlags.put("ch_femaleFree", true);
        featureFlags.put("PR121", true);
        featureFlags.put("PR1378", true);
        featureFlags.put("4B800", true);
        featureFlags.put("4B141", true);
        featureFlags.put("PR237", true);
        featureFlags.put("4B364", true);
        featureFlags.put("PR1275", true);

        featureFlags.put("PR1539", true);
        featureFlags.put("PR477", true);
        featureFlags.put("PR1527", true);
        featureFlags.put("PR1528", true);
        featureFlags.put("PR1529", true);
        featureFlags.put("PR1530", true);
        featureFlags.put("PR1535", true);
        featureFlags.put("PR1533", true);
        featureFlags.put("PR1537", true);
        featureFlags.put("ch_earclub", true);
    }

    public BookstoreHandler() {
        // never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    @Override
    public int matchUrl(String fragmentName, Uri uri) {
        // A missing key is null, which HashMap.get accepts and answers with null, so it never
        // matches the table.
        String key = uri.getQueryParameter("key");
        String method = uri.getQueryParameter("ca");
        String sectionId = uri.getQueryParameter("sectionId");
        String isNative = uri.getQueryParameter("isNative");

        //isNative为"false" ，强制H5模式
        if ("false".equals(isNative)) {
            return 0;
        }

        //isNative为"true" ，强制原生模式
        if ("true".equals(isNative) || (featureFlags.get(key) != null && featureFlags.get(key))) {
            return 1;
        }

        // 默认校验下 ca 和 sectionId
        return "Book.GetList".equals(method) && !TextUtils.isEmpty(sectionId) && !sectionId.contains("bl-")
                ? 1 : 0;
    }

    @Override
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        String key = uri.getQueryParameter("key");
        JSONObject jsonObject = buildStyleJson(key);
        // The page name is left empty; style and key travel in the JSON extra, such as
        // {"style":1,"key":"ch_male"}.
        return new String[]{BOOKSTORE_PLUGIN_ID,
                getMinVersion(), "", jsonObject.toString()};
    }

    @Override
    public String getMinVersion() {
        // The bookstore plugin needs at least version 25 below app version code 700, instead of
        // the base class's 0.
        return PluginRouter.getAppVersionCode() < 700 ? "25" : String.valueOf(Integer.MAX_VALUE);
    }


    public static JSONObject buildStyleJson(String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The cache is filled only while it is 0 and the app version code is below 700;
            // otherwise the stored value is used as is.
            if (cachedVersion == 0 && PluginRouter.getAppVersionCode() < 700) {
                // The loaded-plugin map may hold the version directly as a Double, or an object
                // whose text is JSON with a version field; any parse failure is swallowed and
                // leaves the cache at 0 so a later call tries again.
                Object object = PluginManager.getLoadedDiffPlugin().get(BOOKSTORE_PLUGIN_ID);
                if (object != null) {
                    if (object instanceof Double) {
                        cachedVersion = (Double) object;
                    } else {
                        try {
                            String s = object.toString();
                            JSONObject json = new JSONObject(s);
                            String version = json.optString("version");
                            if (version != null) {
                                cachedVersion = Double.valueOf(version);
                            }
                        } catch (Throwable e) {
                            //ignore
                        }
                    }
                }
            }
            // Style 1 is the default; ch_feature, ch_feature_feed and PR1300 drop to 0 when the
            // cached version is below 25, so a cached 24.0 gives 0 and 25.0 gives 1, and while the
            // cache is still 0 these keys get 0. ch_readClub gives 3 and ch_readClub_detail gives
            // 4.
            int style = 1;
            if ("ch_feature".equals(key) || "ch_feature_feed".equals(key) || "PR1300".equals(key)) {
                if (cachedVersion < 25) {
                    style = 0;
                }
            } else if ("ch_readClub".equals(key)) {
                style = 3;
            } else if ("ch_readClub_detail".equals(key)) {
                style = 4;
            }
            jsonObject.put("style", style);
            jsonObject.put("key",key);
        } catch (Exception e) {
            // A JSON error is logged and the object is returned as far as it was filled.
            LOG.e(e);
        }
        return jsonObject;
    }

    @Override
    public String getPluginId() {
        return BOOKSTORE_PLUGIN_ID;
    }
}
