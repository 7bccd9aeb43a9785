/*
 * Keeps the built-in book list and the bundled files that books and several reader screens need,
 * in one shared manager. syncInternalBooks reloads the stored internal ids, parses the
 * internal_books raw config into bookItems and flaggedIds, and compares the parsed version with
 * the stored one to set needsReload. addBooksToShelf must run after it, because it acts only when
 * needsReload is true; it copies book files and covers, inserts database rows, and then saves the
 * ids and the version. Each copy method works on its own: it compares a constant version with a
 * preference, stores the new value, and copies raw resources or assets, overwriting existing files
 * only after a bump. The query methods and the load report read the state this parsing and syncing
 * leaves behind.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemInitializer;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import sync.logupload.TopicNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages the built-in shelf books. It parses the internal_books config, copies bundled book
 * files, covers and icons to storage, and keeps inserted ids and internal ids in preferences.
 */
public final class InternalBookManager {
    /**
     * The one shared manager, created on the first getInstance call and returned on every later
     * call.
     */
    private static InternalBookManager instance;
    /**
     * Set only through setCurrentBook. needsLoadReport treats null as nothing to report, so
     * reportLoadEvent sends nothing until a book is set.
     */
    private BookItem currentBook;
    /**
     * Filled from the first attribute of the resources element during parseBookList. It is
     * compared with file_internal_books_ver and written there once a full run succeeds.
     */
    private int bookshelfVersion;
    /**
     * Decided once per syncInternalBooks call. While it is false, addBooksToShelf only clears
     * bookItems and writes nothing to files, the database or preferences.
     */
    private boolean needsReload = false;
    /**
     * Serves as the file path of the network book row, so queryBook can find that single row again
     * on every sync.
     */
    public static final String netBookPath = "Net_Book_Path";
    /**
     * Ids of entries that were actually written, with an empty id recorded as 0. It is created on
     * the first run that reloads and is only appended to after that, never cleared here.
     */
    private List<Integer> bookIds;
    /**
     * Each version and key pair below drives one copy method. When the constant is larger than the
     * stored int, the constant is stored and every file in that group is overwritten once. Raising
     * a constant therefore forces one recopy on each device.
     */
    private final static int templateVersion = 1;
    private final static String insertTemplateKey = "ManagerFileInternal_insertTemplate";
    /**
     * Raising this value makes copyTalreRioIcons overwrite all six vote icons on the next call.
     */
    private final static int talreRioVersion = 3;
    private final static String talreRioIconKey = "ManagerFileInternal_talrerioIcon";
    /**
     * Raising this value makes copyGiftBgIcons overwrite all nine gift backgrounds once.
     */
    private final static int giftBgVersion = 1;
    private final static String giftBgIconKey = "ManagerFileInternal_giftBgIcon";
    /**
     * Raising this value makes copyRankIcons overwrite the rank and serial book icons once.
     */
    private final static int rankBgVersion = 1;
    private final static String rankBgIconKey = "ManagerFileInternal_rankBgIcon";
    /**
     * This stays 1 until the config sets it.
     */
    private int defaultOpen = 1;// 是否为默认开启的书，1：是，0：否
    /**
     * Read from the optional chapterId attribute of resources. It stays 0 when the attribute is
     * absent or does not parse, and getChapterIndex turns that into -1.
     */
    private int chapterId = 0;
    /**
     * Filled in config order by parseBookList and walked backwards by addBooksToShelf. It holds
     * whatever was parsed before an error, if parsing failed.
     */
    private List<ShelfBookItem> bookItems = new ArrayList();// 书架书籍的集合
    /**
     * Rebuilt on every parse. An entry with an empty bookId is stored as "0", which isFlagged can
     * never match.
     */
    private List<String> flaggedIds = new ArrayList();// 配置在 xml 中标志为“1”的条目的书籍ID
    /**
     * Starts empty. syncInternalBooks refills it from the preference, and addBooksToShelf adds
     * every non-empty config id, so it can hold ids that were not placed on the shelf.
     */
    private HashSet<String> internalBookIds = new HashSet<>();// 内置书ID集合

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private InternalBookManager() {
    }

    /**
     * 获取唯一的BookshelfManager实例，
     * 不存在时初始化一个新的实例
     *
     * @return InternalBookManager 对象
     */
    public static InternalBookManager getInstance() {
        // The object is built only while the field is still null. Every later call returns the
        // same instance.
        if (instance == null) {
            synchronized (InternalBookManager.class) {
                instance = new InternalBookManager();
            }
        }
        return instance;
    }

    /**
     * 根据传递过来的书ID来判断是否需要高亮显示
     *
     * @param id 书ID
     * @return true表示需要高亮，否则不需要高亮
     */
    public synchronized boolean isFlagged(int id) {
        // Id 0 never matches, because entries with an empty bookId are recorded as 0.
        if (id == 0)
            return false;
        // A null list counts as empty, and the method then returns false.
        int size = flaggedIds == null ? 0 : flaggedIds.size();
        for (int i = 0; i < size; i++) {
            // The ids are held as strings, so the int is compared in its decimal form.
            if (flaggedIds.get(i).equals(String.valueOf(id)))
                return true;
        }
        return false;
    }

