/*
 * Describes the app's bottom tabs and builds the fragment that each tab shows. Two four-entry
 * lists are built on first call and shared afterwards. One holds shelf, store, VIP and mine; the
 * other puts category in the VIP slot. The tab type ints overlap between the sets (store and web
 * are both 1, VIP and category both 2, mine and profile both 3), so createTabFragment and
 * createCategoryFragment read the same number differently. Each factory builds a fragment, using a
 * WebFragment when PageRouter returns no plugin page. It then lets PageRouter swap in a plugin
 * fragment keyed on the chosen class. currentTab holds the selected type for the is*Selected
 * checks.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainTabConfig {
    public static final int TAB_SHELF = 0;
    public static final int TAB_STORE = 1;
    public static final int TAB_VIP = 2;
    public static final int TAB_MINE = 3;
    public static final int TAB_EXTRA = 4;
    public static final int TAB_CATEGORY = 2;
    public static final int TAB_PROFILE = 3;
    public static final int TAB_WEB = 1;
    public static final int TAB_NONE = -1;
    /**
     * Starts at TAB_NONE (-1), so every is*Selected check returns false until a tab type is stored
     * here.
     */
    public static int currentTab = TAB_NONE; //是否选中图标的判断标志
    /**
     * Runs during class initialization and calls getShelfTabs(), so the shelf list is built as
     * soon as the class loads and tabCount is 4.
     */
    public static int tabCount = getShelfTabs().size();
    /**
     * Has no initializer on purpose: static fields start in textual order, and an explicit "=
     * null" here would wipe the list that tabCount's initializer just built.
     */
    private static List<BookStoreBottomTab> shelfTabs;
    private static List<BookStoreBottomTab> storeTabs;
    /**
     * When non-empty, TAB_VIP loads this URL with "&style=1" appended and hides the title bar's
     * back button; when empty or null, TAB_VIP falls back to URL_SVIP.
     */
    public static volatile String vipUrl;

    public MainTabConfig() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns the same list instance on every call after the first, so a change made by one caller
     * is seen by all. Entry order equals the type values 0 to 3.
     */
    public static List<BookStoreBottomTab> getShelfTabs() {
        if (shelfTabs != null) {
            return shelfTabs;
        }
        shelfTabs = new ArrayList<BookStoreBottomTab>();
        BookStoreBottomTab item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        item.tabName = R.string.tab_bookshelf;
        // Only the shelf and store entries get a tabUrl; the VIP and mine entries leave it null.
        item.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        item.type = TAB_SHELF;
        item.desc = "bookshelf_button";
        shelfTabs.add(item);

        item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        item.tabName = R.string.tab_bookstore;
        item.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        item.type = TAB_STORE;
        item.desc = "bookstore_button";
        shelfTabs.add(item);

        item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_vip_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_vip_p_new;
        item.tabName = R.string.tab_vip;
        item.type = TAB_VIP;
        item.desc = "vip_button";
        shelfTabs.add(item);

        item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        item.tabName = R.string.tab_me;
        item.type = TAB_MINE;
        item.desc = "mine_button";
        shelfTabs.add(item);
        return shelfTabs;
    }

    /**
     * Same as the shelf list except for the third entry, category. Its types are still 0, 1, 2 and
     * 3, because TAB_CATEGORY and TAB_PROFILE share their values with TAB_VIP and TAB_MINE.
     */
    public static List<BookStoreBottomTab> getStoreTabs() {
        if (storeTabs != null) {
            return storeTabs;
        }
        storeTabs = new ArrayList<BookStoreBottomTab>();
        BookStoreBottomTab item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_shelf_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_shelf_p_new;
        item.tabName = R.string.tab_bookshelf;
        item.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        item.type = TAB_SHELF;
        item.desc = "bookshelf_button";
        storeTabs.add(item);

        item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_store_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_store_p_new;
        item.tabName = R.string.tab_bookstore;
        item.tabUrl = URL.URL_ONLINE_HOMEPAGE;
        item.type = TAB_STORE;
        item.desc = "bookstore_button";
        storeTabs.add(item);

        item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_classify_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_classify_p_new;
        item.tabName = R.string.category;
        item.type = TAB_CATEGORY;
        item.desc = "categary_button";
        storeTabs.add(item);

        item = new BookStoreBottomTab();
        item.tabIconNormal = R.drawable.main_tab_icon_mine_n_new;
        item.tabIconSelected = R.drawable.main_tab_icon_mine_p_new;
        item.tabName = R.string.tab_me;
        item.type = TAB_PROFILE;
        item.desc = "mine_button";
        storeTabs.add(item);
        return storeTabs;
    }

    public static boolean isShelfSelected() {
        return currentTab == TAB_SHELF;
    }

    public static boolean isStoreSelected() {
        return currentTab == TAB_STORE;
    }

    /**
     * Also true when a profile tab is current, since TAB_PROFILE has the same value, 3.
     */
    public static boolean isMineSelected() {
        return currentTab == TAB_MINE;
    }

    /**
     * The store's play entry is on screen, and counts as shown, only while the store tab is the
     * current one.
     */
    public static boolean isPlayEntryEnabled() {
        return isStoreSelected();
    }

    /**
     * Reads tabType in the shelf-list meaning. For example, 2 gives the VIP page, while
     * createCategoryFragment turns 2 into the category page.
     */
    public static BaseFragment createTabFragment(int tabType) {
        BaseFragment fragment;
        switch (tabType) {
            case TAB_SHELF:
                fragment = new BookShelfFragment();
                break;
            case TAB_STORE: {
                // The store page is asked from PageRouter as a plugin first; the same bundle feeds
                // the WebFragment fallback.
                String url = PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/BookStoreFragment";
                Bundle bundle = buildTabBundle(url, APP.getResources().getString(R.string.tab_bookstore), true, true);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (null == fragment) {
                    fragment = WebFragment.createWithArgs(bundle);
                }
                break;
            }
            case TAB_VIP: {
                boolean hasVipData = !TextUtils.isEmpty(vipUrl);
                // The "&style=1" suffix is added only to vipUrl, never to URL_SVIP.
                String url = hasVipData ? vipUrl + "&style=1" : URL.URL_SVIP;
                Bundle bundle = buildTabBundle(url, APP.getResources().getString(R.string.tab_vip), false, false);
                // Set after buildTabBundle so that the back button is hidden only when vipUrl is
                // used.
                bundle.putBoolean("isHideTitleBarBack", hasVipData);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (null == fragment) {
                    fragment = WebFragment.createWithArgs(bundle);
                }
                break;
            }
            // Covers TAB_MINE, TAB_EXTRA (4), TAB_NONE and any other value, all of which get a
            // MineFragment.
            default:
                fragment = new MineFragment();
                break;
        }
        // A second lookup, keyed on the page URL of the chosen fragment's class and passing its
        // arguments. If PageRouter returns a fragment, that one replaces the fragment built above.
        BaseFragment newFragment = PageRouter.createPluginFragment(PageRouter.pageUrl(fragment.getClass().getName()),
                fragment.getArguments());
        return newFragment != null ? newFragment : fragment;
    }

    /**
     * Reads tabType in the store-list meaning: 0 is the shelf, 1 the store, 2 the category page,
     * and anything else the mine fragment. The final PageRouter swap works as in
     * createTabFragment.
     */
    public static BaseFragment createCategoryFragment(int tabType) {
        BaseFragment fragment;
        switch (tabType) {
            case TAB_SHELF:
                fragment = new BookShelfFragment();
                break;
            case TAB_WEB: {
                // 书城
                String url = PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/BookStoreFragment";
                Bundle bundle = buildTabBundle(url, APP.getResources().getString(R.string.tab_bookstore), true, true);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (null == fragment) {
                    fragment = WebFragment.createWithArgs(bundle);
                }
                break;
            }
            case TAB_CATEGORY: {
                // Unlike the VIP case, the category URL always gets "&style=1", because no
                // configurable URL is checked here.
                String url = URL.URL_ONLINE_CATEGORY + "&style=1";
                Bundle bundle = buildTabBundle(url, APP.getResources().getString(R.string.category), false, false);
                fragment = PageRouter.createPluginFragment(url, bundle);
                if (null == fragment) {
                    fragment = WebFragment.createWithArgs(bundle);
                }
                break;
            }
            default:
                fragment = new MineFragment();
                break;
        }
        BaseFragment newFragment = PageRouter.createPluginFragment(PageRouter.pageUrl(fragment.getClass().getName()),
                fragment.getArguments());
        return newFragment != null ? newFragment : fragment;
    }

    /**
     * Turns on every title, background and home-page flag, and takes only isBookLibrary and
     * isMultiTab from the arguments. The store tabs pass true, true; the VIP and category tabs
     * pass false, false.
     */
    public static Bundle buildTabBundle(String url, String channelName, boolean isMultiTab, boolean isBookStore) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", true);
        bundle.putBoolean("isShow", true);
        bundle.putBoolean("isShowTitlebar", true);
        bundle.putBoolean("isShowBackground", true);
        bundle.putBoolean("isHomePage", true);
        bundle.putBoolean("isBookLibrary", isBookStore);
        bundle.putBoolean("isMultiTab", isMultiTab);
        bundle.putString("channelName", channelName);
        bundle.putBoolean("loadDataOnVisible", true);
        // The URL first gets the app's shared parameters from URL.appendURLParam and then
        // "&pca=channel-visit", so the suffix is always last.
        bundle.putString("url", URL.appendURLParam(url)
                + "&pca=channel-visit");
        return bundle;
    }

    public static void onTabSelected(BaseFragment fragment, String tabName, int tabType) {
    }

    /**
     * One bottom-tab entry. The icon and name fields hold resource ids (tabName is a string
     * resource, not text), and type is the tab type constant that the factories switch on.
     */
    public static class BookStoreBottomTab implements Serializable {
        public int tabIconNormal;
        public int tabIconSelected;
        public int tabName;
        public String tabUrl;
        public int type;
        public String desc;

        public BookStoreBottomTab() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

}
