/*
 * Decides whether a bookstore link opened in the host app should be shown by a native page from
 * the bookstore plugin, and which page. match checks the host version, unwraps links wrapped in
 * the internal web fragment, and caches the loaded plugin's version on first use. It then tests
 * query parameters, a whitelist of channel keys and URL paths against version thresholds, and
 * returns a code from 0 (no match) to 6. getEntryName turns that code into a fragment name, and
 * getExtra and makeExtra build a JSON payload holding a layout style and the key. The cached
 * plugin version and the key map are static state shared by all of these.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.config.PluginConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class BookStorePlugin extends Plugin {

    /**
     * Route of the internal web fragment; when match sees it, the real link is read from the "url"
     * extra instead.
     */
    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";
    /**
     * Name the plugin reports, and also the key used to look up its loaded version in
     * PluginManager.getLoadedDiffPlugin().
     */
    public static final String PLUGIN_BOOKSTORE = "pluginwebdiff_bookstore";

    /**
     * Cached version of the loaded bookstore plugin, where 0 means it has not been read yet. Once
     * it is non-zero it is never read again, and match compares it against thresholds such as 36,
     * 37, 40, 41, 52, 131 and 178.
     */
    private static Double mBookStorePluginVersion = 0d;
    /**
     * Minimum host version code; below it, match returns 0 for every link.
     */
    private static Double sLowerSupportMainVersion = 640d;

    /**
     * Channel keys whose pages are rendered natively: match returns 1 when the link's "key" query
     * parameter maps to true here. A key that is absent, or that maps to false, does not match
     * through this map.
     */
    private final static HashMap<String, Boolean> SUPPORT_KEY = new HashMap<String, Boolean>();

    static {
        SUPPORT_KEY.put("ch_feature_feed", true);
        SUPPORT_KEY.put("ch_feature", true);
        SUPPORT_KEY.put("ch_male", true);
        SUPPORT_KEY.put("ch_female", true);
        SUPPORT_KEY.put("ch_publish", true);
        SUPPORT_KEY.put("ch_cartoon", true);
        SUPPORT_KEY.put("ch_femaleAncRoman", true);
        SUPPORT_KEY.put("ch_femaleModRoman", true);
        SUPPORT_KEY.put("ch_maleFant", true);
        SUPPORT_KEY.put("ch_maleCity", true);
        SUPPORT_KEY.put("ch_pubForLiter", true);

        // Evaluated once, when the class is initialised, against the host version code at that
        // moment.
        SUPPORT_KEY.put("ch_readClub", PluginConfig.getVersionCode() >= 640);

        SUPPORT_KEY.put("PR1300", true);//取代ch_feature
        SUPPORT_KEY.put("PR1567", true);// 名著先锋
        SUPPORT_KEY.put("PR1568", true);//男生选书
        SUPPORT_KEY.put("PR1569", true);//女生选书
        SUPPORT_KEY.put("PR1570", true);//绘本宝宝
        SUPPORT_KEY.put("TC9", true);//漫畫頻道
        SUPPORT_KEY.put("TC8", true);//茶餘飯後
        SUPPORT_KEY.put("TC5", true);//台灣頻道1
        SUPPORT_KEY.put("TC6", true);//台灣頻道2
        SUPPORT_KEY.put("TC11", true);//港台榜单
        SUPPORT_KEY.put("ch_net", true);//网络小说
        SUPPORT_KEY.put("ceshi-hk", true);
        SUPPORT_KEY.put("csbd-xys", true);
        SUPPORT_KEY.put("cs_recser", true);
        SUPPORT_KEY.put("ch_male_v2", true);
        SUPPORT_KEY.put("ch_female_v2", true);
        SUPPORT_KEY.put("ch_publish_v2", true);
        SUPPORT_KEY.put("ch_cartoon_v2", true);
        SUPPORT_KEY.put("ch_magezine", true);
        SUPPORT_KEY.put("ch_free", true);//免费book推荐
        SUPPORT_KEY.put("PR109", true);//完结小说
        SUPPORT_KEY.put("ch_pub_xiaoshuo", true);//小说
        SUPPORT_KEY.put("PR504", true);//杂志
        SUPPORT_KEY.put("ch_pub_duxinshu", true);//都芯数
        SUPPORT_KEY.put("ch_pub_yingxiao", true);//营销
        SUPPORT_KEY.put("ch_pub_zhuanqian", true);//赚钱
        SUPPORT_KEY.put("ch_pub_yuer", true);//育儿
        SUPPORT_KEY.put("ch_pub_liangxing", true);//两性
        SUPPORT_KEY.put("ch_pub_junshi", true);//军事
        SUPPORT_KEY.put("ch_pubJingguan", true);//经管励志
        SUPPORT_KEY.put("ch_pubLizhi", true);//经管励志
        SUPPORT_KEY.put("PR105", true);//分类
        SUPPORT_KEY.put("ch_pub_lishi", true);//历史
        SUPPORT_KEY.put("PR504", true);//杂志
        SUPPORT_KEY.put("ch_pub_zhichang", true);//职业
        SUPPORT_KEY.put("ch_pubKeji", true);//科技
        SUPPORT_KEY.put("ch_pubShenghuo", true);//生活
        SUPPORT_KEY.put("ch_pubWenxue", true);//文学
        SUPPORT_KEY.put("4B140", true);//看听首页
        SUPPORT_KEY.put("PR1500", true);//精品预览
        SUPPORT_KEY.put("PR983", true);//听书精选
        SUPPORT_KEY.put("0B211", true);//网络小说
        SUPPORT_KEY.put("0B111", true);
        SUPPORT_KEY.put("ch_pubSale", true);
        SUPPORT_KEY.put("4B143", true);//专场
        SUPPORT_KEY.put("ch_7.0qiwen", true);
        SUPPORT_KEY.put("PR087", true);//限免
        SUPPORT_KEY.put("PR088", true);//百元榜
        SUPPORT_KEY.put("4B142", true);//分类
        SUPPORT_KEY.put("PR109", true);
        SUPPORT_KEY.put("PR148", true);
        SUPPORT_KEY.put("PR147", true);
        SUPPORT_KEY.put("PR961", true);
        SUPPORT_KEY.put("PR909", true);//漫画【疫疫】
        SUPPORT_KEY.put("0B213", true);//漫画
        SUPPORT_KEY.put("PR323", true);//兒童繪本
        SUPPORT_KEY.put("4B160", true);//有声书分类
        SUPPORT_KEY.put("PR1443", true);
        SUPPORT_KEY.put("PR265", true);
        SUPPORT_KEY.put("PR183", true);
        SUPPORT_KEY.put("PR148", true);
        SUPPORT_KEY.put("PR1432", true);
        SUPPORT_KEY.put("PR795", true);//男生原创
        SUPPORT_KEY.put("ch_femaleFree", true);//女生原创
        SUPPORT_KEY.put("PR121", true);//畅读包月
        SUPPORT_KEY.put("PR1378", true);//听书包月
        SUPPORT_KEY.put("4B800", true);
        SUPPORT_KEY.put("4B141", true);//专区
        SUPPORT_KEY.put("PR237", true);
        SUPPORT_KEY.put("4B364", true);
        SUPPORT_KEY.put("PR1275", true);//未开通 --限免
        SUPPORT_KEY.put("PR1539", true);//未开通 --百元榜
        SUPPORT_KEY.put("PR477", true);//80后
        SUPPORT_KEY.put("PR1527", true);
        SUPPORT_KEY.put("PR1528", true);
        SUPPORT_KEY.put("PR1529", true);
        SUPPORT_KEY.put("PR1530", true);
        SUPPORT_KEY.put("PR1535", true);
        SUPPORT_KEY.put("PR1533", true);//恐怖小说
        SUPPORT_KEY.put("PR1537", true);//科幻小说
        SUPPORT_KEY.put("ch_freecomic7.2", true);//策划
        SUPPORT_KEY.put("PR1644", true);//精品 推荐榜
        SUPPORT_KEY.put("PR1643", true);//精品 进阶榜
        SUPPORT_KEY.put("PR1642", true);//精品 史诗榜
        SUPPORT_KEY.put("PR1641", true);//精品 传说榜
        SUPPORT_KEY.put("PR1640", true);//精品 漫榜速递刊单
        SUPPORT_KEY.put("PR1639", true);//精品 经典榜
        SUPPORT_KEY.put("PR1603", true);//名家作者
        SUPPORT_KEY.put("PR1602", true);//豪情万丈
        SUPPORT_KEY.put("PR1601", true);//酣畅淋漓
        SUPPORT_KEY.put("PR1600", true);//快意恩仇
        SUPPORT_KEY.put("PR1599", true);//狼烟四起
        SUPPORT_KEY.put("PR1598", true);//爱恨交织
        SUPPORT_KEY.put("PR1597", true);//欲罢不能
        SUPPORT_KEY.put("PR1596", true);//胸怀天下
        SUPPORT_KEY.put("PR1645", true);//出版
        SUPPORT_KEY.put("ch_earclub", true);//聽友俱樂部
        SUPPORT_KEY.put("ch_earclub_test", true);//聽友俱樂部 小流量
        SUPPORT_KEY.put("ch_selfPub_indexxinshu", true);//自出版-全新首发
        SUPPORT_KEY.put("ch_selfPub_indexxianmian", true);//自出版-限免专区
        SUPPORT_KEY.put("ch_selfPub_indexqianyue", true);//自出版-潜力作者
        SUPPORT_KEY.put("ch_selfPub_indexyue", true);//自出版-月票特权
        SUPPORT_KEY.put("PR1577", true);//新通知
        SUPPORT_KEY.put("PR1549", true);//新通知-爱恨交织
        SUPPORT_KEY.put("PR1742", true);//图书频道-引进版图书盛典
        SUPPORT_KEY.put("PR1743", true);//网络频道-原创书单
        SUPPORT_KEY.put("PR1531", true);//百万悬疑
        SUPPORT_KEY.put("PR1532", true);//悬疑烧脑
        SUPPORT_KEY.put("PR1753", true);//漫画频道-暖心成长
        SUPPORT_KEY.put("PR1787", true);//图书频道-畅销书展览
        SUPPORT_KEY.put("PR1753", true);//漫画频道-开心一刻
        SUPPORT_KEY.put("PR1787", true);//图书频道-脑洞金书
        SUPPORT_KEY.put("ch_earclub", true);//听友俱乐部
        SUPPORT_KEY.put("ch_earclub_test", true);//听友俱乐部 小流量
        SUPPORT_KEY.put("ch_comiccolumn", true);//漫画频道-专栏
        SUPPORT_KEY.put("ch_selfPub_indextejia", true);//自出版-特价
        SUPPORT_KEY.put("PR1754", true);//听书频道-特价
        SUPPORT_KEY.put("PR1786", true);//听书频道-每日一听
        SUPPORT_KEY.put("0B212", true);//繁体小说 1x1拼接
        SUPPORT_KEY.put("PR1784", true);
        SUPPORT_KEY.put("PR1740", true);//繁体漫画【专栏】
        SUPPORT_KEY.put("PR1750", true);//图书 包月活动
        SUPPORT_KEY.put("PR1652", true);//女生
        SUPPORT_KEY.put("PR1653", true);//男生
        SUPPORT_KEY.put("PR3897", true);//精品
        SUPPORT_KEY.put("PR1505", true);//听书新会员充值有礼

        SUPPORT_KEY.put("PR1781", true);//大学生专区-活动，书籍分类tab页
        SUPPORT_KEY.put("PR1782", true);//大学生专区-活动出版社或书籍分类tab页
        SUPPORT_KEY.put("ch_zhangzhishi", true);
        SUPPORT_KEY.put("PR1936", true);//分类 包月活动
        SUPPORT_KEY.put("ch_jarvis", true);
        SUPPORT_KEY.put("PR2048", true);//图书汇报会-个性化推荐
        SUPPORT_KEY.put("PR2150", true);//VR的胶囊
        SUPPORT_KEY.put("PR5001", true);//VR的胶囊图书
        SUPPORT_KEY.put("PR5002", true);//VR的胶囊绘本
        SUPPORT_KEY.put("PR5003", true);//VR的胶囊音乐
        SUPPORT_KEY.put("PR5004", true);//VR的胶囊艺术
        SUPPORT_KEY.put("PR271", true);//视觉文化
        SUPPORT_KEY.put("ch_comic2.0", true);//漫画社区
        SUPPORT_KEY.put("ch_wgm2.0", true);//段落
        SUPPORT_KEY.put("PR5005", true);//漫画足迹
        SUPPORT_KEY.put("ch_publish_mj", true);
        SUPPORT_KEY.put("ch_selfPub__mj", true);

    }

    /**
     * Returns 0 for no match, 1 for a native channel page, 2 for category, 3 for category filter,
     * 4 for rank, 5 for the tag page and 6 for the second preference page. The first branch that
     * applies decides. Example: with plugin version 100, a link containing "/zybk/category/index"
     * returns 2; with version 180 and redirect=rank, the same link returns 4.
     */
    @Override
    public int match(String old, Uri uri, Bundle extras) {
        int result = 0;

        if (PluginConfig.getVersionCode() < sLowerSupportMainVersion) {
            return result;
        }

        String url = old;
        // For wrapped links, the path checks below run on the extracted url string and the
        // parameters come from the reparsed uri, so extras must be non-null here. If parsing
        // throws, the original uri is kept.
        if (INTERNAL_WEBFRAGMENT.equals(url)) {
            url = extras.getString("url");
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The plugin version is stored either as a Double or as text parsed as JSON with a
        // "version" field. If that field is missing, optString gives an empty string,
        // Double.valueOf throws, and the Throwable is swallowed. The version then stays 0, as it
        // also does when the plugin is not loaded, and the lookup runs again on the next call.
        if (mBookStorePluginVersion == 0d) {//没有赋值
            Object bookStoreVersion = PluginManager.getLoadedDiffPlugin().get(PLUGIN_BOOKSTORE);
            if (bookStoreVersion != null) {
                if (bookStoreVersion instanceof Double) {
                    mBookStorePluginVersion = (Double) bookStoreVersion;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(bookStoreVersion.toString());
                        String versionStr = jsonObject.optString("version");
                        if (versionStr != null) {
                            mBookStorePluginVersion = Double.valueOf(versionStr);
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }

        // These two keys are rewritten on every call, so they follow the cached plugin version:
        // they are true only from version 37 on. This changes the shared static map.
        SUPPORT_KEY.put("ch_vip", mBookStorePluginVersion >= 37f);
        SUPPORT_KEY.put("ch_selfPub_index", mBookStorePluginVersion >= 37f);
        String key = uri.getQueryParameter("key");
        String ca = uri.getQueryParameter("ca");
        String sectionId = uri.getQueryParameter("sectionId");
        String isNative = uri.getQueryParameter("isNative");
        String act = uri.getQueryParameter("act");
        String redirect = uri.getQueryParameter("redirect");
        // An explicit isNative=false overrides every other rule, including the key whitelist, and
        // isNative=true alone gives 1.
        if ("false".equals(isNative)) {
            return 0;
        } else if ("true".equals(isNative) ||
                (SUPPORT_KEY.get(key) != null && SUPPORT_KEY.get(key))
                || ("Book.GetList".equals(ca) || ((mBookStorePluginVersion >= 40f) && !TextUtils.isEmpty(url) && (url.contains("/zybk/channel/tinglist") || ((mBookStorePluginVersion >= 131f) && url.contains("/zybk/channel/booklist")))) && !TextUtils.isEmpty(sectionId) && !sectionId.contains("bl-")) ||
                (mBookStorePluginVersion >= 36f && !TextUtils.isEmpty(url) && (url.contains("/zybk/comic/index") || url.contains("/zybk/yousheng/index")) && !TextUtils.isEmpty(act) && (act.equals("catebook") || act.equals("category") || act.equals("rank") || act.equals("zhuifan")))) {
            // The section-list rule needs either ca=Book.GetList or a tinglist path (plugin
            // version 40+) or a booklist path (131+). It also needs a non-empty sectionId that
            // does not contain "bl-". Example: with version 50,
            // "…/zybk/channel/tinglist?sectionId=12" gives 1, while sectionId=bl-12 falls through.
            // The comic and audio index rule needs version 36+ and an act of catebook, category,
            // rank or zhuifan.
            return 1;
        } else if (!TextUtils.isEmpty(url) && mBookStorePluginVersion >= 41.0) {
            // Every path rule in this block needs plugin version 41+. A category index, or the
            // book.php page with key 1K1, gives 2, which becomes 4 at version 178+ when redirect
            // equals "rank".
            if (url.contains("/zybk/category/index") || (url.contains("/zybook/u/p/book.php") && "1K1".equals(key))) {
                return mBookStorePluginVersion >= 178 && !TextUtils.isEmpty(redirect) && TextUtils.equals(redirect, "rank") ? 4 : 2;
            } else if (url.contains("/zybk/category/filter")) {
                return 3;
            } else if (mBookStorePluginVersion >= 52f && (url.contains("/zybk/rank/index") || url.contains("/zybk/api/rank/books") || url.contains("/zybk/rank/books"))) {
                return 4;
            } else if (url.contains("BookTagFragment")) {
                return 5;
            } else if (url.contains("SecondSelPreferenceFragment")) {
                return 6;
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKSTORE;
    }

    /**
     * Maps a match code to a fragment name, and gives an empty string when none applies, including
     * code 3 and code 1 without a recognised act. For code 1 it tests old, not the url taken from
     * extras in match, so a wrapped link always goes to the second branch.
     */
    @Override
    protected String getEntryName(String old, Uri uri, int matchResult) {
        String routerName = "";
        if (matchResult == 1) {
            // Audio index pages: only act=rank has a fragment here.
            if (!TextUtils.isEmpty(old) && old.contains("/zybk/yousheng/index")) {
                String act = null;
                if (uri != null) {
                    act = uri.getQueryParameter("act");
                }
                if ("rank".equals(act)) {
                    routerName = "VoiceRankFragment";
                }
            } else {
                if (uri != null) {
                    final String act = uri.getQueryParameter("act");
                    // Other code-1 links: only act=zhuifan has a fragment.
                    if ("zhuifan".equals(act)) {
                        routerName = "CartoonWatchingFragment";
                    }
                }
            }
        } else if (matchResult == 2) {
            routerName = "CategoryFragment";
        } else if (matchResult == 4) {
            routerName = "BookRankFragment";
        } else if (matchResult == 5) {
            routerName = "BookTagFragment";
        } else if (matchResult == 6) {
            routerName = "SecondSelPreferenceFragment";
        }
        return routerName;
    }

    /**
     * The payload depends only on the "key" parameter, and old and result are ignored; uri must be
     * non-null.
     */
    @Override
    protected String getExtra(String old, Uri uri, int result) {
        JSONObject obj = makeExtra(uri.getQueryParameter("key"));
        return obj.toString();
    }

    @Override
    public String getVersion() {
        // 7.0踢出去，用25版本号的
        return PluginConfig.getVersionCode() < 700 ? String.valueOf(25) : super.getVersion();
    }


    /**
     * Builds {"style": n, "key": key}. The plugin version is read here only when the cache is
     * empty and the host version code is below 700; otherwise the value match left in the cache is
     * used. Example: key "PR1300" with an unread version (0) gives style 0, and with version 25 or
     * more it gives 1. A null key leaves out the "key" field, because org.json's put removes the
     * entry for a null value.
     */
    public static JSONObject makeExtra(String key) {
        JSONObject obj = new JSONObject();
        try {

            if (mBookStorePluginVersion == 0d && PluginConfig.getVersionCode() < 700) {//没有赋值
                Object bookStoreVersion = PluginManager.getLoadedDiffPlugin().get(PLUGIN_BOOKSTORE);
                if (bookStoreVersion != null) {
                    if (bookStoreVersion instanceof Double) {
                        mBookStorePluginVersion = (Double) bookStoreVersion;
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(bookStoreVersion.toString());
                            String versionStr = jsonObject.optString("version");
                            if (versionStr != null) {
                                mBookStorePluginVersion = Double.valueOf(versionStr);
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
            }
            int pos = 1;
            if ("ch_feature".equals(key) || "ch_feature_feed".equals(key)
                    || "PR1300".equals(key)) {
                if (mBookStorePluginVersion >= 25f) {
                    pos = 1;
                } else {
                    pos = 0;
                }
            } else if ("ch_readClub".equals(key)) {
                pos = 3;
            } else if ("ch_readClub_detail".equals(key)) {
                pos = 4;
            } else {
                pos = 1;
            }
            obj.put("style", pos);
            obj.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
