/*
 * Holds the preference keys and numeric IDs for the guide hints, plus the rules that decide
 * whether a hint may still be shown. needShowGuide first checks SPHelperTemp for a shown flag. For
 * new-user or old-user hints, it then reads a small JSON guide file whose newUser and version
 * fields are written by saveNewUserProp or saveOldUserProp. isNewUser reads the same file and also
 * requires the stored version to match the current build. hasShowGuide compares a version string
 * kept in SPHelper with the current one.
 */
package com.torbedor.iReader.guide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.LoginSessionStore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideUtil {

    public static final String GUIDE_DICT = "guideDict";

    public static final String GUIDE_VERSION = "guideAppVersion";
    /**
     * Built from the app update version and the package name, so its value changes when either of
     * those changes.
     */
    public static final String GUIDE_RECORD_STEP = "guideStep" + Device.APP_UPDATE_VERSION + APP.getPackageName();
    public static final String GUIDE_BOOKLIST_VOICE_OLD = "guideOld22";
    /**
     * Numeric IDs pair with the string key that has the same number suffix, for example 22 with
     * guideOld22.
     */
    public static final int GUIDE_BOOKLIST_VOICE_OLD_ID = 22;
    public static final String GUIDE_BOOKSHELF_FOLDER = "guideNew2";
    public static final String GUIDE_BOOKLIST = "guideNew6";

    public static final String GUIDE_CLOUD_LONG_CLICK = "guideNew14";
    public static final String GUIDE_CLICK_READCENTER = "guideNew12";

    /**
     * 希望记录书圈的气泡
     */
    public static final String GUIDE_CIRCEL_COMMUNICATION_WINDOW = "guide_idea_circel_communication";

    public static final String GUIDE_SEND_GIFT_WINDOW = "guide_send_gift";

    public static final String GUIDE_SEND_GIFT_WINDOW_CARTOON = "guide_send_gift_cartoon";

    public static final int GUIDE_BOOKLIST_ALL_ID = 101;
    @Deprecated
    public static final String GUIDE_BOOKLIST_EDIT_OLD = "guideOld17";
    @Deprecated
    public static final int GUIDE_BOOKLIST_EDIT_OLD_ID = 17;

    public static final String GUIDE_BOOKLIST_SELF = "booklist_self";
    public static final String GUIDE_BOOKLIST_SELF2 = "booklist_self2";
    public static final String GUIDE_BOOKLIST_SELF8 = "guideNew8";
    public static final String GUIDE_BOOKLIST_DETAIL = "booklist_detail";
    public static final String GUIDE_BOOKLIST_SETTING_OLD = "guideOld18";
    public static final int GUIDE_BOOKLIST_SETTING_OLD_ID = 18;

    /**********
     * 阅读页第一次 左右滑动阅读的引导
     **********/
    public static final String GUIDE_TO_LEFT_RIGHT = "guideNew1";

    /**********
     * 书籍上传的引导
     **********/
    public static final String GUIDE_COMPLETE = "guideComplete";

    public static final String GUIDE_BOOK_LEFT_SLIDE = "guideOld19";
    public static final int GUIDE_BOOK_LEFT_SLIDE_ID = 19;

    public static final String GUIDE_BOOK_FEATURE_OLD = "guideOld20";
    public static final int GUIDE_BOOK_FEATURE_OLD_ID = 20;

    public static final String GUIDE_SLIDE_SETTING = "guideOld21";
    public static final int GUIDE_SLIDE_SETTING_ID = 21;

    /**
     * 个人中心想法分享引导
     */
    public static final String GUIDE_IDEA_SHARE_CENTER = "guideNew13";

    /**
     * 想法分享弹出层引导
     */
    @Deprecated
    public static final String GUIDE_IDEA_WINDOW = "guide_idea_window";
    /**
     * 想法书签引导
     */
    @Deprecated
    public static final String GUIDE_IDEA_MENU = "guide_idea_menu";
    /**
     * 写想法按钮引导
     */
    @Deprecated
    public static final String GUIDE_IDEA_MENU_BOTTOM = "guide_idea_menu_bottom";
    /**
     * 想法标题引导
     */
    @Deprecated
    public static final String GUIDE_IDEA_MENU_TOP = "guide_idea_menu_top";

    /**********
     * 想法是否可见提示(弃用)
     **********/
    @Deprecated
    public static final String GUIDE_DIALOG_IDEA_VISIBLILITY = "guide_idea_visible";

    @Deprecated
    public static final String GUIDE_IMMERSIVE = "guideImmersive";

    /**
     * 想法隐私设置提示
     */
    public static final String GUIDE_IDEA_SHARE_PRIVATE = "privateNoe";

    /**********
     * 杂志剧透入口
     **********/
    @Deprecated
    public static final String GUIDE_MAGZINE_PRE = "guideNew4";
    /**********
     * 杂志期刊说明
     **********/
    @Deprecated
    public static final String GUIDE_MAGZINE_INTRUDUCE = "guideNew5";

    /**********
     * 阅读页话题和听书标识
     **********/
    public static final String GUIDE_HEAD_RECOMMEND = "guideHeadRecommend";
    public static final String GUIDE_EPUB_FONT = "guide_epub_font";
    public static final String GUIDE_HIGHLIGHT = "guideHighlight";

    public static final String GUIDE_KEY_ONLINE_HOME = "online_home";
    public static final String GUIDE_KEY_ONLINE_DISCOVER = "online_discover";
    public static final String GUIDE_KEY_ONLINE_GESTURE_BACK = "online_gesture_back";
    // 书架搜索引导
    public static final String GUIDE_KEY_BOOK_SHELF_SEARCH = "book_shelf_search";

    // 书架设置一键阅读
    public static final String GUIDE_READ_BOTTOM_MENU_S = "guideReadBottomMenu";

    // 主tab书架栏目指导，已弃用
    @Deprecated
    public static final String GUIDE_MAIN_TAB_BOOKSHELF = "guide10";
    // 主tab发现栏目指导，已弃用
    @Deprecated
    public static final String GUIDE_MAIN_TAB_DISCOVER = "guide9";
    // 主tab我的栏目，已弃用
    @Deprecated
    public static final String GUIDE_MAIN_TAB_MINE_ACCOUNT = "guide11";

    public static final String GUIDE_FREE_CHANNEL = "guide_free_channel";
    
    public static final String GUIDE_NEW_USER = "newUser";   //是否新用户，true or false
    public static final String GUIDE_FREE_MODE = "guide_free_mode";

    public static final String GUIDE_ENTER_CATEGORY = "guide_enter_category";//调齐出版物->进入专区

    @Deprecated
    public static final String GUIDE_MERGE_VOICE_CHANNEL = "guide_merge_voice_channel";
    public static final String GUIDE_MERGE_VOICE_CHANNEL_POINT = "guide_merge_voice_channel_point";//频道合并后，首次进入应用的红点提示
    
    /**
     * 阅读页底部栏更多按钮变成个人中心
     */
    public static final String GUIDE_READ_MORE = "read_more";
    
    /**
     * 漫画阅读页底部栏更多按钮变成个人中心
     */
    public static final String GUIDE_READ_MORE_CARTOON = "read_more_cartoon";
    
    public static final String GUIDE_READ_MORE_REDPOINT = "read_more_redpoint";
    
    /**
     * 长按隐藏弹幕提示
     */
    public static final String GUIDE_LONG_PRESS_HIDE_DANMU = "guide_long_press_hide_danmu";
    
    /**
     * 用户分类
     * 新老用户
     */
    public static final int GUIDE_NEW_USER_ID = 1001;  //新用户
    public static final int GUIDE_OLD_USER_ID = 1002;  //老用户
    public static final int GUIDE_ALL_USER_ID = 1003;  //全部用户

    /**
     * 对全部用户判断是否显示
     * @param key  控制显示band过程中用的KEY
     * @return
     */
    public static boolean needShowGuide(String key) {
        return needShowGuide(key, GUIDE_ALL_USER_ID);
    }

    /**
     * Decides whether a guide may be shown to the given audience: already-shown keys give false,
     * all-user requests give true, and new- or old-user requests compare against the newUser field
     * of the guide file.
     */
    public static boolean needShowGuide(String key, int user) {
        boolean isShowGuide = SPHelperTemp.getInstance().getBoolean(key, false);

        if (isShowGuide) {
            //如果已经显示过
            return false;
        }

        // All-user requests return before the guide file is touched.
        if (user == GUIDE_ALL_USER_ID) {
            return true;
        }

        boolean isNewUser = false;
        try {
            // A missing file leaves isNewUser false, so the user is treated as an old user.
            File file = new File(PATH.getGuideFilePath());
            if (file.exists()) {
                String out = FILE.read(PATH.getGuideFilePath());
                // An existing but empty file returns false without storing the key, so the same
                // check runs again on later calls.
                if (!TextUtils.isEmpty(out)) {
                    JSONObject oJson = new JSONObject(out.toString());
                    String isNewUserStr = oJson.optString(GuideUtil.GUIDE_NEW_USER, "false");
                    isNewUser = "true".equals(isNewUserStr);
                } else {
                    //如果不存在，是我们捕获了版本异常的用户，直接当作旧用户，则不显示
                    return false;
                }
            }
        } catch (Exception e) {
            // Read or parse errors are only logged; isNewUser stays false and the old-user path
            // follows.
            LOG.E("log", e.getMessage());
        }

        // Example: a request for GUIDE_NEW_USER_ID with a file holding newUser "false" fails both
        // tests and falls to the else branch.
        if (user == GUIDE_NEW_USER_ID && isNewUser) {
            return true;
        } else if (user == GUIDE_OLD_USER_ID && !isNewUser) {
            return true;
        } else {
            // A mismatched audience, or any unrecognised user value, marks the key as shown so
            // later calls stop at the first check.
            SPHelperTemp.getInstance().setBoolean(key, true);
            return false;
        }
    }
    
    /**
     * 记录新用户属性
     */
    public static void saveNewUserProp() {
        // Overwrites the whole guide file with newUser "true" and the current update version;
        // failures are only logged.
        try {
            JSONObject oJson = new JSONObject();
            oJson.put(GuideUtil.GUIDE_NEW_USER, "true");
            oJson.put(GuideUtil.GUIDE_VERSION, Device.APP_UPDATE_VERSION);
            byte[] data = oJson.toString().getBytes("UTF-8");
            FILE.writeFile(data, PATH.getGuideFilePath());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }
    
    /**
     * 记录用户为老用户属性
     * @param version 版本
     */
    public static void saveOldUserProp(String version) {
        // A null or empty version falls back to the current update version before the file is
        // overwritten.
        if (TextUtils.isEmpty(version)) {
            version = Device.APP_UPDATE_VERSION;
        }
        try {
            JSONObject oJson = new JSONObject();
            oJson.put(GuideUtil.GUIDE_NEW_USER, "false");
            oJson.put(GuideUtil.GUIDE_VERSION, version);
            byte[] data = oJson.toString().getBytes("UTF-8");
            FILE.writeFile(data, PATH.getGuideFilePath());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }
    
    /**
     * 是否是当前版本新用户
     * @return true : 当前版本新用户
     */
    public static boolean isNewUser() {
        boolean isHistoryNew = false;
        boolean isCurrentVersion = false;
        // An empty read returns false before any parsing.
        String out = FILE.read(PATH.getGuideFilePath());
        if (!TextUtils.isEmpty(out)) {
            try {
                JSONObject oJson = new JSONObject(out.toString());
                String isNewUserStr = oJson.optString(GuideUtil.GUIDE_NEW_USER, "false");
                // A missing version field defaults to the current version, so a file without one
                // counts as current.
                String version = oJson.optString(GuideUtil.GUIDE_VERSION, Device.APP_UPDATE_VERSION);
                isHistoryNew = "true".equals(isNewUserStr);
                isCurrentVersion = Device.APP_UPDATE_VERSION.equals(version);
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
        } else {
            return false;
        }
        
        return isHistoryNew && isCurrentVersion;
    }
    /**
     * Reports whether the version recorded in SPHelper matches the running build.
     */
    public static boolean hasShowGuide() {
        String versionValue = SPHelper.getInstance().getString("iReader_version", "");
        // When preferences hold no version, the value LoginSessionStore keeps under 2 is used and
        // copied into preferences, so later calls read it there directly.
        if (StringUtil.isEmpty(versionValue) && LoginSessionStore.hasValue(2)) {
            versionValue = LoginSessionStore.getValue(2);
            if (!StringUtil.isEmpty(versionValue)){
                SPHelper.getInstance().setString("iReader_version", versionValue);
            }
        }
        LOG.time("ActivityBookshelf hasShowGuid");
        // True when there is no value at all (null) or the stored version equals the current
        // update version.
        return versionValue == null || versionValue.equals(Device.APP_UPDATE_VERSION);
    }
}
