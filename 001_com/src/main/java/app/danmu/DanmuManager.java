/*
 * Keeps a set of horizontal danmu lanes, each a DanmuRenderer, and feeds them the danmus of the
 * current page. The constructor builds the lanes with alternating delays and shuffled offsets, and
 * layoutLanes stacks them top to bottom, dropping any lane that does not fit. loadDanmus fetches a
 * page's list through DanmuRequests, filters it and spreads it over the lanes by each danmu's arc,
 * while launchDanmu publishes one new danmu and appends it to a lane. The shared danmuCount
 * decides whether startAll and resumeAll do anything. The paused flag makes pauseAll act only once
 * until resetAll or startAll clears it.
 */
package app.danmu;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead.PageInfo;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import app.util.media.ReaderUtils;
import danmu.DanmuRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import static app.util.media.ReaderUtils.CACHE_EXPIRE_MS;
import static app.util.media.ReaderUtils.DELAY_LONG_MS;
import static app.util.media.ReaderUtils.DELAY_SHORT_MS;
import static app.util.media.ReaderUtils.ITEM_SIZE;
import static app.util.media.ReaderUtils.LANE_COUNT;

public class DanmuManager {

    private int bottomLimit  = Integer.MAX_VALUE;
    private int viewWidth;
    private View view;
    private HttpChannel requestChannel;
    private DanmuRequests repository;
    private List<DanmuRenderer> danmuLanes;
    private boolean paused;
    private int[] laneOrder;
    private int  danmuCount;