    /**
     * 判断传递过来的书ID是否是内置书
     *
     * @param id 书ID
     * @return true表示是内置书，否则不是内置书
     */
    public synchronized boolean isInternalBook(int id) {
        // Zero is what an entry with an empty bookId turns into elsewhere, so it is never reported
        // as internal.
        if (id == 0)
            return false;
        // An empty set answers false before any id is turned into a string.
        int size = internalBookIds == null ? 0 : internalBookIds.size();
        if (size == 0)
            return false;
        // Ids come from the config and the preference as strings, so each one is compared as text.
        for (String bookId : internalBookIds) {
            if (bookId.equals(String.valueOf(id)))
                return true;
        }
        return false;
    }

    /**
     * 拼接内置书源协议
     *
     * @param url    原始地址
     * @param bookId 书ID
     * @return 拼接之后的字符串
     */
    public synchronized String appendInternalSrc(String url, int bookId) {
        // Internal books get "src=IS" added to the query. For example, "a?x=1" becomes
        // "a?x=1&src=IS" and "a" becomes "a?src=IS". A "?" at index 0 is treated as if there were
        // no query.
        boolean isInternalBook = InternalBookManager.getInstance().isInternalBook(bookId);
        // The buffer only holds the fixed marker. For ids that are not internal, url is returned
        // exactly as it was passed in.
        StringBuffer buffer = new StringBuffer();
        if (isInternalBook) {
            buffer.append("src=IS");
            // With a "?" at index 0 the marker is added after a second "?", so "?x=1" becomes
            // "?x=1?src=IS".
            if (url.indexOf("?") > 0)
                url += "&" + buffer.toString();
            else
                url += "?" + buffer.toString();
        }
        // The result is a new string only when the marker was added. A null url with an internal
        // id throws at indexOf.
        return url;
    }

    /**
     * 同步内置书配置，并确保书架上存在网络书条目
     */
    public synchronized void syncInternalBooks() {
        // This runs on every sync, before the preference and version work, so it also happens when
        // nothing is reloaded.
        BookshelfItemInitializer.ensureShelfItems(false);
        // 读取已记录的内置书ID集合
        String temp = SPHelperTemp.getInstance().getString("file_internal_books", "");
        // An empty preference leaves the current set alone, so ids added earlier in this process
        // are kept.
        if (!TextUtils.isEmpty(temp)) {
            // The set is refilled in place. Duplicate ids in the stored string collapse into one
            // entry.
            if (internalBookIds != null)
                internalBookIds.clear();
            else
                internalBookIds = new HashSet<>();
            // This is the comma-joined list written by addBooksToShelf.
            String[] tempIds = temp.split(",");
            for (int i = 0; i < tempIds.length; i++) {
                internalBookIds.add(tempIds[i]);
            }
        }
        // This must run before the version check, because parsing sets bookshelfVersion from the
        // resources element.
        parseBookList();
        // needsReload also decides whether addBooksToShelf does any work. The stored version is
        // written there only after every entry was handled.
        needsReload = SPHelper.getInstance().getInt("file_internal_books_ver", 0) != bookshelfVersion;// 版本更新的话需要重新添加到书架
        if (!needsReload)
            return;
        // This is the network book entry, keyed by the fixed path netBookPath with weight -1000.
        BookItem item = new BookItem();
        item.mFile = netBookPath;
        item.mType = 13;// 网络书的类型
        item.mShelfOrderWeight = -1000;
        item.mShelfHide = false;
        // The row is found by its path, which is always the constant netBookPath.
        BookItem book = DBAdapter.getInstance().queryBook(item.mFile);
        if (book == null) {
            // 新增入库
            DBAdapter.getInstance().execSQL("delete from booklist where path is null");
            DBAdapter.getInstance().insertBookFirst(item, 100000000, 5);
        } else {
            // 修改书架排序权重
            if (TextUtils.isEmpty(book.mFile) || book.mShelfOrderWeight != -1000) {
                book.mShelfOrderWeight = -1000;
                book.mShelfHide = false;
                book.mFile = item.mFile;
                DBAdapter.getInstance().updateBook(book);
            }
        }
    }

