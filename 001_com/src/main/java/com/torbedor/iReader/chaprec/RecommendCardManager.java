/*
 * Fetches recommendation cards for a book, keeps them in pools, gives one card to each rendered
 * page object, and renders the chosen card into an HTML patch for the reader. loadRecommend sends
 * a signed GET request. On success it parses the body into ChapterRecHighLevel, starts the cover
 * downloads, and fills the lists inside a post to the application handler. getRecBean binds a card
 * to an object id, trying video before image, and logs an expose event on the first binding.
 * buildPatchItem renders whatever getRecBean last returned, so getRecBean must run first.
 * isInsertPosition turns the server interval into chapter positions, and clear resets the pools
 * between books.
 */
package com.torbedor.iReader.chaprec;

import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendCardManager {

    // rendHtml时需要的参数标记
    public static final String RECOMMEND_BG = "recommendBg";
    public static final String RECOMMEND_BG_LINK = "recommendBgLink";
    public static final String RECOMMEND_BTN_LEFT = "recommendBtnLeft";
    public static final String RECOMMEND_BTN_RIGHT = "recommendBtnRight";
    public static final String REC_BTN_LEFT_TEXT = "recBtnLeftText";
    public static final String REC_BTN_RIGHT_TEXT = "recBtnRightText";
    public static final String WIDTH_PERCENT = "widthPercent";
    // 字体大小
    public static final String FRONT_SIZE = "frontSize";
    // 圆角的大小，原生计算并写入html
    public static final String IMAGE_RADIUS_LT = "imageRadiusLT";
    public static final String IMAGE_RADIUS_RT = "imageRadiusRT";
    public static final String TEXT_RADIUS_LB = "textRadiusLB";
    public static final String TEXT_RADIUS_RB = "textRadiusRB";

    /**
     * imageBeans and videoBeans are the pools that pickRandomBean shrinks. The Copy lists get the
     * same items but are never shrunk, and getBeansWithIdFirst reads from them. loadRecommend
     * empties only the pools, so the copies keep growing across loads until clear() is called.
     */
    private List<ChapterRecHighLevel.ChapterRecBean> imageBeans;
    private List<ChapterRecHighLevel.ChapterRecBean> videoBeans;
    private List<ChapterRecHighLevel.ChapterRecBean> imageBeansCopy;
    private List<ChapterRecHighLevel.ChapterRecBean> videoBeansCopy;
    /**
     * Starts at 0 and clear() sets it to -1; either value makes isInsertPosition return false
     * until a response sets a positive interval.
     */
    private int chapterInterval;

    /**
     * pickRandomBean writes one of these into bean.type. That value then chooses the buildParams
     * branch, the width percent and the expose block name.
     */
    public final static int IMAGE_TYPE = 1;
    public final static int VIDEO_TYPE = 2;

    /**
     * Maps a page object id to the card already shown for it. Asking again for the same id returns
     * the same card with no new expose event and no extra showTimes count. clear() leaves this map
     * untouched.
     */
    private ArrayMap<Integer, ChapterRecHighLevel.ChapterRecBean> exposedBeans;
    /**
     * The last card returned by getRecBean, including cached hits; buildPatchItem renders it and
     * clear() nulls it.
     */
    private ChapterRecHighLevel.ChapterRecBean currentBean;

    private String pageKey;
    private String pageName;
    /**
     * Set as a side effect of buildParams, so they describe the card most recently rendered by
     * buildPatchItem.
     */
    private String currentBookId;
    private String currentBookName;

    public RecommendCardManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Lists are emptied in place, not nulled, so a later response can still add to them.
     */
    public void clear() {
        if (imageBeans != null) {
            imageBeans.clear();
        }
        if (imageBeansCopy != null) {
            imageBeansCopy.clear();
        }
        if (videoBeans != null) {
            videoBeans.clear();
        }
        if (videoBeansCopy != null) {
            videoBeansCopy.clear();
        }
        currentBean = null;
        chapterInterval = -1;
    }

    /**
     * Used only to fill page_key and page_name in the expose events sent by getRecBean.
     */
    public void setPageInfo(String pageKey, String pageName) {
        this.pageKey = pageKey;
        this.pageName = pageName;
    }

    /**
     * Nothing happens for an empty id, for "0", or when PluginRely reports net type -1. Otherwise
     * the pools are emptied at once but filled only when the response arrives, so getRecBean
     * returns null in between.
     */
    public void loadRecommend(String bookId) {
        if (TextUtils.isEmpty(bookId) || bookId.equals("0")) {
            return;
        }
        if (PluginRely.getNetTypeImmediately() == -1) {
            return;
        }
        if (imageBeans == null) {
            imageBeans = new ArrayList<>();
        }
        imageBeans.clear();
        if (videoBeans == null) {
            videoBeans = new ArrayList<>();
        }
        videoBeans.clear();
        if (imageBeansCopy == null) {
            imageBeansCopy = new ArrayList<>();
        }
        if (videoBeansCopy == null) {
            videoBeansCopy = new ArrayList<>();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", bookId);
        params.put("", Account.getInstance().getUserName());
        params.put("type", "store");
        // Signing runs after every entry is added and before the map is encoded into the URL.
        BaseAccountLogin.signParams(params);
        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object message) {
                // Only event 5 is handled. Other events, a non-String message, a non-zero code or
                // an empty body leave the pools empty. An org.json parse error is printed and
                // dropped.
                if (event == 5) {
                    if (message != null && message instanceof String) {
                        try {
                            String result = (String) message;
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                String body = jsonObject.optString("body");
                                if (!TextUtils.isEmpty(body)) {
                                    ChapterRecHighLevel level = JSON.parseObject(body, ChapterRecHighLevel.class);
                                    if (level != null) {
                                        // 预下载图片
                                        preloadImages(level);
                                        // The lists are changed inside a post to the application
                                        // handler rather than on the listener's thread. The pool
                                        // and its copy always receive the same items, and the
                                        // interval is updated in the same step.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            {
                                                if (Boolean.FALSE) {
                                                    System.out.println(Predicate.class);
                                                }
                                            }

                                            @Override
                                            public void run() {
                                                if (level != null) {
                                                    if (level.image != null && level.image.size() > 0) {
                                                        imageBeans.addAll(level.image);
                                                        imageBeansCopy.addAll(level.image);
                                                    }
                                                    if (level.video != null && level.video.size() > 0) {
                                                        videoBeans.addAll(level.video);
                                                        videoBeansCopy.addAll(level.video);
                                                    }
                                                    setChapterInterval(level.chapterInterval);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The base URL gets the encoded params first, and appendURLParam then adds its own
        // parameters to the result.
        String url = URL.URL_REC_VIDEO_AND_IMAGE;
        url += Util.getUrledParamStr(params);
        ch.get2(URL.appendURLParam(url));
    }

    /**
     * Image cards use pic and video cards use coverUrl, the same fields buildParams turns into
     * RECOMMEND_BG through getImagePathForUrl. That way the template can point at the local file
     * this download writes.
     */
    private void preloadImages(ChapterRecHighLevel level) {
        if (level == null) {
            return;
        }
        if (level.image != null) {
            for (int i = 0, count = level.image.size(); i < count; i++) {
                ChapterRecHighLevel.ChapterRecBean imageBean = level.image.get(i);
                if (!TextUtils.isEmpty(imageBean.pic)) {
                    BookRecCard.downloadFile(imageBean.pic, BookRecCard.getImagePathForUrl(imageBean.pic));
                }
            }
        }
        if (level.video != null) {
            for (int i = 0, count = level.video.size(); i < count; i++) {
                ChapterRecHighLevel.ChapterRecBean imageBean = level.video.get(i);
                if (!TextUtils.isEmpty(imageBean.coverUrl)) {
                    BookRecCard.downloadFile(imageBean.coverUrl, BookRecCard.getImagePathForUrl(imageBean.coverUrl));
                }
            }
        }
    }

    /**
     * A new object id takes a video card first and falls back to an image card only when the video
     * pool is exhausted. If both are empty it returns null and caches nothing, so a later call for
     * that id tries again.
     */
    public ChapterRecHighLevel.ChapterRecBean getRecBean(int objId) {
        if (exposedBeans == null) {
            exposedBeans = new ArrayMap<>();
        }
        ChapterRecHighLevel.ChapterRecBean bean = exposedBeans.get(objId);
        boolean needUpdateBean = bean == null;
        if (needUpdateBean) {
            bean = pickRandomBean(videoBeans, VIDEO_TYPE);
            if (bean == null) {
                // 尝试从图片中取一次
                bean = pickRandomBean(imageBeans, IMAGE_TYPE);
            }
            if (bean == null) {
                return null;
            }
            exposedBeans.put(objId, bean);

            // expose事件
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = pageName;
            data.cli_res_type = "expose";
            List<ExposeBlock> blockList = new ArrayList<>();
            data.blocks = blockList;
            ExposeBlock block = new ExposeBlock();
            blockList.add(block);
            block.id = "";
            block.name = bean.type == VIDEO_TYPE ? "猜你爱看的书_视频" : "猜你爱看的书_大图";
            block.type = "";
            block.pos = "";
            List<BlockRes> resList = new ArrayList<>();
            block.res = resList;
            if (bean.books != null) {
                for (int i = 0, count = bean.books.size(); i < count; i++) {
                    ChapterRecHighLevel.Book book = bean.books.get(i);
                    BlockRes res = new BlockRes();
                    res.id = book.id;
                    res.name = book.name;
                    res.type = "";
                    res.pos = "";
                    resList.add(res);
                }
            } else {
                BlockRes res = new BlockRes();
                res.id = bean.id;
                res.name = "";
                res.type = "";
                res.pos = "";
                resList.add(res);
            }
            data.station_uid = bean.type == VIDEO_TYPE ? "" : "";
            Util.showEvent(data, false);
        }
        currentBean = bean;
        return bean;
    }

    // 随机取一个，展示次数+1，当次数大于3时移除并重新取
    private ChapterRecHighLevel.ChapterRecBean pickRandomBean(List<ChapterRecHighLevel.ChapterRecBean> list, int typeId) {
        // random is in [0,1), so index runs from 0 to size-1; for example, size 4 with random 0.9
        // gives index 3. A removed card makes the method recurse on the smaller list, which ends
        // once a card under the limit is found or the list is empty. Each card is thus returned at
        // most three times, and only for new object ids.
        if (list != null && list.size() > 0) {
            int size = list.size();
            double random = Math.random();
            int index = (int) (random * size);
            ChapterRecHighLevel.ChapterRecBean bean = list.get(index);
            // 类型
            bean.type = typeId;
            bean.showTimes++;
            if (bean.showTimes > 3) {
                list.remove(bean);
                return pickRandomBean(list, typeId);
            }
            return bean;
        }
        return null;
    }

    public ChapterRecHighLevel.ChapterRecBean getCurrentBean() {
        return currentBean;
    }

    public String getCurrentBookId() {
        return currentBookId;
    }

    public String getCurrentBookName() {
        return currentBookName;
    }

    /* 生成模板参数，同时记录当前的书籍id和书名 */
    private ArrayMap<String, String> buildParams(ChapterRecHighLevel.ChapterRecBean bean) {
        // The four corner radii are all 4 dp converted to pixels.
        if (bean == null) {
            return null;
        }
        ArrayMap<String, String> params = new ArrayMap<>();
        String radius = String.valueOf(Util.dipToPixel2(4));
        params.put(IMAGE_RADIUS_LT, radius);
        params.put(IMAGE_RADIUS_RT, radius);
        params.put(TEXT_RADIUS_LB, radius);
        params.put(TEXT_RADIUS_RB, radius);
        // Screen direction 1 gives 30% for image cards and 50% for video cards; any other
        // direction gives 85%. For example, a video card with direction 0 yields "85%".
        int widthPercent = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1 ?
                (bean.type == RecommendCardManager.IMAGE_TYPE ? 30 : 50) : 85;
        params.put(WIDTH_PERCENT, widthPercent + "%");
        params.put(FRONT_SIZE, "");
        String bookId = "";
        // An image card is its own book. Its id goes on the right button, its encStr goes after
        // the read scheme on the left button and the image-read scheme on the background, and the
        // book name is blank.
        if (bean.type == RecommendCardManager.IMAGE_TYPE) {
            bookId = bean.id;
            currentBookName = "";
            params.put(RECOMMEND_BG, BookRecCard.getImagePathForUrl(bean.pic));
            params.put(RECOMMEND_BTN_RIGHT, bean.id + "");
            params.put(RECOMMEND_BTN_LEFT, "iReaderChapRecRead://" + bean.encStr);
            params.put(RECOMMEND_BG_LINK, "iReaderChapRecImgRead://" + bean.encStr);
        } else {
            params.put(RECOMMEND_BG, BookRecCard.getImagePathForUrl(bean.coverUrl));
            // A video card takes its book from the first entry of books. With no books, bookId
            // stays empty and neither button param is put, but the background still links to the
            // video by card id.
            if (bean.books != null && bean.books.size() > 0) {
                bookId = bean.books.get(0).id;
                currentBookName = bean.books.get(0).name;
                params.put(RECOMMEND_BTN_RIGHT, bookId + "");
                params.put(RECOMMEND_BTN_LEFT, "iReaderChapRecRead://" + bean.books.get(0).encStr);
            }
            params.put(RECOMMEND_BG_LINK, "iReaderChapRecVideo://" + bean.id);
        }
        currentBookId = bookId;
        params.put(REC_BTN_LEFT_TEXT, "");
        // The bookshelf check runs only for a non-empty bookId. A non-numeric id throws
        // NumberFormatException, which buildPatchItem catches and turns into a null patch.
        params.put(REC_BTN_RIGHT_TEXT, (TextUtils.isEmpty(bookId) || !PluginRely.isExistInBookshelf(Integer.valueOf(bookId))) ? "" : "");
        return params;
    }

    /**
     * The template is read from the raw resource on every call, rendered with buildParams for
     * currentBean, and wrapped as UTF-8 bytes with two empty strings. It returns null when no card
     * is current, when the template is empty, or on any exception.
     */
    public JNIChapterPatchItem buildPatchItem(RenderConfig mRenderConfig) {
        if (currentBean == null) {
            return null;
        }
        Resources res = APP.getAppContext().getResources();
        InputStream is = res.openRawResource(R.raw.book_recommend_card_video_image);
        try {
            String html = Util.readString(is);
            if (!TextUtils.isEmpty(html)) {
                html = HtmlTemplate.render(html, buildParams(currentBean));
                byte[] htmlBytes = html.getBytes("utf-8");
                if (htmlBytes == null) {
                    return null;
                }
                return new JNIChapterPatchItem("", "", htmlBytes);
            }
        } catch (Exception e) {
            LOG.e(e.toString());
        }
        return null;
    }

    public int getChapterInterval() {
        return chapterInterval;
    }

    public void setChapterInterval(int chapterInterval) {
        this.chapterInterval = chapterInterval;
    }

    /**
     * True for the last chapter of each block of chapterInterval chapters. For example, interval 5
     * gives true at indices 4, 9, 14 and so on. A negative index has a negative remainder in Java,
     * so it never matches.
     */
    public boolean isInsertPosition(int mChapterIndex) {
        if (chapterInterval <= 0) {
            return false;
        }
        return (mChapterIndex % chapterInterval) == (chapterInterval - 1);
    }

    /**
     * Returns the live pool, so callers see the removals that pickRandomBean makes.
     */
    public List<ChapterRecHighLevel.ChapterRecBean> getVideoBeans() {
        return videoBeans;
    }

    // 本书排在第一个
    public List<ChapterRecHighLevel.ChapterRecBean> getBeansWithIdFirst(String bid) {
        // Reads the copies, so cards already dropped from the pool are still included. Cards whose
        // id equals bid move to the front and the rest keep their order; for example, [A,B,C] with
        // bid B gives [B,A,C]. Several matches end up at the front in reverse order. It returns
        // null before the first load.
        if (videoBeansCopy == null) {
            return null;
        }
        List<ChapterRecHighLevel.ChapterRecBean> result = new ArrayList<>();
        for (int i = 0, count = videoBeansCopy.size(); i < count; i++) {
            ChapterRecHighLevel.ChapterRecBean bean = videoBeansCopy.get(i);
            if (TextUtils.equals(bid, bean.id)) {
                result.add(0, bean);
            } else {
                result.add(bean);
            }
        }
        return result;
    }
}
