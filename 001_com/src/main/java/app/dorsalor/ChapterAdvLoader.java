/*
 * Fetches the chapter-end ad list for one book and inserts each ad as a page into the reader
 * layout. loadChapterAdv runs on a pool thread. When the device is online it requests the list
 * over HTTP and stores the reply body, encrypted, on disk. When it is offline, or the request
 * fails, it decrypts that stored copy instead. Either way processDorsaLor downloads any missing ad
 * image, and updateTemplate fills an HTML template per ad, writes it to a per-book path, then
 * posts to the current handler to insert it into each listed chapter and reload the layout.
 */
package app.dorsalor;

import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ChapterAdvLoader {
    /**
     * Keys every config, image and template path, so each book keeps its own ad files.
     */
    private int bookId;
    /**
     * May be null; insertion and page reload are then skipped.
     */
    private LayoutCore layout;

    public ChapterAdvLoader(LayoutCore layout, int bookId) {
        super();
        this.layout = layout;
        this.bookId = bookId;
    }

    // 加载章尾广告
    public void loadChapterAdv() {
        LOG.D("chapad2", "loadChapterAdv start---------");
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean isOnline = NetworkUtil.isNetworkAvailable();
                LOG.D("chapad2", "loadChapterAdv hasNetwork: " + isOnline);

                // Read from net
                if (isOnline) {
                    fetchAdv(bookId);
                }
                // Load it from local disk
                else {
                    loadCachedAdv();
                }
            }
        });
    }

    // 从本地加载章节页广告
    private void loadCachedAdv() {
        // The stored file holds the encrypted body array alone, so it is parsed with parseJson,
        // not ApiResponse.
        String confPath = PATH.getChapPageAdvConfPath(bookId);
        String sourceStr = FILE.read(confPath);
        LOG.D("chapad2", "loadChapterCacheAdv adConfPath: " + confPath);
        LOG.D("chapad2", "loadChapterCacheAdv sourceStr: " + sourceStr);

        String decyptStr = null;
        // A decrypt failure is printed and leaves decyptStr null, so nothing is inserted.
        if (!TextUtils.isEmpty(sourceStr)) {
            try {
                String key = getKey();
                decyptStr = AesUtil.decrypt(sourceStr, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LOG.D("chapad2", "loadChapterCacheAdv decyptStr: " + decyptStr);
        if (!TextUtils.isEmpty(decyptStr)) {
            ChapterAdList list = ChapterAdList.parseJson(decyptStr);
            processDorsaLor(list);
        }
    }

    // 请求广告
    private void fetchAdv(int bookId) {
        String url = URL.URL_CHAP_PAGE_ADVERTISE + "?bookID=" + bookId;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(requestCallback);

        url = URL.appendURLParam(url);
        LOG.D("chapad2", "requestChapterAdv url: " + url);
        // The result arrives later through requestCallback, not as a return value.
        httpChannel.get2(url);
    }

    private HttpEventListener requestCallback = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpRequestTask event, int eventIndex, Object jsonObj) {
            // Event 0 falls back to the disk copy so a failed request still shows ads saved
            // earlier; event 5 carries the reply, and other indexes are ignored.
            switch (eventIndex) {
                case 0:
                    LOG.D("chapad2", "onHttpEvent request error data: " + jsonObj);
                    loadCachedAdv();
                    return;
                case 5:
                    LOG.D("chapad2", "onHttpEvent request ok data: " + jsonObj);

                    // An empty reply or a non-success code returns without touching the saved
                    // config, so the older copy stays for offline use.
                    if (jsonObj == null || TextUtils.isEmpty(jsonObj.toString()))
                        return;
                    ApiResponse response = ApiResponse.parse(jsonObj.toString());
                    if (response == null || !response.isSuccess())
                        return;

                    // Null only when body is not an array; an empty array is still saved, and
                    // processDorsaLor then returns at once.
                    ChapterAdList list = ChapterAdList.parseArray(response.data);
                    if (list != null) {
                        // save config
                        String confJson = response.data.toString();
                        String key = getKey();
                        try {
                            String encryConfStr = AesUtil.encrypt(confJson,key);
                            saveConfig(encryConfStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // insert to layout
                        processDorsaLor(list);
                    }

                    break;
            }
        }
    };

    /**
     * Synchronized on this loader, so runs for a cached and a fetched list do not interleave their
     * checks; downloads finish in callbacks outside this lock.
     */
    private synchronized void processDorsaLor(ChapterAdList list) {
        if (list == null || list.items == null || list.items.size() <= 0) {
            return;
        }

        for (int m = 0; m < list.items.size(); m++) {
            final ChapterAdList.ChapterAdItem item = list.items.get(m);
            String url = item.imageUrl;
            if (TextUtils.isEmpty(url)){
                continue;
            }
            // The path is derived from bookId and the image URL, so an image downloaded once is
            // reused later and passed with isCache true.
            final String imagePath = PATH.getChapPageAdvImagePath(bookId, url);
            boolean isExist = FILE.isExist(imagePath);
            LOG.D("chapad2", "processDorsaLor isExist: " + isExist);
            if (isExist) {
                updateTemplate(item.adId, item.clickUrl, imagePath, item.chapters, true);
            } else {
                // The download goes to a .tmp file renamed on completion, so a partial file is
                // never seen as an existing image; on error the tmp file is deleted.
                final String tmpPath = imagePath + ".tmp";
                HttpChannel tmpHttpChannel = new HttpChannel();
                tmpHttpChannel.setListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask event, int eventIndex, Object jsonObj) {
                        switch (eventIndex) {
                            case 0:  // 加载文件出错
                                LOG.D("chapad2", "processDorsaLor onHttpEvent load file error, jsonObj: " + jsonObj);
                                FILE.delete(tmpPath);
                                return;
                            case 7:  // 加载文件完成
                                LOG.D("chapad2", "processDorsaLor onHttpEvent load file done");
                                FILE.rename(tmpPath, imagePath);
                                updateTemplate(item.adId, item.clickUrl, imagePath, item.chapters, false);
                                break;
                        }
                    }
                });

                // An existing tmp file is taken as a download in progress, so no second one starts
                // and this item is not inserted on this pass.
                if (!FILE.isExist(tmpPath)) {
                    tmpHttpChannel.download(url, tmpPath);
                }
            }
        }
    }

    // 更新页模板
    private void updateTemplate(int adId, String href, String filePath, int[] chapters, boolean isCache) {
        LOG.D("chapad2", "updateChapterPageAdv chaps: " + chapters);
        if (chapters == null)
            return;

        String template = null;
        InputStream in = null;
        try {
            in = APP.getAppContext().getResources()
                    .openRawResource(R.raw.chap_page_adv_template);
            template = Util.readString(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(in);
        }
        if (TextUtils.isEmpty(template))
            return;

        Map<String, String> param = buildParams(adId, href, filePath);
        // fill html template
        String path = PATH.getChapPageAdvTemplatePath(bookId, adId);
        // buildParams returns null only for an empty filePath; then no HTML is written, but a
        // template file already at that path is still inserted.
        if (param != null) {
            String html = HtmlTemplate.fill(template, param);
            LOG.D("chapad2", "updateChapterPageAdv path: " + path);

            try {
                // With a cached image an existing template is kept; after a fresh download
                // (isCache false) it is always rewritten.
                if (!(FILE.isExist(path) && isCache)) {
                    FILE.writeFile(html.getBytes("utf-8"), path);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        LOG.D("chapad2", "updateChapterPageAdv size: " + chapters.length);
        if (FILE.isExist(path)) {
            final String finalPath = path;
            // Layout calls are posted to the handler from APP.getCurrHandler, so they run on that
            // handler's thread, not on the pool or HTTP thread.
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < chapters.length; i++) {
                        // 用adId和i就组成唯一的chapterIndex
                        insertAdv(finalPath, chapters[i], adId * 10000 + i);
                    }
                    if (layout != null)
                        layout.reloadPage();
                }
            });
        }
    }

    // 插入章节页面广告
    private void insertAdv(String path, int chapterId, int chapterIndex) {
        LOG.D("chapad2", "insertChapterPageAdv chapterId: " + chapterId + ""
                + chapterIndex);

        if (layout != null)
            layout.insertRecomend(path, chapterId, chapterIndex);
    }

    /**
     * The keys are placeholder names filled into the template: "href" takes the click URL and
     * "material-1" the local image path.
     */
    private Map<String, String> buildParams(int pid, String href, String img) {
        if (TextUtils.isEmpty(img))
            return null;
        HashMap<String, String> pp = new HashMap<String, String>();
        pp.put("", pid + "");
        pp.put("href", href);
        pp.put("material-1", img);
        return pp;
    }

    // 保存加密后的广告配置
    private void saveConfig(String config) {
        if (TextUtils.isEmpty(config))
            return;
        // Overwrites the single config file for this book, so only the latest successful reply is
        // kept.
        String confPath = PATH.getChapPageAdvConfPath(bookId);
        try {
            LOG.D("chapad2", "saveAdConf confPath: " + confPath);
            FILE.writeFile(config.getBytes("utf-8"), confPath);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same key serves both encrypt and decrypt, so a config saved online can be read back
     * offline.
     */
    private String getKey() {
        return AesUtil.deriveKey("");
    }
}
