/*
 * Snapshots reader settings, permissions, plugin state and the bookshelf into one-line records,
 * writes them to size-capped files, and hands those files to an SdCardFileTask wrapped in a
 * CacheThread. saveAndUpload fixes the order of steps. First, collectSettings and collectBookShelf
 * append EventPayload entries to pendingRecords through recordMap or recordValue. Next,
 * flushToFiles writes them out and clears the list. Only then is the upload task configured, so
 * its directory scan can see the new files. One instance keeps one sessionId and a running
 * fileIndex, so all its files share the session in their names and get increasing numeric
 * suffixes.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.FileUtils;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.LayoutSettings;
import com.torbedor.iReader.read.Config.StyleSettings;
import com.torbedor.iReader.tools.Util;
import permission.PermissionUtils;
import sync.logupload.CacheThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能：文件类型上传，设备信息，用户设置等
 */
public class SettingsUploader {

    /**
     * Soft limit of 10240 bytes; flushToFiles checks it only when the record index is a multiple
     * of 10, so a file can pass it by the lines written since the last check.
     */
    private final static int MAX_FILE_SIZE = 10 * 1024;//每个文件大小

    /**
     * Filled in call order by recordValue and emptied by flushToFiles only after every record has
     * been written.
     */
    private ArrayList<EventPayload> pendingRecords = new ArrayList<>();

    /**
     * Fixed for the life of this instance; it is part of every file name and is passed to each
     * record's buildJson.
     */
    private String sessionId=EventConstants.buildTimestampId();

    /**
     * SdCardFileTask builds its scan prefix as this value plus "_", while buildFileName writes the
     * literal "sdfile_", so the two must stay equal for written files to be found.
     */
    public static final String SD_FILE_PREFIX = "sdfile";//标识符

    /**
     * Suffix for the next file opened; it only increases, so a second flush on the same instance
     * continues numbering instead of reusing _0.
     */
    private int fileIndex;


    /**
     * 将数据先保存到文件中，在开线程上传
     *
     * @param lastUploadTime 上次上传时间
     * @param expValue      上传周期
     */
    public void saveAndUpload(String url, long lastUploadTime,
                              int expValue, int cacheMaxSize) {
        // An exception escaping these steps is printed and ends the call before any upload task is
        // created.
        try {
            collectSettings();
            collectBookShelf();
            init();
            // Runs before the task is set up, so the files it writes already exist when
            // SdCardFileTask scans the directory.
            flushToFiles();
            SdCardFileTask task = new SdCardFileTask();
            // FILE_DIR and FILE_PREFIX are the same values flushToFiles used, so the task's prefix
            // sdfile_<FILE_PREFIX> matches the files just written. The path ending in .sdiz is
            // excluded from that scan.
            task.configure(UploadFileConstants.FILE_PREFIX, sessionId, UploadFileConstants.FILE_DIR, url, lastUploadTime,
                    expValue, cacheMaxSize,UploadFileConstants.FILE_DIR+ UploadFileConstants.FILE_PREFIX+ ".sdiz");
            // The CacheThread is created with the configured task and not kept; nothing here waits
            // for the upload.
            new CacheThread(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {

    }

    private void collectSettings() {
        // Both configs are fetched once, and each field is read as its record is built, so the
        // snapshot reflects the config at this moment.
        ConfigMgr cfgMgr = ConfigMgr.getInstance();
        Config_Read readCfg = cfgMgr.getReadConfig();
        Config_General generalCfg = cfgMgr.getGeneralConfig();
        // First record of the snapshot, stored as a raw string rather than JSON: the account auth
        // parameters and the device info joined by "&".
        recordValue("setting_begin", Account.getInstance().getAuthParams() + "&" + Device.getDeviceInfo());
        // One map is reused for every record and cleared before each one. This works because
        // recordMap converts it to a JSON string at once. Without the clear, keys from the
        // previous record would carry into the next.
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        //皮肤
        params.put("val", String.valueOf(generalCfg.mReaderSkin));
        recordMap("shelf_skin", params);

        //护眼开启
        params.clear();
        // Booleans are recorded as tg "1" or "0"; numeric settings go under val or set as their
        // decimal string.
        params.put("tg", String.valueOf(readCfg.mProtectEyes ? 1 : 0));
        recordMap("mu_EyePro_Status", params);

        //护眼悬浮
        params.clear();
        params.put("tg", String.valueOf(readCfg.mProtectEyesPop ? 1 : 0));
        recordMap("mu_EyePro_Popup", params);

        //护眼颜色
        params.clear();
        params.put("val", String.valueOf(readCfg.mProtectEyesColor));
        recordMap("mu_EyePro_FilterColor", params);

        //护眼浓度
        params.clear();
        params.put("val", String.valueOf(readCfg.mProtectEyesIntensity));
        recordMap("mu_EyePro_BlueFilter", params);

        //护眼亮度
        params.clear();
        params.put("val", String.valueOf(readCfg.mProtectEyesDim));
        recordMap("mu_EyePro_BackLightWeaken", params);

        //定期开启
        params.clear();
        params.put("set", String.valueOf(readCfg.mRestMindTime));
        recordMap("mu_BreakInternal", params);

        //进度条
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableShowPositionByPage ? 1 : 0));
        recordMap("mu_ProgressBar", params);

        //系统状态栏
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableShowSysBar ? 1 : 0));
        recordMap("mu_ShowSystemCon", params);