    /**
     * 复制封面目录下需要的模板和图片文件，
     * 模板版本更新或本地文件缺失时重新复制
     */
    public synchronized void copyCoverFiles() {
        // The new template version is saved before any copy. If a copy throws, the later files are
        // skipped and the version is already stored, so those files come back only when they are
        // missing.
        try {
            // 判断模板版本是否有更新
            int templateVer = SPHelperTemp.getInstance().getInt(insertTemplateKey, 0);
            // This becomes true only when the stored value is below templateVersion. An equal or
            // higher stored value leaves it false, and only missing files are copied.
            boolean isTemplateTmp = false;
            if (templateVersion > templateVer) {
                isTemplateTmp = true;
                SPHelperTemp.getInstance().setInt(insertTemplateKey, templateVersion);
            }
            // When true, every file is overwritten even if it exists. When false, only missing
            // files are copied.
            boolean isTemplate = isTemplateTmp;
            //取得该xhtml文件路径
            String strFilePath = PATH.getCoverDir() + "copyright.xhtml";
            //该版本有更新，重新复制 或 本地不存在模板
            if (isTemplate || !FILE.isExist(strFilePath)) {
                // The raw resource stream is written to the cover directory path. Each later block
                // repeats the same overwrite-or-missing test with strFilePath reassigned.
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.copyright), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "bookfeed.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.bookfeed), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "totalbookdown.xhtml";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "totalbookdown_bg.jpg";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown_bg), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "totalbookdown_button.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown_button), strFilePath);
            }
            /************************ 一键追订 ***************************/
            strFilePath = PATH.getCoverDir() + "order_711.xhtml";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_711), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "order_h.xhtml";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_h), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "order_v_h.xhtml";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_v_h), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "order_content.xhtml";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_content), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "order_btn_bg.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_btn_bg), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "order_btn_bg_v.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.order_btn_bg_v), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "discount.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.discount), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "ad_video_icon.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.ad_video_icon), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "discount_v.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.discount_v), strFilePath);
            }
            /************************ 阅读页自动购买 ***************************/
            strFilePath = PATH.getCoverDir() + "read_fee_auto_buy1.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.read_fee_auto_buy1), strFilePath);
            }
            strFilePath = PATH.getCoverDir() + "read_fee_auto_buy2.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.read_fee_auto_buy2), strFilePath);
            }
            // The last two paths are built from strDirPath, which holds the cover directory read
            // here.
            String strDirPath = PATH.getCoverDir();
            strFilePath = strDirPath + "ic_rec_more.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.ic_rec_more), strFilePath);
            }
            strFilePath = strDirPath + "img_chap_footer_cover_default.png";
            if (isTemplate || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.img_chap_footer_cover_default), strFilePath);
            }
        } catch (Exception e) {
            // A missing resource or an unwritable path ends the method here. Files after the
            // failing one are copied on a later call only if they are missing by then.
            LOG.E("log", e.getMessage());
        }

    }

    // 复制章节投票图标到本地
    public synchronized void copyTalreRioIcons() {
        try {
            // isVothSuc and isVoteSuc carry the same value. True overwrites all six icons, and
            // false copies only the ones that are absent.
            boolean isVothSuc = false;
            // This follows the same pattern as the cover files: a version bump forces all icons to
            // be recopied. Target names have no extension.
            if (talreRioVersion > SPHelperTemp.getInstance().getInt(talreRioIconKey, 0)) {
                isVothSuc = true;
                SPHelperTemp.getInstance().setInt(talreRioIconKey, talreRioVersion);
            }
            boolean isVoteSuc = isVothSuc;
            //取得该图片文件路径
            String strDirPath = PATH.getTalreRioDir();
            String strFilePath = strDirPath + "chap_vote_after_1x";
            if (isVoteSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_1x), strFilePath);
            }
            strFilePath = strDirPath + "chap_vote_after_2x";
            if (isVoteSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_2x), strFilePath);
            }
            strFilePath = strDirPath + "chap_vote_after_3x";
            if (isVoteSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_3x), strFilePath);
            }
            strFilePath = strDirPath + "chap_vote_before_1x";
            if (isVoteSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_1x), strFilePath);
            }
            strFilePath = strDirPath + "chap_vote_before_2x";
            if (isVoteSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_2x), strFilePath);
            }
            strFilePath = strDirPath + "chap_vote_before_3x";
            if (isVoteSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_3x), strFilePath);
            }
        } catch (Exception e) {
            // Any exception ends the copy at the failing icon. The version was stored before, so
            // later icons come back only when they are missing.
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Copies the gift background icons. A version bump forces a full recopy, and otherwise only
     * missing files are copied.
     */
    public synchronized void copyGiftBgIcons() {
        try {
            boolean isGiftBgSuc = false;
            // The same version test as the other copy methods. The new value is stored before
            // anything is copied.
            if (giftBgVersion > SPHelperTemp.getInstance().getInt(giftBgIconKey, 0)) {
                isGiftBgSuc = true;
                SPHelperTemp.getInstance().setInt(giftBgIconKey, giftBgVersion);
            }
            boolean isSuc = isGiftBgSuc;
            // These paths put a "/" between the directory and the name, while the cover and rank
            // paths join the two directly.
            String strDirPath = PATH.getChapGiftDir();
            //取得该图片文件路径
            String strFilePath = strDirPath + "/gift_bg_low_price_1x";
            // Each background comes in 1x, 2x and 3x. All nine are copied from raw resources to
            // names without an extension.
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_1x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_low_price_2x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_2x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_low_price_3x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_3x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_middle_price_1x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_1x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_middle_price_2x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_2x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_middle_price_3x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_3x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_high_price_1x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_1x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_high_price_2x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_2x), strFilePath);
            }
            strFilePath = strDirPath + "/gift_bg_high_price_3x";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_3x), strFilePath);
            }
        } catch (Exception e) {
            // The error message is logged, and the remaining backgrounds are skipped until a later
            // call finds them missing.
            LOG.E("log", e.getMessage());
        }

    }

    /**
     * Copies the rank and serial book icons from assets. Targets drop the ".png" suffix. Errors
     * are swallowed, and the first failure skips the rest.
     */
    public synchronized void copyRankIcons() {
        try {
            boolean isRankSuc = false;
            // The version is stored as soon as the bump is seen, so a failure later in this method
            // does not force another full recopy.
            if (rankBgVersion > SPHelperTemp.getInstance().getInt(rankBgIconKey, 0)) {
                isRankSuc = true;
                SPHelperTemp.getInstance().setInt(rankBgIconKey, rankBgVersion);
            }
            boolean isSuc = isRankSuc;
            // Rank icons go to the DorsaLor directory, with the name appended directly to the
            // directory string.
            String strDirPath = PATH.getDorsaLorDir();
            //取得该图片文件路径
            String strFilePath = strDirPath + "author_best_sell_tittle";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("author_best_sell_tittle.png"), strFilePath);
            }
            strFilePath = strDirPath + "author_potential_tittle";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("author_potential_tittle.png"), strFilePath);
            }
            strFilePath = strDirPath + "author_popular_tittle";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("author_popular_tittle.png"), strFilePath);
            }
            strFilePath = strDirPath + "author_active_title";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("author_active_title.png"), strFilePath);
            }
            strFilePath = strDirPath + "author_hard_work_title";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("author_hard_work_title.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_best_selling1";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling1.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_best_selling2";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling2.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_best_selling3";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling3.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_best_selling4";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling4.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_best_selling5";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_best_selling5.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_potential1";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential1.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_potential2";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential2.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_potential3";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential3.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_potential4";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential4.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_potential5";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_potential5.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_recommend1";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend1.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_recommend2";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend2.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_recommend3";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend3.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_recommend4";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend4.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_recommend5";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_recommend5.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_active1";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_active1.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_active2";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_active2.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_active3";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_active3.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_active4";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_active4.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_active5";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_active5.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_hard_work1";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_hard_work1.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_hard_work2";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_hard_work2.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_hard_work3";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_hard_work3.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_user_hard_work4";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_user_hard_work4.png"), strFilePath);
            }
            // The remaining icons go to the serial book directory. The default cover is taken from
            // cover_default.png.
            strDirPath = PATH.getChapSerialBookDir();
            strFilePath = strDirPath + "icon_serial_book_bottom_left";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_serial_book_bottom_left.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_serial_book_left";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_serial_book_left.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_serial_book_right";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("icon_serial_book_right.png"), strFilePath);
            }
            strFilePath = strDirPath + "icon_serial_book_default_cover";
            if (isSuc || !FILE.isExist(strFilePath)) {
                FILE.copy(APP.getAppContext().getAssets().open("cover_default.png"), strFilePath);
            }
        } catch (Exception e) {
            // 拷贝失败时忽略
        }

    }

    /**
     * Not synchronized, and it works on the cover directory with .png names, not on the files
     * without an extension that copyTalreRioIcons writes under its own directory.
     */
    public void deleteTalreRioCovers() {
        // Each delete is independent, so a missing file does not stop the others.
        String strDirPath = PATH.getCoverDir();
        FILE.delete(strDirPath + "chap_vote_after_1x.png");
        FILE.delete(strDirPath + "chap_vote_after_2x.png");
        FILE.delete(strDirPath + "chap_vote_after_3x.png");
        FILE.delete(strDirPath + "chap_vote_before_1x.png");
        FILE.delete(strDirPath + "chap_vote_before_2x.png");
        FILE.delete(strDirPath + "chap_vote_before_3x.png");
    }

    /**
     * 向书架添加书籍
     */
    public synchronized void addBooksToShelf() {
        // Without a reload the parsed items are dropped. bookIds then stays null unless an earlier
        // call in this process filled it.
        if (!needsReload) {
            // Clearing here drops the list parsed on the last sync. The next syncInternalBooks
            // parses it again anyway.
            bookItems.clear();
            return;
        }
        // A null list counts as empty. With size 0 the loop is skipped, count equals size, and the
        // version is stored straight away.
        int size = bookItems == null ? 0 : bookItems.size();
        // Created once and kept across calls. Every successful run appends to the same list.
        if (bookIds == null) {
            bookIds = new ArrayList<>();
        }
        try {
            // Counts the entries that reached the end of the loop body. It is compared with size
            // after the loop.
            int count = 0;
            // Entries are walked from last to first, and each one is inserted one order below the
            // current first book. So the first entry in the config is inserted last and gets the
            // smallest order value.
            for (int i = size - 1; i >= 0; --i) {
                // Walking from size - 1 down to 0 means that with three entries the order is index
                // 2, 1, 0.
                ShelfBookItem bookItem = bookItems.get(i);
                // A null entry stops the loop early. The count then falls short of size, so the
                // version is not saved.
                if (bookItem == null)
                    break;
                boolean isWriteEntry = true;// 是否写入条目
                // Types 26 and 27 go through the plugin and copy no files. They are added only
                // while the iReader_version preference is empty.
                if (bookItem.resType == 26 || bookItem.resType == 27) {
                    // A set iReader_version leaves isWriteEntry false, but the entry is still
                    // counted and its id is still kept as internal.
                    if (TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", ""))) {
                        // The plugin gets the type, the album id and the album name.
                        // String.valueOf turns a null bookId into the text "null".
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", String.valueOf(bookItem.resType));
                        map.put("albumId", String.valueOf(bookItem.bookId));
                        map.put("albumName", bookItem.name);
                        PluginRely.add2Bookshelf(map);
                    } else {
                        isWriteEntry = false;
                    }
                } else {//判断所在的分区，并获取其所属的分区文件夹路径
                    // A flag of "1" stores the book in internal directories. Otherwise the book
                    // needs mounted, writable external storage, or it is skipped without being
                    // counted.
                    boolean isPrivate = bookItem.flag != null && bookItem.flag.equals("1");// 是否存放到内部目录
                    if ((isPrivate || (StorageUtil.isExternalStorageMounted() && StorageUtil.isExternalStorageWritable()))) {
                        String strSource = bookItem.resPath;
                        String fileDir = "";
                        // resType 4 is unpacked, not copied. Its folder comes from the numeric
                        // bookId, so a blank or non-numeric id throws here and the outer catch
                        // ends the run.
                        if (bookItem.resType == 4) {
                            if (!isPrivate) {// 序列化 epub 的到根路径创建文件夹
                                fileDir = PATH.getSerializedEpubBookDir(Integer.parseInt(bookItem.bookId));
                            } else {
                                // An epub flagged for internal storage is skipped and not counted.
                                continue;
                            }
                        } else {
                            // Other types go to the internal or the external book directory,
                            // depending on the flag.
                            fileDir = isPrivate ? PATH.getBookDirInternal() : PATH.getBookDir();
                        }
                        // Covers use the same internal or external choice as the book itself.
                        String covrDir = isPrivate ? PATH.getCoverDirInternal() : PATH.getCoverDir();
                        // The directory is created if it is missing. Failing to create it returns
                        // at once, skipping the id and version saves below.
                        File dir = new File(fileDir);
                        // If the directory cannot be created, the whole run stops. No ids or
                        // version are stored, so the next sync tries again.
                        if (!dir.exists() && !dir.mkdirs()) {
                            return;
                        }
                        //拼成新文件路径
                        String strTarget = fileDir + bookItem.name;
                        // 拷文件
                        BookItem item = new BookItem(strTarget);
                        // The name must contain a dot. lastIndexOf returns -1 without one,
                        // substring then throws, and the outer catch ends the loop.
                        item.mName = Util.getClearBookName(bookItem.name.substring(0, bookItem.name.lastIndexOf(".")));
                        item.mAuthor = "";
                        // Every built-in book gets an empty author and this fixed charset,
                        // whatever its file holds.
                        item.mCharset = "UTF-16LE";
                        // mType comes from the file name's type, while mResourceType keeps the
                        // config resType. The later 26/27 checks use mType, and the cartoon checks
                        // use resType.
                        item.mType = FileItem.getInitBookType(bookItem.name);
                        // 网络书籍类型赋值
                        item.mResourceType = bookItem.resType;// 资源类型
                        // Only a display value of exactly 1 hides the book. Any other number,
                        // including the default 0, shows it.
                        item.mShelfHide = bookItem.display == 1 ? true : false;// 书架是否隐藏
                        // An empty bookId becomes 0. A non-numeric id throws and ends the loop
                        // through the outer catch.
                        item.mBookID = TextUtils.isEmpty(bookItem.bookId) ? 0 : Integer.parseInt(bookItem.bookId);
                        // Resource id and name are copied straight from the config. They stay 0
                        // and null when the Book has no such child elements.
                        item.mResourceId = bookItem.resourceId;
                        item.mResourceName = bookItem.resourceName;

                        if (item.mType == 26 || item.mType == 27) {
                            // The cover for types 26 and 27 is named by the hash of the id string.
                            // For example, id 0 gives "0".hashCode() = 48, so the file is 48.jpg.
                            item.mCoverPath = covrDir + String.valueOf(item.mBookID).hashCode() + ".jpg";
                        } else {
                            // Type-two cartoon resources name the cover after resPath, and other
                            // books after the target file. For example, "abc.epub" gives
                            // "abc.jpg".
                            String name = CartoonUtils.isTypeTwo(bookItem.resType) ? FILE.getNameNoPostfix(bookItem.resPath) + ".jpg"
                                    : FILE.getNameNoPostfix(strTarget) + ".jpg";
                            item.mCoverPath = covrDir + name;
                        }

                        // Marks the row as built-in for the database and for the cover and report
                        // code that reads it.
                        item.mBookSrc = 3;// 内置书籍
                        // 判断文件是否存在
                        File file = new File(strTarget);
                        // One variable serves both the book copy and the cover copy below.
                        InputStream is = null;
                        // An existing target file is never overwritten. Type-two cartoons and
                        // types 26/27 get no file copied at all.
                        if (!file.exists() && !CartoonUtils.isTypeTwo(bookItem.resType) && item.mType != 26 && item.mType != 27) {// 文件不存在
                            is = APP.getAppContext().getAssets().open(strSource);
                            // An epub is unpacked under the serialized epub root, not written to
                            // strTarget.
                            if (bookItem.resType == 4) {// epub 类型的文件要解压出来
                                extractEpub(is, item);
                            } else {
                                FILE.writeFile(is, strTarget);// 拷贝文件
                            }//拷贝完成后，关闭流
                            if (is != null) {
                                is.close();
                            }
                        }

                        // 拷贝封面
                        String strFile = item.mCoverPath;
                        File coverFile = new File(strFile);
                        // An existing cover is kept even when the book file was just copied.
                        if (!coverFile.exists()) {
                            // A cover that fails to copy is ignored, and the book is still added
                            // to the database.
                            try {
                                is = APP.getAppContext().getAssets().open(bookItem.coverName);
                                FILE.writeFile(is, strFile);
                            } catch (Throwable e) {
                                // 封面拷贝失败时继续入库
                            } finally {
                                if (is != null) {
                                    is.close();
                                    is = null;
                                }
                            }
                        }
                        // 入库
                        DBAdapter instance = DBAdapter.getInstance();
                        // The new book is placed one order before the current first book.
                        int nCurOrder = instance.queryFirstOrder();
                        long retValue = -1;
                        // The database insert happens only while the iReader_version preference is
                        // empty. Otherwise retValue stays -1, so the book is counted but not added
                        // to bookIds.
                        if (TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", ""))) {
                            if (!CartoonUtils.isTypeTwo(bookItem.resType)) {
                                // Regular books are inserted as a new first row. Type-two cartoons
                                // go through createBookIfAbsent instead.
                                retValue = instance.insertBookFirst(item, nCurOrder - 1, 1);
                            } else {
                                // The id is passed as text. Any non-null result counts as written,
                                // and null leaves retValue at -1.
                                BookItem createdItem = CartoonUtils.createBookIfAbsent(String.valueOf(item.mBookID), 1, 1,
                                        item.mName, item.mAuthor, item.mBookSrc);
                                if (createdItem != null) {
                                    retValue = 1;
                                }
                            }
                        } else {
                            retValue = -1;
                        }

                        // A return value of -1 means nothing was written. A type-two cartoon
                        // counts as written when createBookIfAbsent returns a book.
                        isWriteEntry = (retValue != -1);
                    } else {
                        continue;
                    }
                }
                if (isWriteEntry) {
                    // The id is parsed again from the config string, and an empty id is stored as
                    // 0.
                    bookIds.add(TextUtils.isEmpty(bookItem.bookId) ? 0 : Integer.parseInt(bookItem.bookId));
                }
                // Every entry that gets here is counted, even when nothing was written. Entries
                // skipped by continue are not counted, and that keeps the version from being
                // saved.
                count++;
                // The id is kept as an internal book even when the entry was not written to the
                // shelf.
                if (!TextUtils.isEmpty(bookItem.bookId))
                    internalBookIds.add(bookItem.bookId);
            }
            // 内置书籍更新内置书集合
            if (internalBookIds != null && internalBookIds.size() > 0) {
                // The set holds the ids loaded from the preference plus this run's config ids, so
                // the stored string is their union.
                StringBuilder builder = new StringBuilder();
                for (String id : internalBookIds) {
                    builder.append(id).append(",");
                }
                // This drops the trailing comma, so {"1","2"} is stored as "1,2". HashSet
                // iteration order is not fixed.
                builder.deleteCharAt(builder.length() - 1);
                // The next syncInternalBooks splits this string back into the set.
                SPHelperTemp.getInstance().setString("file_internal_books", builder.toString());
            }
            // The version is saved only when every entry reached the count step. Any skip, break,
            // early return or exception leaves it unsaved, so the next sync sees a mismatch and
            // runs the whole list again.
            if (count == size)// 全部书籍都处理过后更新版本号
                SPHelper.getInstance().setInt("file_internal_books_ver", bookshelfVersion);
        } catch (Throwable e) {
            // Failures from parsing ids, opening assets or copying files land here. Ids already
            // added stay in memory, but the preference and version writes after the loop are
            // skipped.
            LOG.E("log", e.getMessage());
        }
    }

    /*
     * 该函数用于解压内置epub
     */
    private void extractEpub(InputStream is, BookItem bookItem) throws IOException {
        // Entries are written relative to the serialized epub root. Files that already exist are
        // left untouched.
        File filedir = new File(PATH.getSerializedEpubRootDir());
        // The root is created once. Entry paths are then resolved relative to it.
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
        // Closing zis at the end also closes the stream the caller passed in.
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = zis.getNextEntry();
        // A single 1 MiB buffer is reused for every entry in the archive.
        byte buf[] = new byte[1024 * 1024];
        while (ze != null) {
            // mkdir creates only the last level of a directory entry. File entries below create
            // any missing parents themselves.
            if (ze.isDirectory()) {
                //需要对文件夹的权限进行处理
                File f = new File(PATH.getSerializedEpubRootDir() + File.separator + ze.getName());
                f.setReadable(true);
                f.setWritable(true);
                if (!f.exists())
                    f.mkdir();
            } else {
                String path = "";
                // Entries whose names end in "ix" are written to the chapter list path for this
                // book id instead of under the root.
                if (ze.getName().endsWith("ix"))
                    path = PATH.getChapListPathName_New(bookItem.mBookID);
                else
                    path = PATH.getSerializedEpubRootDir() + File.separator + ze.getName();
                File file = new File(path);
                // Existing files are not read again. getNextEntry then moves past the unread data
                // of the entry.
                if (!file.exists()) {
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    file.setReadable(true);
                    file.setWritable(true);
                    // A read or write failure throws out of this method to the catch in
                    // addBooksToShelf.
                    FileOutputStream fos = new FileOutputStream(file);
                    // read returns -1 at the end of the current entry, so only this entry's bytes
                    // are copied.
                    int c = zis.read(buf);
                    while (c > 0) {
                        fos.write(buf, 0, c);
                        c = zis.read(buf);
                    }
                    fos.close();
                }
            }
            // Moves to the next entry until null marks the end of the archive.
            ze = zis.getNextEntry();
        }
        // This is reached only when every entry was handled without an exception.
        zis.close();
    }

    /**
     * 解析内置书配置 internal_books，拿到所有要放到书架的书
     * 使用 SAX 方式
     */
    private void parseBookList() {
        // Both lists are rebuilt on every sync, so repeated calls do not pile up entries.
        bookItems.clear();
        flaggedIds.clear();
        InputStream is = null;
        try {
            is = APP.getAppContext().getResources().openRawResource(R.raw.internal_books);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true); // the handler reads element names from localName
            // The handler writes straight into bookItems, flaggedIds, bookshelfVersion,
            // defaultOpen and chapterId.
            factory.newSAXParser().parse(is, new DefaultHandler() {
                // The Book being built. It is replaced at each Book start and added to the list
                // when that Book ends.
                private ShelfBookItem shelfBookItem;

                // This override and the next two only call the DefaultHandler versions and add
                // nothing.
                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                }

                @Override
                public void endDocument() throws SAXException {
                    super.endDocument();
                }

                @Override
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                    super.startPrefixMapping(prefix, uri);
                }

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, name, attributes);

                    // Attributes are read by position. The first one is the version on resources,
                    // the file name on Book, and the value on every other element, so the order of
                    // attributes in the config matters.
                    String attrValue = attributes.getValue(0);
                    if (localName.equals("resources")) {
                        // A non-numeric version throws and stops parsing before any book is read.
                        bookshelfVersion = Integer.parseInt(attrValue);
                        // defaultOpen is required. If it is missing, parseInt throws, the catch at
                        // the end stops parsing, and the lists are left partly filled.
                        defaultOpen = Integer.parseInt(attributes.getValue("defaultOpen"));
                        try {
                            // chapterId is optional. A bad value is logged and parsing goes on.
                            if (attributes.getValue("chapterId") != null) {
                                chapterId = Integer.parseInt(attributes.getValue("chapterId"));
                            }
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                    } else if (localName.equals("Book")) {
                        // A fresh item for each Book, so fields not set by its children keep their
                        // defaults of null or 0.
                        shelfBookItem = new ShelfBookItem();
                        shelfBookItem.name = attrValue;
                        // The second attribute of Book is the flag, and it is also read by
                        // position.
                        if (attributes.getLength() >= 2) {
                            shelfBookItem.flag = attributes.getValue(1);
                        }
                        // resType is read by name. A missing or empty value leaves it 0.
                        String resType = attributes.getValue("resType");
                        if (!StringUtil.isEmpty(resType)) {
                            shelfBookItem.resType = Integer.parseInt(resType);
                        }
                    } else if (localName.equals("BookDisplay"))
                        shelfBookItem.display = Integer.parseInt(attrValue);
                    else if (localName.equals("BookId"))
                        shelfBookItem.bookId = attrValue;
                    else if (localName.equals("BookResPath"))
                        shelfBookItem.resPath = attrValue;
                    else if (localName.equals("BookInstenalCoverName"))
                        shelfBookItem.coverName = attrValue;
                    else if (localName.equals("ResourceId")) {
                        // A non-numeric ResourceId throws and ends parsing the same way.
                        shelfBookItem.resourceId = Integer.parseInt(attrValue);
                    } else if (localName.equals("ResourceName")) {
                        shelfBookItem.resourceName = attrValue;
                    }
                }

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {
                    super.endElement(uri, localName, name);
                    // A book is added only when its Book element closes. BookDisplay, BookId and
                    // the other child elements must therefore sit inside a Book, or shelfBookItem
                    // may be null or belong to the previous book.
                    if (localName.equals("Book")) {
                        // Books keep config order here, and addBooksToShelf walks them backwards.
                        bookItems.add(shelfBookItem);
                        if ("1".equals(shelfBookItem.flag))// 需要在书籍更新时高亮标识
                            flaggedIds.add(TextUtils.isEmpty(shelfBookItem.bookId) ? "0" : shelfBookItem.bookId);
                    }
                }
            });
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            // 关闭打开的内置书配置流
            try {
                // The stream is closed whether parsing succeeded or not. A failure to close is
                // only logged.
                if (is != null)
                    is.close();
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    /**
     * 删除share_prefs目录下旧的theme_*文件，
     * 再复制assets目录下的主题文件到该目录
     */
    public void copyThemeAssets() {
        // Unlike the other copy methods, this one is not synchronized.
        try {
            // Version 6 marks the theme files as already copied.
            if (SPHelper.getInstance().getInt("file_internal_theme_ver", 0) == 6)
                return;
            // Old theme files are removed before copying, so the share_prefs folder keeps only
            // theme_user.xml and the themes copied below.
            File dir = new File(PATH.getSharePrefsDir());
            if (dir.exists()) {
                // The filter only serves to walk the folder. It deletes theme_ files other than
                // theme_user.xml and accepts nothing.
                dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // theme_user.xml is kept, and files without the theme_ prefix are left
                        // untouched.
                        if (filename != null && filename.startsWith("theme_") && !filename.equals("theme_user.xml")) {
                            FILE.delete(dir + "/" + filename);
                        }
                        return false;
                    }
                });
            }
            // The 3-inch list is the default. Seven- and ten-inch screens pick their own lists.
            int themelist = R.array.theme_list3;
            // Screen sizes other than seven and ten inches keep theme_list3.
            switch (DeviceInfor.getScreenInch()) {
                case SEVEN:
                    themelist = R.array.theme_list7;
                    break;
                case TEN:
                    themelist = R.array.theme_list10;
                    break;
            }
            // Each array entry serves as both the asset name and the file name under the
            // share_prefs directory.
            String[] themes = APP.getResources().getStringArray(themelist);
            for (int i = 0; i < themes.length; ++i) {
                // The asset is opened for every theme, even when the target already exists and
                // nothing is written.
                InputStream is = APP.getAppContext().getAssets().open(themes[i]);
                String dstPath = PATH.getSharePrefsDir() + themes[i];
                // Theme files that already exist are kept.
                if (!FILE.isExist(dstPath)) {
                    FILE.writeFile(is, dstPath);
                }
            }
            // This is saved only after every theme was handled. An exception leaves it unset, so
            // the next call retries.
            SPHelper.getInstance().setInt("file_internal_theme_ver", 6);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Returns the live list itself. It is null until a run that reloads, and callers see later
     * additions.
     */
    public List<Integer> getBookIds() {
        return bookIds;
    }

    /**
     * Only stored here. needsLoadReport and reportLoadEvent read it later.
     */
    public void setCurrentBook(BookItem bookItem) {
        currentBook = bookItem;
    }

    /**
     * 是否需要上报内置书加载
     *
     * @return true表示需要上报
     */
    public boolean needsLoadReport() {
        // The report goes out only once per stored flag, and only with a current book and a
        // non-empty user name.
        if (currentBook != null && !SPHelperTemp.getInstance().getBoolean("sp_key_is_report_load_internal_book", false) && !TextUtils
                .isEmpty(Account.getInstance().getUserName())) {
            return true;
        }
        return false;
    }

    /**
     * 上报内置书加载
     */
    public void reportLoadEvent() {
        if (!needsLoadReport()) {
            return;
        }
        Map<String, String> paramsMap = new ArrayMap<>();
        // The id is turned into text by concatenation, and the name is passed as it is, even if
        // null.
        paramsMap.put("book_id", currentBook.mBookID + "");
        paramsMap.put("book_name", currentBook.mName);
        paramsMap.put("action_type", "open");
        paramsMap.put("partner_id", "172003");
        // PluginRely's debug flag picks the test topic or the normal one. The other arguments are
        // passed as given.
        BEvent.showEvent(PluginRely.isDebug() ? TopicNames.TEST_BOOK_EXTEND_CHANNEL : TopicNames.BOOK_EXTEND_CHANNEL, paramsMap, true, null);
        // The flag is set after sending, so later calls return early.
        SPHelperTemp.getInstance().setBoolean("sp_key_is_report_load_internal_book", true);
    }

    /**
     * True while defaultOpen is 1, which is its value until the config sets something else.
     */
    public boolean isDefaultOpen() {
        return defaultOpen == 1;
    }

    /**
     * For example, a config chapterId of 3 gives index 2.
     */
    public int getChapterIndex() {
        // chapterId is 1-based in the config. The default of 0 gives -1.
        return chapterId - 1;
    }
}
