/*
 * Runs the new-user book selection flow. It first shows a promo loading fragment and waits up to 3
 * seconds for an OAID before creating an IdLoader. When a category bitmask arrives, from the
 * category fragment listener or a MSG_SHOW_BEGIN message, it becomes a comma list, the loading
 * fragment is shown, and recommended books and channel data are requested. netListener parses the
 * JSON reply into categoryList, and a handler message timed between 1190 and 3150 ms after the
 * request ends loading. At that point built-in ids from a raw XML resource are compared with the
 * recommendations, built-in books are deleted or skipped, and the rest are downloaded before the
 * activity finishes. Static helpers upload the chosen category labels, or store them as JSON when
 * offline or signed out.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.vellelor.iReader.ui.activity.toufang.TouFangLoadingFragment;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.cartoon.CartoonRecordUpdater;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import app.readorder.OrderDispatcher;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import g8.OaidUpdater;
import g8.StatsRecorder;
import g8.JumpStatistics;

import gd.FreeModeChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import kg.CategoryUploader;

import n2.CategoryInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import p2.IdLoader;
import p2.JumpConfig;

import se.BehaviorManager;


/**
 * 新用户选书页：选择分类后拉取推荐书籍并加入书架
 */
public class SelectBookOldActivity extends ActivityBase {

    /**
     * Tag for the log lines of the OAID wait and the jump flow.
     */
    public static final String TAG = "TouFang.activity";

    public boolean sexError;
    /**
     * parseCategories also compares each reply against this value and discards replies for any
     * other selection.
     */
    public String categories;// 当前请求的分类列表，多个分类用逗号隔开
    /**
     * Recommended books from the latest matching reply, one CategoryInfo per book, filled only by
     * parseCategories and read in onLoadingEnd.
     */
    public List<CategoryInfo> categoryList;
    /**
     * 内置书籍id，来自 R.raw.internal_books
     */
    public ArrayList<Integer> internalBookIds;
    public FragmentManager fragmentManager;
    /**
     * Reused for every fragment swap; each use begins a fresh transaction and commits it with
     * state loss allowed.
     */
    public FragmentTransaction transaction;
    public SelectCategoryOldFragment categoryFragment;
    public SelectLoadingFragment loadingFragment;
    public TouFangLoadingFragment touFangLoadingFragment;
    /**
     * Set right after the recommendation request is sent; netListener subtracts it from the reply
     * time to decide when loading ends.
     */
    public long requestTime;
    
    /**
     * Integer arithmetic gives 1190 ms; a reply that arrives sooner is parsed at once, but loading
     * still ends no earlier than this after the request.
     */
    public static final int LOADING_MIN_TIME = 5000 * 238 / 1000; // 请求结果最早在此时间后处理
    /**
     * 1190 + 1960 = 3150 ms; the category callbacks post the end message with this delay as a
     * fallback in case no reply arrives in time.
     */
    public static final int LOADING_MAX_TIME = LOADING_MIN_TIME + 1960; // 等待的最长时间
    
    public OaidUpdater.OaidListener oaidListener = new OaidUpdater.OaidListener() {

        @Override
        public void onOaidAvailable(@NonNull String ids) {
            LOG.D(TAG, "OnIdsAvalid -> oaid=" + ids);
            // Cancels the delayed run that initView posted and runs the request at once, so an
            // OAID that arrives early doesn't wait out the full 3 seconds.
            if (netRequestRunnable != null) {
                LOG.D(TAG, "removeCallbacks -> " + "netRequestRunnable");
                IreaderApplication.getInstance().getHandler().removeCallbacks(netRequestRunnable);
                netRequestRunnable.run();
            }
        }

        @Override
        public void onOaidError(int supportStatus, String errorReason) {
        }
    };
    
    /**
     * OAID可能尚未获取到，需延迟后再执行
     */
    public final Runnable netRequestRunnable = new Runnable() {

        @Override
        public void run() {
            LOG.D(TAG, "netRequestRunnable -> run");

            // Unregisters from DeviceInfor so later OAID callbacks no longer reach oaidListener.
            // This runnable runs from the 3-second delay, from the listener, or directly from
            // initView.
            oaidListener = null;
            DeviceInfor.setOAIdsUpdater(null);
            new IdLoader();
        }
    };