        //顶部信息栏
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableShowTopInfobar ? 1 : 0));
        recordMap("mu_ShowTopInfo", params);

        //底部信息栏
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableShowBottomInfobar ? 1 : 0));
        recordMap("mu_ShowBottomInfo", params);

        //电量
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableShowBatteryNumber ? 1 : 0));
        recordMap("mu_ShowBattery", params);

        //音量键翻页
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableVolumeKey ? 1 : 0));
        recordMap("mu_Volumekey_Paging", params);

        //全屏点按翻页
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableFullScreenNextPage ? 1 : 0));
        recordMap("mu_FullScreen_Paging", params);

        // 是否有动画
        params.clear();
        params.put("tg", String.valueOf(generalCfg.mDisableAnimation ? 1 : 0));
        recordMap("mu_animationEffect", params);

        // 边缘阴影效果
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableRealBook ? 1 : 0));
        recordMap("mu_edgeEffect", params);

        //双页模式
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableTwoPage ? 1 : 0));
        recordMap("mu_TwoPageEffect", params);

        //屏幕锁定时间
        params.clear();
        params.put("tg", String.valueOf(readCfg.mCustomLightUpTime));
        recordMap("mu_ScreenLockTime", params);

        //消息提醒
        params.clear();
        params.put("tg", String.valueOf(generalCfg.mEnablePush ? 1 : 0));
        recordMap("mu_Mes_Remind", params);

        // 阅读笔记同步
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableAutoCloud ? 1 : 0));
        recordMap("mu_ReadNote_Sync", params);

        //是否开启系统亮度
        params.clear();
        params.put("tg", String.valueOf(readCfg.mEnableAutoBrightness ? 1 : 0));
        recordMap("bkmu_Brightness_System", params);

        //阅读亮度
        params.clear();
        params.put("val", String.valueOf(readCfg.mBrightness));
        recordMap("bkmu_Brightness_Bar", params);

        //是否开启夜间模式
        params.clear();
        params.put("tg", String.valueOf(readCfg.isNightMode() ? 1 : 0));
        recordMap("bkmu_Brightness_Night", params);

        //自动翻页
        params.clear();
        params.put("set", String.valueOf(readCfg.mAutoScrollMode));
        recordMap("bkmu_Paging_Form", params);

        //自动翻页速度
        params.clear();
        params.put("val", String.valueOf(readCfg.mAutoScrollSpeed));
        recordMap("bkmu_Auto_PagingRate", params);

        //屏幕旋转
        params.clear();
        params.put("tg", String.valueOf(readCfg.mScreenDirection));
        recordMap("bkmu_Screen_Rotation", params);
        //翻页模式
        params.clear();
        params.put("set", String.valueOf(readCfg.mBookEffectMode));
        recordMap("bkmu_Paging_Mode", params);
        //朗读
        params.clear();
        params.put("tg", String.valueOf(readCfg.mTTSMode));
        // set carries mTTSVoiceL when mTTSMode is 0 and mTTSVoiceO for any other mode, while tg
        // holds the mode itself.
        params.put("set", String.valueOf(readCfg.mTTSMode == 0 ? readCfg.mTTSVoiceL : readCfg.mTTSVoiceO));
        recordMap("bkmu_TTS", params);
        //朗读语速
        params.clear();
        params.put("val", String.valueOf(readCfg.mTTSSpeed));
        recordMap("bkmu_TTS_Speed", params);
        //字体大小
        params.clear();
        params.put("val", String.valueOf(readCfg.mFontSize));
        recordMap("bkmu_Word_Size", params);
        // 字体类型
        params.clear();
        params.put("val", String.valueOf(readCfg.mFontFamily));
        recordMap("bkmu_Word_Type", params);

        // 字体种类
        params.clear();
        params.put("tg", String.valueOf(readCfg.mLanguage ? 1 : 0));
        recordMap("bkmu_Word_TC", params);
        //自定义样式
        params.clear();
        params.put("val", String.valueOf(readCfg.mUseTheme));
        recordMap("bkmu_Style", params);
        //自定义版式
        params.clear();
        params.put("val", String.valueOf(readCfg.mUseLayout));
        recordMap("bkmu_TypeSetting", params);
        //用户自定义版式
        params.clear();
        // Four spacing values from the current read config go into one record as val1 to val4.
        params.put("val1", String.valueOf(readCfg.mRead_Layout.marginLeft));
        params.put("val2", String.valueOf(readCfg.mRead_Layout.marginTop));
        params.put("val3", String.valueOf(readCfg.mRead_Style.lineSpace));
        params.put("val4", String.valueOf(readCfg.mRead_Style.sectSpace));
        recordMap("bkmu_user_TypeSetting", params);
        //垂直阅读
        params.clear();
        params.put("tg", String.valueOf(readCfg.mIsVLayout ? 1 : 0));
        recordMap("verTyp", params);

        //当前阅读字体正在使用(中文,英文)  使用,分隔
        params.clear();
        // val holds mFontFamily and mFontEnFamily joined by a comma, with no String.valueOf
        // wrapping.
        params.put("val", readCfg.mFontFamily + "," + readCfg.mFontEnFamily);
        recordMap("static.word.Inuse", params);
        //双击缩放
        params.clear();
        params.put("tg", String.valueOf(readCfg.mCartoonDoubleClickZoomable ? 1 : 0));
        recordMap("picScaling_dClick", params);
        //横屏感应开关
        params.clear();
        params.put("tg", String.valueOf(readCfg.mCartoonSensorEnable ? 1 : 0));
        recordMap("hScreenTurning", params);

        //屏幕方向锁定状态，tg 0:关，1:开
        params.clear();
        // Both records use the id screenDirc_mode0 and differ only by type: isScreenPortrait(0) is
        // reported with type 1 and isScreenPortrait(1) with type 0. tg is 1 when the check is not
        // portrait.
        params.put("tg", String.valueOf(!CartoonHelper.isScreenPortrait(0) ? 1 : 0));
        params.put("type", String.valueOf(1));
        recordMap("screenDirc_mode0", params);
        //屏幕方向锁定状态，tg 0:关，1:开
        params.clear();
        params.put("tg", String.valueOf(!CartoonHelper.isScreenPortrait(1) ? 1 : 0));
        params.put("type", String.valueOf(0));
        recordMap("screenDirc_mode0", params);
        //wifi下自动下载字体 0:不自动下载 1:wifi下自动下载
        params.clear();
        params.put("tg", generalCfg.mAutoDownloadFont ? "1" : "0");
        recordMap("TFaudo_wifi", params);
        //相机权限
        params.clear();
        // All permission records share the id sysPriv and are told apart by type: 1 camera, 2
        // phone state, 4 storage write, 5 write settings, 6 overlay.
        params.put("type", "1");
        params.put("tg", PermissionUtils.hasPermission("android.permission.CAMERA") ? "1" : "0");
        recordMap("sysPriv", params);
        //手机状态权限
        params.clear();
        params.put("type", "2");
        params.put("tg", PermissionUtils.hasPermission("android.permission.READ_PHONE_STATE") ? "1" : "0");
        recordMap("sysPriv", params);
        //读写内存卡权限
        params.clear();
        params.put("type", "4");
        params.put("tg", PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") ? "1" : "0");
        recordMap("sysPriv", params);

        //修改系统权限
        params.clear();
        params.put("type", "5");
        params.put("tg", PermissionUtils.hasWriteSettingsPermission(APP.getAppContext()) ? "1" : "0");
        recordMap("sysPriv", params);
        //悬浮窗权限
        params.clear();
        params.put("type", "6");
        params.put("tg", PermissionUtils.hasOverlayPermission() ? "1" : "0");
        recordMap("sysPriv", params);

        // Hands on the same map; collectReaderSettings clears it before its first record.
        collectReaderSettings(params);
    }

    //阅读器设置维度数据
    private void collectReaderSettings(ArrayMap<String, String> params) {

        // Several values here repeat ones already recorded in collectSettings under other ids;
        // each is read again from ConfigMgr at this point.
        params.clear();
        params.put("set", ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
        recordMap("proForm", params);

        params.clear();
        params.put("val", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        recordMap("skinInUse", params);//正在使用的皮肤

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
        recordMap("eyeProtec_open", params);//护眼功能是否开启

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? "1" : "0");
        recordMap("bkmu0703", params);

        params.clear();
        params.put("val", ConfigMgr.getInstance().getReadConfig().mFontSize + "");
        recordMap("bkmu0501", params);

        params.clear();
        // Mapping is the reverse of bkmu_Word_TC: mLanguage true gives tg "0" here and "1" there.
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mLanguage ? "0" : "1");
        recordMap("bkmu060302", params);

        params.clear();
        params.put("val", ConfigMgr.getInstance().getReadConfig().mUseTheme);
        recordMap("bkmu0601", params);

        params.clear();
        params.put("biys", String.valueOf(ConfigMgr.getInstance().getReadConfig().mRead_Theme.dayBgColor));
        recordMap("bkmu0602", params);

        params.clear();
        params.put("ztys", String.valueOf(ConfigMgr.getInstance().getReadConfig().mRead_Theme.dayFontColor));
        recordMap("bkmu060301", params);

        params.clear();
        params.put("set", String.valueOf(ConfigMgr.getInstance().getReadConfig().mBookEffectMode));
        recordMap("mu050804", params);//翻页模式

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
        recordMap("ep_cartoon", params);//护眼模式是否开启

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage ? "1" : "0");
        recordMap("mu050813", params);//全屏点按翻页

        params.clear();
        params.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
        recordMap("auto_flip", params);//自动翻页速度

        params.clear();
        // Plugin records give tg "1" when the named plugin reports itself installed and "0"
        // otherwise.
        params.put("tg", PluginManager.isInstall("pluginwebdiff_pdf") ? "1" : "0");
        recordMap("pdfInstalled", params);
        params.clear();
        params.put("tg", PluginFactory.createPlugin("plugin_dict2").isInstall(0.0, false) ? "1" : "0");
        recordMap("instal_dict", params);  //字典插件
        params.clear();
        params.put("tg", PluginFactory.createPlugin("plugin_office").isInstall(0.0, false) ? "1" : "0");
        recordMap("OffInstalled", params);
        params.clear();
        params.put("tg", PluginFactory.createPlugin("plugin_tts").isInstall(0.0, false) ? "1" : "0");
        recordMap("ttsInstalled", params);

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "1" : "0");
        recordMap("bkmu0701", params);//夜间模式

        params.clear();//书籍分类排序模式
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode + "");
        recordMap("mu04", params);

        // Margins and spacing come from the saved theme_user layout and style, not from the read
        // config used for bkmu_user_TypeSetting.
        LayoutSettings layoutSettings = LayoutSettings.loadLayout("theme_user", 0);
        StyleSettings styleSettings = StyleSettings.loadStyle("theme_user");
        params.clear();//左边距
        params.put("val", String.valueOf(layoutSettings.paddingLeft));
        recordMap("bkmu060501", params);
        params.clear();//上边距
        params.put("val", String.valueOf(layoutSettings.paddingTop));
        recordMap("bkmu060502", params);
        params.clear();//行间距
        params.put("val", String.valueOf(styleSettings.lineSpace));
        recordMap("bkmu060503", params);
        params.clear();//段落间距
        params.put("val", String.valueOf(styleSettings.sectSpace));
        recordMap("bkmu060504", params);

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey ? "1" : "0");
        recordMap("volPageTurn", params);//是否开启快捷键翻页

        params.clear();//屏幕亮屏时间
        params.put("set", String.valueOf(ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime));
        recordMap("ScreenOffTime", params);

        params.clear();//阅读时长提醒
        params.put("set", String.valueOf(ConfigMgr.getInstance().getReadConfig().mRestMindTime));
        recordMap("breakTips_mode", params);
        params.clear();
        //手机绑定状态
        params.put("tg", (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession()) ? "1" : "0");
        recordMap("phoBind", params);

        params.clear();//应用锁开关--是否开启了应用锁
        params.put("tg", ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock ? "1" : "0");
        recordMap("encrypt", params);

        params.clear();
        params.put("tg", ConfigMgr.getInstance().getGeneralConfig().mEnablePush ? "1" : "0");
        recordMap("mu0503", params);//推荐更新

        params.clear();//正在使用的字体
        params.put("val", ConfigMgr.getInstance().getReadConfig().mFontFamily);
        recordMap("font_in_use", params);

        params.clear();//阅读亮度
        params.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mBrightness));
        recordMap("bkmu0702", params);

        params.clear();//排版设置
        params.put("val", ConfigMgr.getInstance().getReadConfig().mUseLayout);
        recordMap("bkmu0604", params);

        params.clear();//朗读音色
        params.put("val", ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
        // val is always mTTSVoiceO here, unlike bkmu_TTS; tg is "0" for mode 0 and "1" for any
        // other mode.
        params.put("tg", (ConfigMgr.getInstance().getReadConfig().mTTSMode == 0) ? "0" : "1");
        recordMap("bkmu130202", params);//朗读

        params.clear();//沉浸式全屏
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive ? "1" : "0");
        recordMap("full_screen", params);

        params.clear();//顶部信息栏
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar ? "1" : "0");
        recordMap("mu050808", params);

        params.clear();//底部信息栏
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar ? "1" : "0");
        recordMap("mu050809", params);

        params.clear();//边缘阴影效果
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableRealBook ? "1" : "0");
        recordMap("mu050806", params);

        params.clear();//显示系统状态栏
        params.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? "1" : "0");
        recordMap("systemState", params);

        params.clear();//隐藏想法书籍配置
        params.put("tg", SPHelper.getInstance().isIdeaSwitchOn() ? "1" : "0");
        recordMap("bkmu_hide", params);

    }

    private void collectBookShelf() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // Queries all books with no selection; each row adds one shelf_book record with bid,
        // bookname and cag taken from the bookid, name and class columns.
        Cursor cursor = DBAdapter.getInstance().queryBooks(null, null, null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                String cag = cursor.getString(cursor
                        .getColumnIndex("class"));
                String bid = cursor.getString(cursor
                        .getColumnIndex("bookid"));
                params.clear();
                params.put("bid", bid);
                params.put("bookname", name);
                params.put("cag", cag);
                recordMap("shelf_book", params);
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed even if a row read throws. The exception is dropped, and
            // records already added for earlier rows stay in the list.
            Util.close(cursor);
        }
    }


    /**
     * 将数据保存到ArrayList中
     */
    public void recordMap(String id, ArrayMap<String, String> para) {
        // A null or empty map adds nothing. Otherwise the entries become one JSON object string,
        // such as {"tg":"1"}, stored under id. A failure while building the JSON drops the record
        // silently.
        if (para == null || para.isEmpty())
            return;
        String value = "";
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> entry : para.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            value = obj.toString();
            recordValue(id, value);
        } catch (Exception e) {
        }
    }


    /**
     * 将数据保存到ArrayList中
     */
    public void recordValue(String id, String value) {

        // Records keep call order, and flushToFiles writes them in that order; the value is stored
        // as given, whether JSON or a raw string.
        EventPayload data = new EventPayload(id, value);
        pendingRecords.add(data);

    }

    /**
     * 将数据刷入文件
     */


    @SuppressLint("SdCardPath")
    private void flushToFiles() {
        try {
            if (pendingRecords == null) {
                return;
            }
            int size = pendingRecords.size();
            // With no prefix the method returns before writing, and pendingRecords keeps its
            // contents for a later flush.
            if (FileUtils.isNullOrEmpty(UploadFileConstants.FILE_PREFIX)) {
                return;
            }
            // Base name for all files of this flush; each opened file adds "_" and the next
            // fileIndex.
            String preStr = buildFileName(UploadFileConstants.FILE_DIR, UploadFileConstants.FILE_PREFIX,sessionId);
            int index = 0;
            while (index < size) {
                // The stream below appends, so an existing file with this name is extended, not
                // overwritten.
                File f = new File(preStr + "_" + fileIndex++);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(f, true);
                PrintWriter pw = new PrintWriter(fos);
                // Writing resumes at index. index is set just past each written record, so after a
                // break the outer loop opens a new file and continues with the next record.
                for (int i = index; i < size; i++) {
                    String line = pendingRecords.get(i).buildJson(sessionId);
                    pw.println(line);
                    index = i + 1;
                    // The check uses the absolute index i and follows a flush, so f.length() sees
                    // the bytes written. Example with 25 records: if the file is over 10240 bytes
                    // at i=20, the loop breaks with index 21. File _1 then takes records 21 to 24,
                    // and its size is never checked, because the next check would be at i=30.
                    if (i % 10 == 0) {
                        pw.flush();
                        if (f.length() > MAX_FILE_SIZE) {
                            break;
                        }
                    }
                }
                pw.close();
                fos.close();
            }
            // Reached only when every record was written. If an exception occurs, the empty catch
            // below leaves the list intact, so a later flush writes all of it again.
            pendingRecords.clear();
        } catch (Exception e) {
        }

    }

    /**
     * Joins the parts with no separator added: dir /d/, name p and session s give /d/sdfile_p_s.
     * fileDir must therefore end with a separator for the file to land inside it.
     */
    public String buildFileName(String fileDir, String fileName,String sessionId) {
        return fileDir+"sdfile_"+fileName+"_"+sessionId;
    }

}