    /**
     * Lane i gets the short delay when i is even and the long one when odd, plus laneOrder[i] *
     * FADE_DURATION_MS. Because laneOrder is a permutation of 0..5, the six lanes get distinct
     * multiples of 500 from 0 to 2500.
     */
    public DanmuManager(View view) {
        this.view = view;
        repository = new DanmuRequests();
        danmuLanes = new ArrayList<>();
        laneOrder = ReaderUtils.shuffledIndices(LANE_COUNT);
        for (int i = 0; i < LANE_COUNT; i++) {
            danmuLanes.add(new DanmuRenderer(view, delayForLane(i), laneOrder[i] * ReaderUtils.FADE_DURATION_MS));
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Passes a null view, so setView must supply one before the lanes have anything to draw on.
     */
    public DanmuManager(){
        this(null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Acts only when the instance changes, and then hands the new view to every lane that is still
     * in the list.
     */
    public void setView(View view) {
        if (this.view != view) {
            this.view = view;
            for (int i = 0; i < danmuLanes.size(); i++) {
                danmuLanes.get(i).setView(this.view);
            }
        }
    }

    /**
     * Even lane indices get 4000 ms and odd ones 6000 ms.
     */
    private long delayForLane(int index) {
        if (index % 2 == 0) {
            return DELAY_SHORT_MS;
        }
        return DELAY_LONG_MS;
    }

    /**
     * Reads the count set by the last addDanmus and raised by each successful launch.
     */
    private boolean hasDanmus(){
        return danmuCount > 0;
    }

    /**
     * Records top as the bottom limit and the full width, then places each lane as a band
     * ITEM_SIZE tall.
     */
    public void layoutLanes(int left, int top, int right, int bottom) {
        bottomLimit = top;
        int width = right - left;
        viewWidth = width;
        int size = null == danmuLanes ? 0 :danmuLanes.size();  
        if(size > 0){
        // The top padding is used only when the area can hold the padding plus one item; otherwise
        // lanes start at top.
        int initHeight = (bottom - top) < ReaderUtils.ITEM_PADDING + ITEM_SIZE ? 0 : ReaderUtils.ITEM_PADDING;
        // Walks from the last lane down so that remove(i) never shifts a lane that is still to be
        // visited.
        for (int i = size - 1; i >= 0; i--) {
            // In dp, lane 2 starts at top + 14 + (5 + 30) * 2 = top + 84 and ends at top + 114.
            // Removed lanes are gone for good, so a later, taller layout does not bring them back.
            int y = top + initHeight+ ((ReaderUtils.ITEM_SPACING + ITEM_SIZE) * i) ;
            // A lane that doesn't fit above the bottom is removed.
            if (y + ITEM_SIZE > bottom) {
                if (null != danmuLanes.get(i).getDanmus()) danmuLanes.get(i).getDanmus().size();
                danmuLanes.remove(i);
                continue;
            }
            int x = left;
            danmuLanes.get(i).setBounds(x, y, x + width, y + ITEM_SIZE);
        }
        }
        // When only one lane is left it is restarted.
        if(null != danmuLanes && danmuLanes.size() == 1 ){
           danmuLanes.get(0).postRestart();
        }
    }

    /**
     * Holds Integer.MAX_VALUE until the first layoutLanes call, then the top passed to it.
     */
    public int getBottomLimit() {
        return bottomLimit;
    }
    public int getViewWidth(){
        return viewWidth;
    }

    /**
     * Lanes draw in list order, so later lanes paint over earlier ones where they overlap.
     */
    public void draw(Canvas canvas) {
        int size = null == danmuLanes ? 0 : danmuLanes.size(); 
        for (int i = 0; i < size; i++) {
            danmuLanes.get(i).draw(canvas);
        }
    }

    /**
     * Stops every lane and clears paused, so the next pauseAll takes effect again.
     */
    public void resetAll() {
        int size = null == danmuLanes ? 0 : danmuLanes.size(); 
        for (int i = 0; i < size; i++) {
           DanmuRenderer renderer = danmuLanes.get(i);
            renderer.postStop();
        }
        paused = false;
    }
    
    /**
     * Does nothing while danmuCount is 0. Otherwise it posts an update to each lane and clears
     * paused.
     */
    public void startAll() {
        if(!hasDanmus()) return;
        int size = null == danmuLanes ? 0 : danmuLanes.size(); 
        for (int i = 0; i < size; i++) {
            DanmuRenderer renderer = danmuLanes.get(i);
            renderer.postUpdate();
        }
        paused = false;
    }

    /**
     * Restarts each lane when there are danmus, but leaves the paused flag unchanged.
     */
    public void resumeAll(){
        if(!hasDanmus()) return;
        int size = null == danmuLanes ? 0 : danmuLanes.size(); 
        for (int i = 0; i < size; i++) {
            DanmuRenderer renderer = danmuLanes.get(i);
            renderer.postRestart();
        }
    }
    /**
     * The value is passed to each lane's setAlpha.
     */
    public void setSpeed(int speed){
        int size = null == danmuLanes ? 0 : danmuLanes.size(); 
        for (int i = 0; i < size; i++) {
            DanmuRenderer renderer = danmuLanes.get(i);
            renderer.setAlpha(speed);
        }
    }
    /**
     * Clears every lane and sets paused. Repeated calls return at once until resetAll or startAll
     * resets the flag.
     */
    public void pauseAll(){
        if (paused) {//已暂停时直接返回
            return ;
        }
        int size = null == danmuLanes ? 0 : danmuLanes.size(); 
        for (int i = 0; i < size; i++) {
            DanmuRenderer renderer = danmuLanes.get(i);
            renderer.clearAll();
        }
        paused = true;
    }

    /**
     * danmuCount is set to the full list size before filtering, so skipped entries still count. A
     * null list gives 0 and pauses all lanes.
     */
    private void addDanmus(ArrayList<Danmu> list , String bookid , int chapterId, int pageid, boolean isCache) {
        //判断弹幕是否属于当前页，属于的话，放入当前透明层
         danmuCount = null == list ? 0 : list.size(); 
        for (int i = 0; i < danmuCount; i++) {
            final Danmu danmu = list.get(i);
            // Skips null entries, entries from another book, chapter or page (the ids are compared
            // as strings), and arcs outside 0 to LANE_COUNT - 1.
            if (null == danmu  || !bookid.equals(danmu.bookId) || !String.valueOf(chapterId).equals(danmu.chapterId) 
                    || !String.valueOf(pageid).equals(danmu.bookPage) || danmu.arc < 0 || danmu.arc >= LANE_COUNT ) {
               continue;//跳过无效或不属于当前页的弹幕
            }
            danmu.formatContent();//解析string text生成content
            int arc = danmu.arc;
            if(danmuLanes.size() == 0){
                LOG.E("mDanmuPath" ," mdanmuPath size = 0");
            }else{
                // Wraps the arc onto the lanes that survived layout. For example, arc 5 with 4
                // lanes left goes to lane 5 % 4 = 1.
                if(arc >= danmuLanes.size() ) arc = danmu.arc % danmuLanes.size();  
                if(null != danmuLanes.get(arc)) danmuLanes.get(arc).addDanmu(danmu);
            }
        }
        // A non-empty list sends the message and starts the lanes; an empty one pauses them.
        if(danmuCount > 0){
            APP.sendEmptyMessage(920015);
            startAll();
        }else{
            pauseAll();
        }
    }
   
/**
 * 获取当前页的弹幕信息
 * @param pageInfo 当前页数信息
 */
    public void loadDanmus(final PageInfo pageInfo) {
        // Returns without a request when there is no page or chapter.
        if(null == pageInfo || null == pageInfo.chapter) return ;
        // Uses CACHE_THEN_NET once more than CACHE_EXPIRE_MS have passed since lastDanmuTime, and
        // CACHE_ONLE otherwise. A lastDanmuTime of 0 always counts as expired.
        HttpChannel.CacheMode cache = ReaderUtils.isExpired(pageInfo.lastDanmuTime, CACHE_EXPIRE_MS) ? HttpChannel.CacheMode.CACHE_THEN_NET : HttpChannel.CacheMode.CACHE_ONLE;
        repository.requestDanmuList(pageInfo.chapter.mBookId, pageInfo.chapter.mChapID, pageInfo.pageId, cache.getRequstType(), new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
               // Only event 5 is handled: the data is parsed, shown, and the page's lastDanmuTime
               // is stamped.
               if(event == 5 ){
                   ArrayList<Danmu> list = repository.parseDanmuList(String.valueOf(data));
                   addDanmus(list, pageInfo.chapter.mBookId,  pageInfo.chapter.mChapID, pageInfo.pageId , false);
                   pageInfo.lastDanmuTime = System.currentTimeMillis();
               }
            }
        }, new CacheAvailabilityListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }
            
            @Override
            public boolean isCacheAvailable(String data) {
                // On the page's first load while online, the cache is refused so that the network
                // answers. When offline, the cache is used.
                if(pageInfo.lastDanmuTime == 0L && !NetworkUtil2.isOffline()) return false;
               ArrayList<Danmu> list = repository.parseDanmuList(String.valueOf(data));
                   // A non-empty cached list is shown and accepted. An empty or unparsable one
                   // clears the lanes through addDanmus(null), which pauses them, and false is
                   // returned.
                   if(null != list  && list.size() > 0){
                       addDanmus(list, pageInfo.chapter.mBookId, pageInfo.chapter.mChapID, pageInfo.pageId, true);
                       return true;
                   }else{//出错，直接刷 不显示脏数据
                       addDanmus(null, pageInfo.chapter.mBookId, pageInfo.chapter.mChapID, pageInfo.pageId, true);
                   }
              return false;
            }
        });
    }
/**
 * 发弹幕请求
 * @param text 发送内容
 * @param pageInfo 当前页面信息
 */
    public void launchDanmu(String text, final PageInfo pageInfo) {
        // Returns silently when there is no page, no chapter or no text.
        if(null == pageInfo || null == pageInfo.chapter || TextUtils.isEmpty(text)) return ;
        // The dialog opened here is hidden when the listener gets event 0.
        APP.showProgressDialog(APP.getString(R.string.launch_danmu));
       // Only the latest publish channel is kept, so cancelRequest reaches that one alone.
       requestChannel = repository.publishDanmu(text, pageInfo.chapter.mBookId,  pageInfo.chapter.mChapID, pageInfo.pageId, new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                switch (event) {
                    case 5:
                        Danmu host = repository.parseDanmu(String.valueOf(data));
                        if(null != host ){
                            int arc = host.arc;
                            //刷新弹幕,加入队列
                            if(arc >= danmuLanes.size() ) arc = host.arc % danmuLanes.size();
                            if(null != danmuLanes.get(arc)) danmuLanes.get(arc).appendDanmu(host);
                            pageInfo.countDanmu();
                            danmuCount ++;
                            APP.sendEmptyMessage(920014);
                        } 
                        break;
                    case 0:
                        APP.hideProgressDialog();
                        break;
                }
            }
        });
        // The click event is logged as soon as the request is issued, whatever the outcome.
        EventMapData data = new EventMapData();
        data.page_type = "reading" ;
        data.page_name = pageInfo.chapter.mBookName;
        data.page_key = pageInfo.chapter.mBookId;
        data.cli_res_type = "danmaku_launch";
        Util.clickEvent(data);
    }
    
    public void cancelRequest(){
        if(null != requestChannel ) requestChannel.cancel();
    }
    
    /**
     * Applies the same expiry rule as loadDanmus, keyed on the chapter's
     * mFetchChapterDanmuInfoTime.
     */
    public void loadChapterDanmuCounts(final PageInfo pageInfo){
        if(null == pageInfo || null == pageInfo.chapter ) return ;
        HttpChannel.CacheMode cache = ReaderUtils.isExpired(pageInfo.chapter.mFetchChapterDanmuInfoTime, CACHE_EXPIRE_MS) ? HttpChannel.CacheMode.CACHE_THEN_NET : HttpChannel.CacheMode.CACHE_ONLE;
        repository.requestDanmuCount(pageInfo.chapter.mBookId, pageInfo.chapter.mChapID, cache.getRequstType(), new HttpEventListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                        if(event == 5){
                        // The parsed map is keyed by chapter. Only the current chapter's inner map
                        // is copied, into a fresh ConcurrentHashMap that replaces the old counts
                        // rather than merging with them.
                        HashMap<Integer, HashMap<Integer, Integer>> counts = repository.parseChapterCounts(String.valueOf(data));
                        if(null != counts){
                        pageInfo.chapter.mChapteDanmuCounts = new ConcurrentHashMap<Integer, Integer>();
                        if(null != counts.get(pageInfo.chapter.mChapID)) pageInfo.chapter.mChapteDanmuCounts.putAll(counts.get(pageInfo.chapter.mChapID));
                        // The fetch time is stamped only on this network path, not when counts
                        // come from the cache.
                        pageInfo.chapter.mFetchChapterDanmuInfoTime = System.currentTimeMillis();
                        APP.sendEmptyMessage(920015); }
                    }
                }}, new CacheAvailabilityListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean isCacheAvailable(String data) {
                HashMap<Integer, HashMap<Integer, Integer>> counts = repository.parseChapterCounts(String.valueOf(data));
                // Cached counts are applied unless this is the chapter's first fetch while online.
                if(null != counts && !(pageInfo.chapter.mFetchChapterDanmuInfoTime == 0L && !NetworkUtil2.isOffline()) ) { 
                    pageInfo.chapter.mChapteDanmuCounts = new ConcurrentHashMap<Integer, Integer>(); 
                    if(null != counts.get(pageInfo.chapter.mChapID)){
                        pageInfo.chapter.mChapteDanmuCounts.putAll(counts.get(pageInfo.chapter.mChapID)); }
                    APP.sendEmptyMessage(920015);
                }

               // The result depends only on whether the data parsed, not on whether the counts
               // were applied above.
               return null == counts ? false :true ;
            }
        });
     }

}