    public HttpEventListener netListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpRequestTask ch, int action, Object msg) {
            switch (action) {
                // Only action 5 is handled; for it, msg is cast to the response body string.
                case 5:
                    String result = (String) msg;
                    LOG.I("LOG", "result:" + result);

                    processBody(result);

                    // Example: a reply at 400 ms is parsed and the end message is moved to 790 ms
                    // later, 1190 ms after sending; a reply at 2000 ms ends loading at once. With
                    // 3150 ms or more, or a non-positive duration, nothing is rescheduled and the
                    // earlier fallback message stands.
                    long duration = System.currentTimeMillis() - requestTime;
                    if (duration > 0 && duration < LOADING_MIN_TIME) {
                        // Removes the fallback message posted with LOADING_MAX_TIME, so loading
                        // ends only once, from here.
                        getHandler().removeMessages(MSG_SHOW_END);
                        getHandler().sendEmptyMessageDelayed(MSG_SHOW_END, LOADING_MIN_TIME - duration);
                    } else if (duration >= LOADING_MIN_TIME && duration < LOADING_MAX_TIME) {
                        getHandler().removeMessages(MSG_SHOW_END);
                        getHandler().sendEmptyMessage(MSG_SHOW_END);
                    }
                    break;
            }
        }
    };

    /**
     * 处理解析json数据之类的
     */
    private void processBody(String result) {
        try {
            JSONObject bodyJson = new JSONObject(result);
            // A missing code defaults to -1, so only an explicit 0 continues. The body field holds
            // another JSON string, which parseCategories parses again.
            int code = bodyJson.optInt("code", -1);
            if (code == 0) {
                String body = bodyJson.optString("body");
                parseCategories(body);
            }
        } catch (JSONException e) {
            // Malformed outer JSON is logged and leaves categoryList as it was.
            e.printStackTrace();
        }
    }

    /**
     * 处理解析json数据之类的
     */
    private synchronized void parseCategories(String result) {
        // Synchronized on the activity, so two replies can't clear and fill categoryList at the
        // same time.
        try {
            // Cleared before parsing, so a stale or malformed reply leaves the list empty rather
            // than holding books from an earlier selection.
            categoryList.clear();
            JSONObject start = new JSONObject(result);
            // getString throws when categories is absent; the catch below then leaves the list
            // empty.
            String type = start.getString("categories");
            // Only a reply for the selection requested last fills the list; for example, a reply
            // for "1,2" that arrives after the user asked for "3" is dropped.
            if (categories != null && categories.equals(type)) {
                JSONArray jsonArray = start.getJSONArray("books");
                parseBooks(jsonArray, categoryList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动加载下载
     */
    private void processBooks(List<Integer> deleteBookIds, List<BookItem2> downloadBookList,
                   List<BookItem2> books) {
        // 移除已内置的书籍
        if (downloadBookList != null && downloadBookList.size() > 0) {
            // onLoadingEnd passes here the recommended books that are also built in. They are the
            // same instances held in books, so remove drops each one from the download list.
            for (int i = 0; i < downloadBookList.size(); i++) {
                books.remove(downloadBookList.get(i));
            }
        }

        // 处理删除
        if (deleteBookIds != null && deleteBookIds.size() > 0) {
            // onLoadingEnd passes here the built-in ids no recommendation matched. Each one
            // InternalBookManager still lists is deleted from the database. Example: built-in 10
            // and 20, recommended 20 and 30, so 20 is not downloaded, 10 is deleted if shelved,
            // and 30 is downloaded.
            List<Integer> shelfBookIds = InternalBookManager.getInstance().getBookIds();
            for (int i = 0; i < deleteBookIds.size(); i++) {
                int id = deleteBookIds.get(i);
                if (shelfBookIds != null && shelfBookIds.contains(id)) {
                    DBAdapter.getInstance().deleteBookByBookId(id);
                }
            }
        }

        // 处理下载
        for (int i = 0; i < books.size(); i++) {
            BookItem2 bookInfo = books.get(i);

            // Items of resource type 2 only get a record through CartoonRecordUpdater; no file is
            // downloaded for them.
            if (bookInfo.resourceType == 2) {
                CartoonRecordUpdater.updateRecord(String.valueOf(bookInfo.bookId), 1, 1,
                        FILE.getNameNoPostfix(bookInfo.name), 1, false, null);
                continue;
            }
            // Without a file name no target path can be built, so the book is skipped.
            if (TextUtils.isEmpty(bookInfo.name)) {
                continue;
            }
            try {
                // Book type 1 goes to OrderDispatcher as a chapter pack starting at chapter 1,
                // with endIndex -1.
                if (bookInfo.bookType == 1) {
                    ChapPackFeeInfo packFeeInfo = new ChapPackFeeInfo();
                    packFeeInfo.bookName = bookInfo.name;
                    packFeeInfo.bookId = bookInfo.bookId;
                    packFeeInfo.downloadURL = bookInfo.downloadUrl;
                    packFeeInfo.startIndex = 1;
                    packFeeInfo.endIndex = -1;

                    BookCatalog bc = new BookCatalog();
                    bc.bookId = bookInfo.bookId;
                    bc.bookType = bookInfo.bookType;
                    OrderDispatcher.getInstance().postChapPackDownload(bc, 5,
                            packFeeInfo);
                } else {
                    StringBuilder s = new StringBuilder();
                    // The file name arrives URL-encoded and is decoded before it is appended to
                    // the book directory.
                    s.append(PATH.getBookDir()).append(
                            URLDecoder.decode(bookInfo.name, "utf-8"));
                    // A decoded name such as "../x" would resolve outside the book directory; such
                    // books are skipped.
                    if (!isInsideDir(PATH.getBookDir(), s.toString())) {
                        continue;
                    }
                    // Extra options passed to DownloadManager together with the book id, target
                    // path and URL.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("getDRMAuth", false);
                    map.put("bookVersion", 0);
                    map.put("resourceName", bookInfo.resourceName);
                    map.put("resourceId", bookInfo.resourceId);
                    map.put("resourceType", bookInfo.resourceType);
                    map.put("resourceVersion", bookInfo.resourceVersion);
                    map.put("notShowToast", true);
                    DownloadManager.getInstance().startBookDownload(bookInfo.bookId, s.toString(), 0, "",
                            bookInfo.downloadUrl, map);
                }
            } catch (Exception e) {
                // Catch per book, so a decoding, path or download error skips only the current
                // book.
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires a separator
     * after the base, so /books2/a does not count as inside /books. A null dir becomes the empty
     * path, which canonicalises to the working directory. An IOException reaches the caller's
     * catch.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir == null ? "" : dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Sends the loading_sexuality event with sex set to "0".
     */
    private void reportSex(boolean sexError) {
        ArrayMap<String, String> stringStringArrayMap = new ArrayMap<>();
        stringStringArrayMap.put("sex", "0");
        BEvent.event("loading_sexuality", stringStringArrayMap);
    }

    /**
     * 是否成功拿到分类
     *
     * @return
     */
    private boolean hasCategories() {
        // True once a matching reply has filled categoryList; requestRecommendBooks uses it to
        // skip repeat requests.
        return categoryList != null && categoryList.size() > 0;
    }

    private void init() {
        // Created before initView, which may already start the request path. loadInternalBooks
        // later appends into this list.
        internalBookIds = new ArrayList<>();
        initView();
        initCategoryListener();
        BEvent.event("loading_new");
    }

    private void showTouFangLoading() {
        // commitAllowingStateLoss lets the swap happen even after the activity state is saved,
        // though the change is then not restored.
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, touFangLoadingFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 初始化View控件
     */
    public void initView() {
        // A CopyOnWriteArrayList, so the loop in onLoadingEnd iterates a snapshot even if a reply
        // clears or refills the list meanwhile.
        categoryList = new CopyOnWriteArrayList<>();
        this.categoryFragment = new SelectCategoryOldFragment();
        this.loadingFragment = new SelectLoadingFragment();
        this.touFangLoadingFragment = new TouFangLoadingFragment();
        fragmentManager = getSupportFragmentManager();
        showTouFangLoading();

        // With no valid OAID and an error code of -1 or 1008614, it registers the listener and
        // waits up to 3 seconds; in every other case the request runs at once.
        if (StringUtil.isInvalid(DeviceInfor.getOaid())
                && (DeviceInfor.getOAIDErrCode() == -1
                || DeviceInfor.getOAIDErrCode() == 1008614)) {
            DeviceInfor.setOAIdsUpdater(oaidListener);
            // Posted on the application handler, the same one oaidListener removes it from.
            IreaderApplication.getInstance().getHandler().postDelayed(netRequestRunnable, 3000L);
        } else {
            LOG.D(TAG, "initView -> " + "netRequestRunnable -> run");
            oaidListener = null;
            netRequestRunnable.run();
        }
    }

    /**
     * 读取内置书籍列表
     */
    private void loadInternalBooks() {
        InputStream inputStream = null;
        try {
            Context context = APP.getAppContext();
            Resources resources = context.getResources();
            inputStream = resources.openRawResource(R.raw.internal_books);
                    
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();

            parser.parse(inputStream, new DefaultHandler() {

                /**
                 * @param uri 名称空间
                 * @param localName 不带命名空间的标签名
                 * @param qName 带命名空间的标签名
                 * @param attrs 属性
                 */
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attrs) throws SAXException {
                    super.startElement(uri, localName, qName, attrs);
                    // Only the first attribute is read, so each BookId element must carry its id
                    // first. With no attribute this gives null, parseInt throws, and the outer
                    // catch ends parsing but keeps the ids read so far.
                    String value = attrs.getValue(0);

                    if ("BookId".equals(qName)) {
                        internalBookIds.add(Integer.parseInt(value));
                    }
                }

                /**
                 * 重写该方法以下调用时表示解析文档结束
                 */
                @Override
                public void endDocument() throws SAXException {
                    // These overrides only call the DefaultHandler versions.
                    super.endDocument();
                }

                /**
                 * 重写该方法以下调用时表示解析xml标签数据结束,"</>"
                 */
                @Override
                public void endElement(String uri, String localName, String qName)
                        throws SAXException {
                    super.endElement(uri, localName, qName);
                }

                /**
                 * 重写该方法以下调用时表示开始解析文档
                 */
                @Override
                public void startDocument() throws SAXException {
                    super.startDocument();
                }

                @Override
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                    super.startPrefixMapping(prefix, uri);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when parsing fails; an error on
            // close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 解析书籍列表
     * 
     * @param dataArray
     */
    private void parseBooks(JSONArray dataArray, List<CategoryInfo> destList) throws JSONException {
        // A null array counts as empty.
        int length = dataArray != null ? dataArray.length() : 0;
        JSONObject jsonObject = null;
        for (int i = 0; i < length; i++) {
            // getJSONObject throws on a non-object entry. That ends the whole parse through
            // parseCategories' catch, and the books added so far stay in the list.
            jsonObject = dataArray.getJSONObject(i);
            if (jsonObject != null) {
                CategoryInfo categoryInfo = new CategoryInfo();
                BookItem2 bookInfo = new BookItem2();
                categoryInfo.name = jsonObject.optString("category_name");
                bookInfo.bookId = jsonObject.optInt("bk_id");
                bookInfo.bookType = jsonObject.optInt("bk_type");
                bookInfo.downloadUrl = jsonObject.optString("bk_url");
                bookInfo.name = jsonObject.optString("file_name");
                bookInfo.epubSerial = (jsonObject.optInt("is_epub_serial") == 1);

                // bk_catalog is optional. Its type becomes resourceType, and its data object
                // supplies the resource name, id and version, which are left unset when it is
                // missing.
                JSONObject obj = jsonObject.optJSONObject("bk_catalog");
                if (obj != null) {
                    // jsonObject is reused for the nested data object; the outer entry is not read
                    // after this point.
                    jsonObject = obj.optJSONObject("data");
                    bookInfo.resourceType = obj.optInt("type");
                    if (jsonObject != null) {
                        bookInfo.resourceName = jsonObject.optString("genreName");
                        bookInfo.resourceId = jsonObject.optInt("genreId");
                        bookInfo.resourceVersion = jsonObject.optInt("orderId");
                    }
                }
                categoryInfo.book = bookInfo;

                destList.add(categoryInfo);
            }
        }
    }

    /**
     * Turns the bitmask into a 1-based comma list: bit 0 gives 1, bit 1 gives 2, and so on. For
     * example, 5 (binary 101) gives "1,3". initCategoryListener repeats the same steps.
     */
    public void onCategoryChosen(int category) {
        StringBuilder c = new StringBuilder();
        int bookCategory = 1;
        while (category > 0) {
            if ((category & 1) == 1) {
                c.append(bookCategory);
                c.append(",");
            }
            category = category >> 1;
            bookCategory++;
        }
        // The loading fragment is shown even when no bit is set.
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, loadingFragment);
        transaction.commitAllowingStateLoss();

        // Strips the trailing comma. With a mask of 0 nothing is requested, and only the fallback
        // message below ends loading.
        if (c.length() > 0) {
            c.deleteCharAt(c.length() - 1);
            requestRecommendBooks(c.toString());
            fetchChannels(c.toString());
        }
        // Fallback: ends loading after 3150 ms unless netListener moves the message or sends it
        // first.
        getHandler().sendEmptyMessageDelayed(MSG_SHOW_END, LOADING_MAX_TIME);
    }

    private void jump(JumpConfig.JumpItem config) {
        // A missing config, type or value just finishes the activity.
        if (config == null || config.getType() == null || config.getValue() == null) {
            finish();
            return;
        }

        LOG.D(TAG, "switch -> " + config.getType());
        // Every branch reaches finish() below; a type that matches no case finishes without doing
        // anything else.
        switch (config.getType()) {
            case "bk":
                String bid = config.getValue();
                JumpStatistics.record(1);
                LOG.D(TAG, "invokeJavascriptActionDoCommend");
                PluginRely.invokeJavascriptActionDoCommend(bid);
                break;
            case "free":
                LOG.D(TAG, "isFree " + FreeControl.getInstance().isCurrentFreeMode()
                        + ", currentMode=" + FreeControl.getInstance().getCurrentMode());
                // 免费模式下跳转到主页
                if (FreeControl.getInstance().isCurrentFreeMode()) {
                    // Outside free mode the "free" case only finishes.
                    PluginRely.jumpToMainPage(this, 1);
                }
                break;
            case "act":
                String url = config.getValue();
                LOG.D(TAG, "startActivityOrFragment -> " + url);
                // 延迟2s后进行跳转
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OnlineNavigator.startWebPage(SelectBookOldActivity.this, url, false);
                    }
                }, 2000);

                break;
        }

        finish();
    }

    private void requestRecommendBooks(String categories) {
        // Skips the request when the same categories were asked for already and either results are
        // present or iReader_version is stored; onLoadingEnd and finish write that value.
        if (categories != null && categories.equals(this.categories)
                && (hasCategories() || !TextUtils.isEmpty(
                        SPHelper.getInstance().getString("iReader_version", "")))) {
            return;
        }

        // Stored before sending so parseCategories can match the reply against it.
        this.categories = categories;
        categoryList.clear();
        HttpChannel ch = new HttpChannel();
        Map<String, String> param = new HashMap<String, String>();

        param.put("categories", categories);
        param.put("usr", Account.getInstance().getUserName());
        PluginRely.addSignParam(param);
        param.put("sex", "1");
        LOG.I("LOG", "categories:" + categories);
        ch.setListener(netListener);
        // The reply comes back through netListener.
        ch.get(URL.appendURLParam(URL.URL_GET_BOOK_CLASSFY_V721 + Util.getUrledParamStr(param)));
        // Taken after get() returns; netListener measures the loading time from here.
        requestTime = System.currentTimeMillis();
    }

    /**
     * 按分类拉取频道数据
     * 
     * @param value 逗号分隔的分类
     */
    private void fetchChannels(String value) {
        // In free mode the default ChannelManager fetches; otherwise the two named instances each
        // fetch for the same categories.
        if (FreeModeChecker.getInstance().isEnabled()) {
            ChannelManager.getInstance().fetchChannelData("&categories=" + value);
        } else {
            ChannelManager.getInstance("PR202204").fetchChannelData("&categories=" + value);
            ChannelManager.getInstance("PRVIP").fetchChannelData("&categories=" + value);
        }
    }

    /**
     * 处理选书界面点击事件
     */
    public void initCategoryListener() {
        categoryFragment.setListener(new SelectCategoryOldFragment.OnCategorySelectedListener() {

            @Override
            public void onCategorySelected(int category) {
                // Same mask-to-list conversion as onCategoryChosen; for example, 6 (binary 110)
                // gives "2,3". This path also flushes BehaviorManager before the swap.
                StringBuilder c = new StringBuilder();
                int bookCategory = 1;
                while (category > 0) {
                    if ((category & 1) == 1) {
                        c.append(bookCategory);
                        c.append(",");
                    }
                    category = category >> 1;
                    bookCategory++;
                }

                BehaviorManager.getInstance().flush();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, loadingFragment);
                transaction.commitAllowingStateLoss();

                if (c.length() > 0) {
                    c.deleteCharAt(c.length() - 1);
                    requestRecommendBooks(c.toString());
                    fetchChannels(c.toString());
                }
                getHandler().sendEmptyMessageDelayed(MSG_SHOW_END, LOADING_MAX_TIME);
            }
        });
    }

    /**
     * 隐藏等待View
     */
    private void hideLoading() {
        if (loadingFragment != null)
            loadingFragment.finishLoading();
    }

    /**
     * 上报用户书籍类型数据
     */
    public static void uploadAllCategories() {
        // Joins all five labels with commas, in the order uploadSelectedCategories uses for bits 1
        // to 16.
        StringBuilder sb = new StringBuilder();
        sb.append(APP.getString(R.string.splash_upload_category_boy_text));
        sb.append(",");
        sb.append(APP.getString(R.string.splash_upload_category_girl_text));
        sb.append(",");
        sb.append(APP.getString(R.string.splash_upload_category_publish_text));
        sb.append(",");
        sb.append(APP.getString(R.string.splash_upload_category_cartoon_text));
        sb.append(",");
        sb.append(APP.getString(R.string.splash_upload_category_media_text));
        uploadCategories(sb.toString());
    }

    /**
     * 上报用户书籍类型数据
     */
    public static void uploadCategories(final String category) {
        // With no network (type -1) or no user name, the payload is saved as JSON in SPHelperTemp
        // under uploadSendBookDataV5400 instead of being sent, and no event is logged.
        if (Device.getNetType() == -1 || StringUtil.isEmpty(Account.getInstance().getUserName())) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_name", Account.getInstance().getUserName());
                jsonObject.put("version_id", Device.APP_UPDATE_VERSION);
                jsonObject.put("channel_id", Device.CHANNEL_ID);
                jsonObject.put("channel", category);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SPHelperTemp.getInstance().setString("uploadSendBookDataV5400",
                    jsonObject.toString());

            return;
        }
        Map<String, String> payLoadMap = new HashMap<String, String>();
        // Keys come from UploadKeys; zyeid is sent here but is not part of the saved JSON.
        payLoadMap.put(UploadKeys.userName, Account.getInstance().getUserName());
        payLoadMap.put(UploadKeys.zyeId, Account.getInstance().getZyeid());
        payLoadMap.put(UploadKeys.versionId, Device.APP_UPDATE_VERSION);
        payLoadMap.put(UploadKeys.channelId, Device.CHANNEL_ID);
        payLoadMap.put(UploadKeys.channel, category);

        // Posts the map to URL_UPLOAD_BOOK_CLASSFY_V6700; loading_category then logs the same
        // string under prefer.
        new CategoryUploader(null).upload(URL.URL_UPLOAD_BOOK_CLASSFY_V6700, payLoadMap);
        ArrayMap<String, String> stringStringArrayMap = new ArrayMap<>();
        stringStringArrayMap.put("prefer", category);
        BEvent.event("loading_category", stringStringArrayMap);
    }

    /**
     * 上报用户书籍类型数据
     */
    private void uploadSelectedCategories() {
        StringBuilder c = new StringBuilder();
        try {
            // Bits 1, 2, 4, 8 and 16 map to the boy, girl, publish, cartoon and media labels. For
            // example, a selection of 9 sends the boy and cartoon labels.
            if ((categoryFragment.getSelectedCategory() & 1) == 1) {
                c.append(APP.getString(R.string.splash_upload_category_boy_text) + ",");
            }
            if ((categoryFragment.getSelectedCategory() & 2) == 2) {
                c.append(APP.getString(R.string.splash_upload_category_girl_text) + ",");
            }
            if ((categoryFragment.getSelectedCategory() & 4) == 4) {
                c.append(APP.getString(R.string.splash_upload_category_publish_text) + ",");
            }
            if ((categoryFragment.getSelectedCategory() & 8) == 8) {
                c.append(APP.getString(R.string.splash_upload_category_cartoon_text) + ",");
            }
            if ((categoryFragment.getSelectedCategory() & 16) == 16) {
                c.append(APP.getString(R.string.splash_upload_category_media_text) + ",");
            }

        } catch (Exception e) {
            // An error from the fragment keeps the labels added before it.
            e.printStackTrace();
        }
        // Drops the trailing comma; with no bits set, an empty string is still uploaded.
        if (c.length() > 0) {
            c.deleteCharAt(c.length() - 1);
        }
        uploadCategories(c.toString());
    }

    /**
     * Field names shared by the category upload requests.
     */
    public static class UploadKeys
    {

        public static final String userName  = "user_name";

        public static final String channel   = "channel";

        public static final String prefer    = "prefer";

        public static final String preferId  = "preferId";

        public static final String gender    = "gender";

        public static final String versionId = "version_id";

        public static final String channelId = "channel_id";

        public static final String zyeId     = "zyeid";

        public static final String zysId     = "zysid";
    }

    private void onLoadingEnd() {
        // Stores the app version that requestRecommendBooks checks before repeating a request;
        // finish() stores it again.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        StatsRecorder.record(2, Device.APP_UPDATE_VERSION);
        // Reads the built-in ids into internalBookIds, appending to any ids read before.
        loadInternalBooks();
        List<Integer> downloadBookIds = new ArrayList<>();
        List<BookItem2> deleteBookIds = new ArrayList<>();
        List<BookItem2> downloadBookInfo = new ArrayList<>();

        if (categoryList.size() > 0) {
            for (CategoryInfo info : categoryList) {
                downloadBookInfo.add(info.book);
            }
        }

        if (internalBookIds.size() > 0) {
            for (Integer bkId : internalBookIds) {
                // With no recommended books every built-in id counts as present, so none is marked
                // for deletion.
                boolean isExist = downloadBookInfo.size() == 0;
                int bid = bkId;

                for (BookItem2 info : downloadBookInfo) {
                    if (info.bookId == bid) {
                        // A built-in book that is also recommended is collected here, so
                        // processBooks leaves it out of the downloads.
                        deleteBookIds.add(info);
                        isExist = true;
                        break;
                    }
                }

                // 没有与我们推荐书籍相同的
                if (!isExist) {
                    downloadBookIds.add(bid);
                }
            }
        }

        // The first list holds built-in ids to delete, the second the recommended books to skip,
        // and the third all recommended books.
        processBooks(downloadBookIds, deleteBookIds, downloadBookInfo);
        reportSex(sexError);

        this.finish();
    }

    @Override
    public void finish() {
        // Writing the version here as well covers exits that bypass onLoadingEnd, such as jump.
        SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
        StatsRecorder.record(2, Device.APP_UPDATE_VERSION);
        super.finish();
    }
    
    /**
     * MSG_SHOW_END ends loading; MSG_SHOW_BEGIN carries a category mask in msg.obj.
     */
    private final static int MSG_SHOW_END = 180;
    private final static int MSG_SHOW_BEGIN = 920020;

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MSG_SHOW_BEGIN:
                // A BEGIN message without an object is ignored but still counted as handled.
                if(msg.obj != null){
                    Integer category = (Integer)msg.obj;
                    onCategoryChosen(category);
                }
                break;
            case MSG_SHOW_END:
                // Hides the loading fragment, then processes the books and finishes.
                hideLoading();
                onLoadingEnd();
                break;
            default:
                result = false;
                break;
        }
        // Only messages with other codes fall through to the base handler.
        return result || super.handleMessage(msg);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    public void setCurrAcvitity() {
    }

    @Override
    public void onBackPressed() {
        // Back only pops the top cover fragment; when there is none, back does nothing and the
        // activity stays open.
        if(getCoverFragmentManager().getTopFragment() != null) {
            getCoverFragmentManager().onBackPress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_book);
        Window window = getWindow();
        // Transparent window and no decor background, so only the layout draws.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = window.getDecorView();
        view.setBackgroundDrawable(null);

        // Runs after setContentView, because the fragments are placed into R.id.fragment_container
        // from that layout.
        init();

    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from DeviceInfor so a late OAID callback no longer reaches this activity's
        // listener.
        oaidListener = null;
        DeviceInfor.setOAIdsUpdater(null);
    }
}
