/*
 * Holds the parsed sidebar groups for the whole process. The constructor loads the last saved
 * JSON, and applySlides replaces the list, saves the raw text and recomputes the PDF flag.
 * findPluginRow and checkPdfPlugin read the list to decide whether the installed PDF plug-in is
 * older than the newest one offered. The list and the two flags are reached through methods
 * synchronized on the instance.
 */
package com.torbedor.iReader.Slide;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 服务端下发的侧栏配置 (远程配置事件 8): 一组组的行, 其中插件行列出可下载的插件及其最新版本。
 * 配置存入 SharedPreferences, 重启后仍可用。格式:
 * [{"Rows":[{"Type":"plugin","Children":[{"Name","ShowName","IconURL","URL","Version","ApplyVersion","CRC"}]}]}]
 * 另记 PDF 插件是否有新版本, 以及侧栏是否需要刷新 (账号变化等)。
 */
public class SlideManager {

    private static final String KEY_SLIDES = "slide_config_json";
    private static final String KEY_RANKING = "slide_ranking_json";
    private static final String PDF_PLUGIN_NAME = "pluginwebdiff_pdf";
    private static final String PDF_VERSION_KEY = "pdf_new_plug_version";

    private static SlideManager sInstance;

    private ArrayList<SlideGroup> mGroups;
    private boolean mPdfUpdate;
    private boolean mUpdateFlag;

    private SlideManager() {
        mGroups = parse(SPHelper.getInstance().getString(KEY_SLIDES, ""));
    }

    public static synchronized SlideManager getInstance() {
        if (sInstance == null) {
            sInstance = new SlideManager();
        }
        return sInstance;
    }

    /** 应用服务端下发的侧栏配置, 存下并重新检查 PDF 插件版本 */
    public void applySlides(String json) {
        // Parsing happens outside the lock, and only the reference swap happens inside it. Readers
        // in findPluginRow therefore see either the old list or the complete new one.
        ArrayList<SlideGroup> groups = parse(json);
        synchronized (this) {
            mGroups = groups;
        }
        // The raw text is saved even when it did not parse. In that case the list is empty now and
        // will be empty again after a restart.
        SPHelper.getInstance().setString(KEY_SLIDES, json == null ? "" : json);
        checkPdfPlugin();
    }

    /** 排行数据 (远程配置事件 19), 存下备用 */
    public void onRankingData(String json) {
        SPHelper.getInstance().setString(KEY_RANKING, json == null ? "" : json);
    }

    /** 第一个插件行; 没有时为 null */
    public synchronized SlideRow findPluginRow() {
        for (SlideGroup group : mGroups) {
            for (SlideRow row : group.rows) {
                if (row.isPlugin()) {
                    return row;
                }
            }
        }
        return null;
    }

    /** 已装的 PDF 插件版本低于插件行给出的最新版本时, 标记为有更新 */
    public void checkPdfPlugin() {
        // 0 means no installed version is recorded, which never counts as an update.
        float installed = SPHelperTemp.getInstance().getFloat(PDF_VERSION_KEY, 0.0f);
        double newest = 0;
        SlideRow row = findPluginRow();
        if (row != null) {
            // Only the first plugin row is examined, and within it only the first child whose name
            // matches the PDF plug-in, ignoring case.
            for (SlideRowChildren child : row.mArrayList) {
                if (child != null && PDF_PLUGIN_NAME.equalsIgnoreCase(child.mName)) {
                    try {
                        newest = Double.parseDouble(child.mVersion);
                    } catch (NumberFormatException | NullPointerException e) {
                        // An unparsable or null version counts as 0, so no update is flagged.
                        newest = 0;
                    }
                    break;
                }
            }
        }
        // Example: installed 1.2 with Version "1.5" gives true. Version "1.0" or "abc" gives
        // false.
        setPdfUpdate(installed > 0 && installed < (float) newest);
    }

    public synchronized boolean isPdfUpdate() {
        return mPdfUpdate;
    }

    public synchronized void setPdfUpdate(boolean pdfUpdate) {
        mPdfUpdate = pdfUpdate;
    }

    /** 账号状态变化: 侧栏需刷新 */
    public void refreshAccount() {
        setUpdateFlag(true);
    }

    public synchronized void setUpdateFlag(boolean updateFlag) {
        mUpdateFlag = updateFlag;
    }

    private static ArrayList<SlideGroup> parse(String json) {
        ArrayList<SlideGroup> groups = new ArrayList<>();
        // Null or empty text gives an empty list, never null, so mGroups is always iterable.
        if (json == null || json.length() == 0) {
            return groups;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.optJSONObject(i);
                if (group != null) {
                    groups.add(SlideGroup.fromJson(group));
                }
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
        return groups;
    }
}
