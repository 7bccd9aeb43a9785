/*
 * Turns server-sent chapter ad schedules into HTML patches for the reader and manages the files
 * behind them. parseSchedule reads a JSON object into a DorsaLorInfo. buildPatchItem picks a raw
 * HTML template by ad type, fills it with placeholders from buildAdvMap and applyAuthorStyle, and
 * wraps the UTF-8 bytes in a JNIChapterPatchItem keyed by ad id. The info's source field is a JSON
 * array read by position: the first entry is an image URL, cached under the book's ad directory
 * with an MD5 file name, and later entries are texts and a push URL. Other helpers build the ad
 * request URL, store and delete per-ad config files, record pending ad ids and download images on
 * the thread pool.
 */
package com.torbedor.iReader.dorsalor;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import app.gift.GiftHelper;
import app.gift.GiftResponse;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterAdvHelper {
    
    /**
     * Ad type values; openTemplate maps each one to its own raw HTML template, and CAD4 also gets
     * the push material and link suffix.
     */
    public static final String TYPE_CAD1 = "CAD1";
    public static final String TYPE_CAD2 = "CAD2";
    public static final String TYPE_CAD3 = "CAD3";
    public static final String TYPE_CAD4 = "CAD4";
    
    /**
     * Rank style values compared against GiftAuthorRank.style to choose the author icon and title
     * image names.
     */
    public static final String AUTHOR_HOTSALE = "author_hotsale";
    public static final String AUTHOR_POPULAR = "author_popular";
    public static final String AUTHOR_WELCOME = "author_welcome";
    public static final String AUTHOR_ACTIVE = "author_active";
    public static final String AUTHOR_HARDWORK = "author_hardwork";
    /**
     * Used both as the JSON key of the source array and as the query parameter name appended to
     * CAD4 links.
     */
    public static final String SOURCE_KEY = "source";

    public static final String AUTHOR_PUSH = "author_push";
    
    /**
     * Missing ints default to -1 and strings to "", but start_time, end_time and timestamp default
     * to 0 through optLong, so a schedule without end_time counts as expired in isExpired.
     */
    public static DorsaLorInfo parseSchedule(String id, JSONObject jsonObject) throws JSONException {
        DorsaLorInfo info = new DorsaLorInfo();
        info.bookId = id;
        info.scheduleId = jsonObject.optInt("schedule_id", -1);
        info.scheduleVersion = jsonObject.optInt("schedule_version", -1);
        info.priority = jsonObject.optInt("priority", -1);
        info.adId = jsonObject.optInt("ad_id", -1);
        info.adType = jsonObject.optString("ad_type", "");

        info.chapterType = jsonObject.optInt("chapter_type", -1);
        info.chapters = jsonObject.optString("chapters", "");
        info.actionType = jsonObject.optInt("action_type", -1);
        info.actionUrl = jsonObject.optString("action_url", "");

        info.startTime = jsonObject.optLong("start_time");
        info.endTime = jsonObject.optLong("end_time");
        info.timestamp = jsonObject.optLong("timestamp");

        info.showTimes = jsonObject.optInt("show_times", -1);
        info.sessionNum = jsonObject.optInt("session_num", -1);
        info.source = jsonObject.optString("source", "");

        return info;
    }

    /**
     * Each element's "type" goes to count and its "content" to label. Any exception is swallowed:
     * null or malformed text gives an empty list, and a non-object element stops parsing while
     * keeping the entries before it, so the result is never null.
     */
    public static List<ChapterAdvPair> parseSources(String sourcesJson) {
        List<ChapterAdvPair> sources = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(sourcesJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                ChapterAdvPair pair = new ChapterAdvPair();
                pair.count = item.optInt("type", -1);
                pair.label = item.optString("content", "");
                sources.add(pair);
            }
        } catch (Exception e) {
        }
        return sources;
    }
    
    /**
     * Reads only the first element of the "source" array; a missing or empty array gives "", and a
     * first element that is not an object is logged and also gives "".
     */
    public static String parseSourceText(JSONObject jsonObject) {
        JSONArray sourceArray = jsonObject.optJSONArray(SOURCE_KEY);
        if (sourceArray == null || sourceArray.length() == 0)
            return "";
        String text = "";
        try {
            String content = sourceArray.getJSONObject(0).optString("content", "");
            text = content;
        } catch (JSONException e) {
            LOG.e(e);
        }
        return text;
    }

    /**
     * Returns null instead of throwing at every gate: null info, free mode on, empty adType, an
     * adType with no template, or any exception while filling. The template stream is closed in
     * finally on all of these paths once it has been opened.
     */
    public static JNIChapterPatchItem buildPatchItem(String bookId, DorsaLorInfo dorsaLorInfo, GiftResponse.GiftAuthorRank rank, GiftResponse.GiftAuthor author, boolean downSource) {
        if (dorsaLorInfo == null)
            return null;
        if (FreeControl.getInstance().isCurrentFreeMode())
            return null;
        if (TextUtils.isEmpty(dorsaLorInfo.adType))
            return null;

        InputStream inputStream = openTemplate(dorsaLorInfo.adType);
        if (inputStream == null)
            return null;
        try {
            return buildPatchItemData(bookId, dorsaLorInfo, inputStream, rank, author, downSource);
        } catch (Exception e) {
            return null;
        } finally {
            FILE.close(inputStream);
        }
    }

    private static JNIChapterPatchItem buildPatchItemData(String bookId, DorsaLorInfo dorsaLorInfo, InputStream inputStream, GiftResponse.GiftAuthorRank rank, GiftResponse.GiftAuthor author, boolean downSource) {
        String str = Util.readString(inputStream);
        if (TextUtils.isEmpty(str))
            return null;

        Map<String, String> map = buildAdvMap(bookId, dorsaLorInfo, downSource);
        if (map == null)
            return null;

        map = applyAuthorStyle(map, author != null ? author.authorUrl : "", rank);

        try {
            byte[] data = HtmlTemplate.fill(str, map).getBytes("utf-8");
            if (data == null)
                return null;
            return new JNIChapterPatchItem(String.valueOf(dorsaLorInfo.adId), "", data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entries past the fifth are ignored and missing ones leave "". Example: labels ["img",
     * "Title", "Read"] give material-2 "Title", material-3 "Read", material-4 "" and a
     * button-char-count of "4".
     */
    public static Map<String, String> buildAdvMap(String bookId, DorsaLorInfo dorsaLorInfo, boolean downSource) {
        List<ChapterAdvPair> sources = parseSources(dorsaLorInfo.source);
        if (sources == null || sources.size() == 0)
            return null;

        String sourceUrl = "";
        String text0 = "";
        String text1 = "";
        String text2 = "";
        String pushUrl = "";

        // The meaning of each source entry is given by its position in the list
        for (int i = 0; i < sources.size(); i++) {
            ChapterAdvPair item = sources.get(i);
            switch (i) {
                case 0:
                    sourceUrl = item.label;
                    break;
                case 1:
                    text0 = item.label;
                    break;
                case 2:
                    text1 = item.label;
                    break;
                case 3:
                    text2 = item.label;
                    break;
                case 4:
                    pushUrl = item.label;
                    break;
            }
        }

        // Same MD5-based path that saveSourceFromJson and downloadIfMissing write to, so an image
        // cached by either is found here.
        String sourcePath = getSourceFilePath(bookId, sourceUrl);

        // When the image is not cached yet, this render uses the default avatar instead, and a
        // background download is queued only if downSource is set, so the real image appears on a
        // later build once the file exists.
        if (!FILE.isExist(sourcePath)) {
            if (downSource)
                cacheSourceAsync(sourceUrl, sourcePath);
            sourcePath = GiftHelper.getDefaultAvatarPath();
            if (!FILE.isExist(sourcePath)) {
                if (downSource)
                    GiftHelper.saveDefaultAvatar(sourcePath);
            }
        }

        String adUrl = "iReaderDorsaLor://actionType." + dorsaLorInfo.actionType + "@url=" + dorsaLorInfo.actionUrl;

        Map<String, String> htmlMap = new ArrayMap<>();

        if (!StringUtil.isEmpty(dorsaLorInfo.adType)) {
            // Only CAD4 sets material-5 and gets "&source=author_push" appended, e.g.
            // "...@url=abc&source=author_push"; other types leave material-5 unset.
            if (dorsaLorInfo.adType.equals(TYPE_CAD4)) {
                htmlMap.put("material-5", pushUrl);
                adUrl += "&" + SOURCE_KEY + "=" + AUTHOR_PUSH;
            }
        }

        htmlMap.put("href", adUrl);
        htmlMap.put("material-1", sourcePath);
        htmlMap.put("material-2", text0);
        htmlMap.put("material-3", text1);
        htmlMap.put("material-4", text2);
        // Counted from the original second text before applyAuthorStyle runs, so it keeps that
        // length even when material-3 is later replaced by "" or the default label.
        htmlMap.put("button-char-count", "" + text1.length());
        htmlMap.put("jumpAuthorTalkImage", PATH.getCoverDir() + "ic_rec_more.png");

        return htmlMap;
    }

    /**
     * A null map passes through as null. Rank images are tried first and the text badge is the
     * fallback; both paths set iReaderGiftAuthorURL.
     */
    public static Map<String, String> applyAuthorStyle(Map<String, String> htmlMap, String authorUrl, GiftResponse.GiftAuthorRank rank) {
        if (htmlMap == null)
            return null;

        boolean ok = applyAuthorImages(htmlMap, authorUrl, rank);
        if (!ok) {
            applyDefaultAuthorStyle(htmlMap, authorUrl);
        }
        return htmlMap;
    }

    /**
     * Needs a rank and two files in the ad directory, the rank icon and the style title. If the
     * icon exists but the title does not, the icon key is reset to "" before returning false, so
     * the fallback does not show a lone icon. When both exist the text badge is hidden: material-3
     * is cleared, colors are transparent and sizes are zero.
     */
    private static boolean applyAuthorImages(Map<String, String> htmlMap, String authorUrl, GiftResponse.GiftAuthorRank rank) {
        if (rank == null)
            return false;

        String label = PATH.getDorsaLorDir() + getAuthorIconName(rank);
        if (!FILE.isExist(label))
            return false;

        htmlMap.put("AuthorTypeTittleImage", label);
        String style = PATH.getDorsaLorDir() + getAuthorTitleName(rank.style);

        if (!FILE.isExist(style)) {
            htmlMap.put("AuthorTypeTittleImage", "");
            return false;
        }

        htmlMap.put("AuthorTypeImage", style);
        htmlMap.put("material-3", "");
        htmlMap.put("AuthorTypeFrameColor", "#00000000");
        htmlMap.put("AuthorTypeTextColor", "#00000000");
        htmlMap.put("AuthorTypeWidth", "0em");
        htmlMap.put("AuthorTypeHeight", "0em");
        htmlMap.put("AuthorTypeBorderWidth", "0px");
        htmlMap.put("iReaderGiftAuthorURL", "iReaderGiftAuthor://" + authorUrl);
        return true;
    }

    /**
     * Text badge shown when no rank images are available: the label is the Chinese word for
     * "author", with a red frame and text and fixed em sizes.
     */
    private static void applyDefaultAuthorStyle(Map<String, String> htmlMap, String authorUrl) {
        htmlMap.put("material-3", "作者");
        htmlMap.put("AuthorTypeFrameColor", "#E8554D");
        htmlMap.put("AuthorTypeTextColor", "#E8554D");
        htmlMap.put("AuthorTypeWidth", "1.5em");
        htmlMap.put("AuthorTypeHeight", "0.6em");
        htmlMap.put("AuthorTypeBorderWidth", "2px");
        htmlMap.put("iReaderGiftAuthorURL", "iReaderGiftAuthor://" + authorUrl);
    }

    /**
     * Example: style "author_popular" with rank 2 gives "icon_potential2". An unrecognised style
     * returns "" with no rank number appended; a null rank returns null.
     */
    public static String getAuthorIconName(GiftResponse.GiftAuthorRank rank) {
        if (rank == null)
            return null;
        String login = "";
        switch (rank.style) {
            case AUTHOR_HOTSALE:
                login = "icon_best_selling";
                break;
            case AUTHOR_POPULAR:
                login = "icon_potential";
                break;
            case AUTHOR_WELCOME:
                login = "icon_user_recommend";
                break;
            case AUTHOR_ACTIVE:
                login = "icon_user_active";
                break;
            case AUTHOR_HARDWORK:
                login = "icon_user_hard_work";
                break;
        }
        if (!TextUtils.isEmpty(login)) {
            login = login + rank.rank;
        }
        return login;
    }

    /**
     * Returns null for any style outside the five constants.
     */
    public static String getAuthorTitleName(String style) {
        switch (style) {
            case AUTHOR_HOTSALE:
                return "author_best_sell_tittle";
            case AUTHOR_POPULAR:
                return "author_potential_tittle";
            case AUTHOR_WELCOME:
                return "author_popular_tittle";
            case AUTHOR_ACTIVE:
                return "author_active_title";
            case AUTHOR_HARDWORK:
                return "author_hard_work_title";
        }
        return null;
    }
    
    /**
     * Compares against the same literals as the TYPE_CAD constants and returns null for any other
     * type; the caller owns and closes the returned stream.
     */
    private static InputStream openTemplate(String adType) {
        if (adType.equals("CAD1"))
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad1);
        if (adType.equals("CAD2"))
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad2);
        if (adType.equals("CAD3"))
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad3);
        if (adType.equals("CAD4"))
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad4);

        return null;
    }
    
    /**
     * dorsaLorInfo.source must parse to at least one entry, or get(0) throws. Only that first
     * entry, the image, is fetched.
     */
    public static void preloadSource(String bookId, DorsaLorInfo dorsaLorInfo) {
        List<ChapterAdvPair> sources = parseSources(dorsaLorInfo.source);
        ChapterAdvPair source = sources.get(0);
        String sourceUrl = source.label;
        // Skips an empty URL or an image that is already cached, and otherwise downloads with this
        // class's downloadFile rather than GiftHelper.
        downloadIfMissing(bookId, sourceUrl);
    }

    /**
     * Takes the image URL straight from raw schedule JSON and caches it at the same path
     * buildAdvMap reads, doing nothing when the URL is empty or the file already exists.
     */
    public static void saveSourceFromJson(String bookId, JSONObject jsonObject) {
        String sourceUrl = parseSourceText(jsonObject);
        if (TextUtils.isEmpty(sourceUrl))
            return;
        String sourcePath = getSourceFilePath(bookId, sourceUrl);
        if (FILE.isExist(sourcePath))
            return;
        GiftHelper.downloadFile(sourceUrl, sourcePath);
    }
    
    private static void downloadIfMissing(String bookId, String sourceUrl) {
        if (TextUtils.isEmpty(sourceUrl))
            return;
        String sourcePath = getSourceFilePath(bookId, sourceUrl);
        if (FILE.isExist(sourcePath))
            return;
        downloadFile(sourceUrl, sourcePath);
    }
    
    /**
     * The listener only logs event type 0, using the message text or "download error" when the
     * message is null; every other event is ignored and nothing is retried.
     */
    public static void downloadFile(String url, String path) {
        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpChannelListener() {
            
            @Override
            public void onHttpEvent(HttpRequestTask runningTask, int everType, Object message) {
                switch (everType) {
                    case 0:
                        String errMsg = null;
                        if (message == null) {
                            errMsg = "download error";
                        } else {
                            errMsg = message.toString();
                        }
                        LOG.I("download", errMsg);
                        break;
                    default:
                        break;
                }
            }
        });
        ch.download(url, path);
    }

    /**
     * Removes only the first entry's cached image; an empty bookId, no parsed entries or an absent
     * file returns early. dorsaLorInfo must not be null.
     */
    public static void deleteSource(String bookId, DorsaLorInfo dorsaLorInfo) {
        if (TextUtils.isEmpty(bookId))
            return;
        List<ChapterAdvPair> sources = parseSources(dorsaLorInfo.source);
        if (sources.isEmpty())
            return;
        ChapterAdvPair source = sources.get(0);
        String sourceUrl = source.label;
        String sourcePath = getSourceFilePath(bookId, sourceUrl);
        if (!FILE.isExist(sourcePath))
            return;
        FILE.delete(sourcePath);
    }

    /**
     * Any exception during deletion is swallowed, so a failed cleanup is silent.
     */
    public static void deleteAdvDir(String bookId) {
        try {
            String dirPath = getAdvDir(bookId);
            File dir = new File(dirPath);
            if (dir.exists()) {
                FILE.deleteDirectory(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Times are compared with System.currentTimeMillis, so they must be epoch milliseconds. At
     * exactly endTime the schedule is not yet expired, and at exactly startTime it counts as
     * started.
     */
    public static boolean isExpired(DorsaLorInfo info) {
        return System.currentTimeMillis() > info.endTime;
    }

    public static boolean isNotStarted(DorsaLorInfo info) {
        return System.currentTimeMillis() < info.startTime;
    }

    /**
     * Parameters are appended to adInfoUrl with no separator, so it must already end in "?" or
     * "&". Example: "base?" with bookId "12" and an empty chapterId gives
     * "base?adcmd=1011&app_id=4&book_id=12&channel_id=...". Only the phone model is URL-encoded
     * before URL.appendURLParam adds further parameters.
     */
    public static String buildAdvUrl(String adInfoUrl, String bookId, String chapterId) {
        StringBuilder sb = new StringBuilder();
        sb.append(adInfoUrl);
        sb.append("adcmd=1011&app_id=4");

        if (!TextUtils.isEmpty(bookId)) {
            sb.append("&book_id=");
            sb.append(bookId);
        }

        if (!TextUtils.isEmpty(chapterId)) {
            sb.append("&chapter=");
            sb.append(chapterId);
        }

        sb.append("&channel_id=").append(Device.getChannelId());
        sb.append("&version_id=").append(Device.getVersionId());
        sb.append("&phone_model=").append(Util.urlEncode(DeviceInfor.mModelNumber));
        sb.append("&iusr=").append(Account.getInstance().getUserName());

        return URL.appendURLParam(sb.toString());
    }

    /**
     * Returns "" when the source list parses to nothing.
     */
    public static String getFirstSourceText(DorsaLorInfo dorsaLorInfo) {
        List<ChapterAdvPair> sources = parseSources(dorsaLorInfo.source);
        if (sources.isEmpty())
            return "";
        ChapterAdvPair source = sources.get(0);
        return source.label;
    }

    public static String getAdvDir(String bookId) {
        return PATH.getDorsaLorDir() + bookId;
    }

    // Cached source files are named after the MD5 of their source text
    public static String getSourceFilePath(String bookId, String sourceText) {
        if (!TextUtils.isEmpty(sourceText)) {
            String fileName = MD5.md5(sourceText);
            return getAdvDir(bookId) + "/" + fileName;
        }
        // Empty source text gives "" instead of a path inside the book directory.
        return "";
    }

    /**
     * Example: bookId "7" and advId "15-3" give the ad directory plus "7/15-3.adv"; getAdvDir
     * concatenates with no separator, so PATH.getDorsaLorDir must end in one.
     */
    public static String getAdvFilePath(String bookId, String advId) {
        return getAdvDir(bookId) + "/" + advId + ".adv";
    }

    public static String getSessionCountPath(String bookId) {
        return getAdvDir(bookId) + "/session.count";
    }

    public static String getChapterAdvMapPath(String bookId) {
        return getAdvDir(bookId) + "/chapterAdv.map";
    }

    public static void clearAdvDir(String bookId) {
        FILE.deleteDirectorySafe(new File(getAdvDir(bookId)));
    }
    
    /**
     * Example: adId "15" with version 3 gives "15-3", and a missing version of -1 gives "15--1".
     */
    public static String buildAdvId(String adId, int version) {
        return adId + "-" + version;
    }
    
    /**
     * Writes the config only when no file exists for this ad id and schedule version, and only
     * then resets the ad's show count. A new version starts its count over, while a repeated save
     * keeps the existing count.
     */
    public static void saveAdvConfig(String bookId, ChapterAdvData advData, JSONObject jsonObject) {
        String adId = jsonObject.optString("ad_id", "");
        int version = jsonObject.optInt("schedule_version", -1);
        String advId = buildAdvId(adId, version);

        String advPath = getAdvFilePath(bookId, advId);
        File adv = new File(advPath);
        if (!adv.exists()) {
            FILE.writeFile(jsonObject.toString().getBytes(), advPath);
            advData.removeShowCount(adId);
        }
    }

    /**
     * Rebuilds the id from adId and scheduleVersion in the same form saveAdvConfig uses, so it
     * deletes the file that call wrote.
     */
    public static void deleteAdvFile(String bookId, DorsaLorInfo dorsaLorInfo) {
        String advId = buildAdvId(String.valueOf(dorsaLorInfo.adId), dorsaLorInfo.scheduleVersion);
        String advPath = getAdvFilePath(bookId, advId);
        FILE.deleteFileSafe(new File(advPath));
    }

    /**
     * The pending map holds one comma-separated id string per book. Example: existing "15-3" plus
     * adId "16" version 1 becomes "15-3,16-1". Duplicates are appended again without a check.
     */
    public static void addAdvId(ChapterAdvData advData, String bookId, String adId, int version) {
        Map<String, String> pending = advData.getPending();
        String advId = buildAdvId(adId, version);
        if (pending.containsKey(bookId)) {
            String oldIds = pending.get(bookId);
            String newIds = oldIds + "," + advId;
            pending.put(bookId, newIds);
        } else {
            pending.put(bookId, advId);
        }
    }

    /**
     * Returns at once; the internal book sync runs on the thread pool.
     */
    public static void refreshBookshelf() {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                InternalBookManager.getInstance().syncInternalBooks();
            }
        });
    }

    /**
     * Queues the GiftHelper download on the thread pool and returns without waiting, so the
     * calling render goes on with the fallback image.
     */
    public static void cacheSourceAsync(String sourceUrl, String sourcePath) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                GiftHelper.downloadFile(sourceUrl, sourcePath);
            }
        });
    }
}
