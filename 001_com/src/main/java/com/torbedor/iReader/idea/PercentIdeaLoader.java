/*
 * Loads reading ideas grouped by percent position in a book, pages through them from the server
 * and caches each page in ServerIdeaTable. fetchIdeas cancels any request still running, builds
 * the page URL, stores the response in the table during transform and merges it into percentIdeas
 * in onSuccess. buildValue and getPageParam, which override the base class, supply the percent
 * keys and the batch number for each request. Paging has two levels: computePageCount splits the
 * in-range percent keys into pages of pageSize keys and records each page's largest count, and
 * loadCount counts batches of perPage ideas within a page until that largest count is covered.
 * Ranges are (endPct*100, startPct*100], so fractions are scaled to match the 0–100 keys.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import app.idea.cache.IdeaDatabase;
import app.idea.cache.PercentIdeaDao;
import app.idea.cache.ServerIdeaTable;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaCounter;
import com.torbedor.iReader.idea.bean.IdeaPageBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpRequestTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class PercentIdeaLoader
  extends IdeaLoaderBase<Double>
{
  public static final int LIMIT = 100;
  private IdeaCounter ideaCounter;
  private PercentIdeaRequest currentRequest;
  private HashMap<Double, ArrayList<TopicIdea>> percentIdeas;
  /**
   * Number of percent keys grouped into one page.
   */
  private int pageSize = 14;
  /**
   * 1-based batch number within the current page; getPageParam sends it, onSuccess increments it
   * and buildValue resets it when the page advances.
   */
  private int loadCount = 1;
  /**
   * -1 means not yet computed for the current walk; buildValue fills it through computePageCount.
   */
  private int pageTotal = -1;
  private int currentPage = 1;
  /**
   * Largest idea count among each page's keys, at index page - 1; a page is finished once the
   * loaded batches reach this value.
   */
  private ArrayList<Double> pageBoundaries = new ArrayList<Double>();
  
  public PercentIdeaLoader(BookItem item, TreeSet<String> sorted) {
    super(item, sorted);
    // mergeLocal is passed to ServerIdeaTable.deleteGroupRange when page 1 clears the cached
    // range.
    mergeLocal = true;
  }
  
  public void setIdeaCounter(IdeaCounter counter) {
    ideaCounter = counter;
  }
  
  @Override
  protected String getChapterUrl() {
    return URL.URL_IDEA_NUM_PERCENT;
  }
  
  @Override
  protected String getPageUrl() {
    return URL.URL_IDEA_LIST_PERCENT;
  }
  
  @Override
  protected ArrayList<TopicIdea> fetchRemoteNotes(int type, Double startPct, Double endPct, ArrayList<TopicIdea> list) {
    return null;
  }
  
  @Override
  public void fetchIdeas(final int ideaType, final Double startPct, final Double endPct, final int targetPage, int perPage, String debug, IdeaManager.IdeaListCallback listener) {
    // Without a book id there is nothing to request, so the listener is told that loading
    // succeeded with no ideas and the end was reached.
    if ((bookItem == null) || (bookItem.mBookID == 0)) {
      if (listener != null) {
        listener.onIdeasLoaded(true, null, targetPage, 0, true);
      }
      return;
    }
    // A request for page 1 starts a fresh walk, so the batch counter, page cursor and page count
    // are reset. The page count is recomputed in buildValue.
    if (targetPage == 1) {
      loadCount = 1;
      currentPage = 1;
      pageTotal = -1;
    }
    // Cancels and drops any request still in flight before currentRequest is replaced.
    getDeviceType();
    final String requestUrl = buildPageUrl(ideaType, startPct, endPct, targetPage, perPage);
    // An empty URL ends the walk: the caller gets an empty final page, and the counts are
    // refreshed from the percentIdeas already collected.
    if ((TextUtils.isEmpty(requestUrl)) && (listener != null)) {
      listener.onIdeasLoaded(true, new ArrayList(), targetPage, 0, true);
      if ((percentIdeas != null) && (percentIdeas.size() > 0)) {
        counts.applyIdeas(ideaType, percentIdeas, 0);
      }
      return;
    }
    final int capturedPerPage = perPage;
    // The idea type goes in as the request's second value, and PercentIdeaRequest writes it onto
    // each parsed idea.
    currentRequest = new PercentIdeaRequest(bookItem.mBookID, ideaType);
    JsonCallback<IdeaPageBean> callback = new JsonCallback<IdeaPageBean>()
    {
      @Override
      public ResponseWrapper<IdeaPageBean> transform(ResponseWrapper<IdeaPageBean> response) {
        ArrayList<Double> chapters = new ArrayList();
        ArrayList<TopicIdea> allIdeas = new ArrayList();
        if (response.body != null) {
          Iterator<Double> keyIter = response.body.getIdeaMap().keySet().iterator();
          
          while (keyIter.hasNext()) {
            Double key = keyIter.next();
            if (key != null) {
              chapters.add(key);
              ArrayList<TopicIdea> chapterIdeas = (ArrayList)response.body.getIdeaMap().get(key);
              removeHiddenNotes(ideaType, key, chapterIdeas);
              if ((chapterIdeas != null) && (chapterIdeas.size() > 0)) {
                allIdeas.addAll(chapterIdeas);
              }
            }
          }
        }
        IdeaDatabase.getInstance().initDatabase(false);
        // Page 1 starts a new walk, so the cached ideas for the whole range are cleared first and
        // later pages only add; for startPct 0.5 and endPct 0.2 the cleared range is 20 to 50.
        if (targetPage == 1) {
          ServerIdeaTable.getInstance().deleteGroupRange(bookItem.mBookID, mergeLocal, ideaType, Double.valueOf(endPct.doubleValue() * 100.0D), Double.valueOf(startPct.doubleValue() * 100.0D));
        }
        Util.sortServerIdeaBeanList(allIdeas);
        ServerIdeaTable.getInstance().insertAll(allIdeas);
        return response;
      }
      
      @Override
      public void onSuccess(ResponseWrapper<IdeaPageBean> response) {
        ++loadCount;
        // Page 1 replaces the collected map; a later page appends each group to the list already
        // held for that percent key, or adds the key if it is new.
        if (targetPage == 1) {
          percentIdeas = response.body.getIdeaMap();
        } else {
          HashMap<Double, ArrayList<TopicIdea>> additional = response.body.getIdeaMap();
          Iterator<Double> iter = additional.keySet().iterator();
          
          while (iter.hasNext()) {
            Double pk = iter.next();
            ArrayList<TopicIdea> current = (ArrayList)percentIdeas.get(pk);
            ArrayList<TopicIdea> fresh = (ArrayList)additional.get(pk);
            if ((current == null) && (fresh != null)) {
              percentIdeas.put(pk, fresh);
            } else if ((current != null) && (fresh != null)) {
              current.addAll(fresh);
            }
          }
        }
        // Only this response's ideas go to the listener, flattened across groups and sorted.
        Iterator<ArrayList<TopicIdea>> arrIter = response.body.getIdeaMap().values().iterator();
        ArrayList<TopicIdea> allResults = new ArrayList();
        while (arrIter.hasNext()) {
          ArrayList<TopicIdea> group = (ArrayList)arrIter.next();
          if ((group != null) && (group.size() > 0)) {
            allResults.addAll(group);
          }
        }
        if (listener != null) {
          Util.sortServerIdeaBeanList(allResults);
          // The end is reached when the loaded batches cover the largest count on the current page
          // and no page follows. Example: with perPage 20 and a page boundary of 35, loadCount is
          // 3 after the second success, 40 >= 35, so atEnd is true when currentPage equals
          // pageTotal.
          boolean atEnd = ((loadCount - 1) * capturedPerPage >= pageBoundaries.get(currentPage - 1).doubleValue()) && (currentPage + 1 > pageTotal);
          listener.onIdeasLoaded(true, mergeIdeas(ideaType, startPct, endPct, allResults), targetPage, response.body.getTotal(), atEnd);
        }
        currentRequest = null;
      }
      
      @Override
      public void onError(int code, String message) {
        // A failed request reports failure without end; loadCount changes only on success, so the
        // same batch can be requested again.
        if (listener != null) {
          listener.onIdeasLoaded(false, null, targetPage, 0, false);
        }
        currentRequest = null;
      }
      
      @Override
      public void onHttpEvent(HttpRequestTask task, int event, Object result) {}
    };
    currentRequest.setListener(callback);
    currentRequest.get(requestUrl);
  }
  
  @Override
  public int getIdeaCount(int ideaType, Double startPct, Double endPct) {
    int total;
    // With the idea switch on and a book id, the server count is used: if it is zero only the
    // local count applies, otherwise the ideaCounter's remote-flagged count is added to it.
    if ((SPHelper.getInstance().isIdeaSwitchOn()) && (bookItem.mBookID != 0)) {
      int serverTotal = countServerIdeas(ideaType, startPct, endPct);
      if (serverTotal == 0) {
        total = countLocalIdeas(ideaType, startPct, endPct);
      } else {
        int localTotal = countRemoteIdeas(ideaType, startPct, endPct);
        total = localTotal + serverTotal;
      }
    } else {
      total = countLocalIdeas(ideaType, startPct, endPct);
    }
    return total;
  }
  
  @Override
  protected int countLocalIdeas(int ideaType, Double startPct, Double endPct) {
    // setIdeaCounter must have been called first; false selects the local count, and
    // countRemoteIdeas passes true.
    return ideaCounter.count(ideaType, startPct, endPct, false);
  }
  
  @Override
  protected int countRemoteIdeas(int ideaType, Double startPct, Double endPct) {
    return ideaCounter.count(ideaType, startPct, endPct, true);
  }
  
  @Override
  protected int countFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> source, int ideaType, Double startPct, Double endPct) {
    // Sums one idea type's per-percent counts whose key lies in (endPct*100, startPct*100].
    // Example: keys 10, 30 and 50 with startPct 0.5 and endPct 0.2 add the counts at 30 and 50; 10
    // is below the range and 50 is the included upper bound.
    if (source == null) {
      return 0;
    }
    ConcurrentHashMap<Double, Integer> typeMap = (ConcurrentHashMap)source.get(Integer.valueOf(ideaType));
    if (typeMap == null) {
      return 0;
    }
    int total = 0;
    Iterator<Double> arrIter = typeMap.keySet().iterator();
    
    Integer val;
    while (arrIter.hasNext()) {
      Double pct = arrIter.next();
      if ((pct != null) && (pct.doubleValue() > endPct.floatValue() * 100.0F) && (pct.doubleValue() <= startPct.doubleValue() * 100.0D)) {
        val = typeMap.get(pct);
        total += val != null ? val.intValue() : 0;
      }
    }
    return total;
  }
  
  @Override
  protected ArrayList<LocalIdeaBean> loadLocalIdeas(int ideaType, Double startPct, Double endPct) {
    // The DAO gets the raw fractions, unscaled, and the book's mID rather than mBookID; a null
    // result stays null, otherwise the beans are copied into a LocalIdeaBean list.
    ArrayList<PercentIdeaBean> found = PercentIdeaDao.getInstance().findByBookChapterPercent(bookItem.mID, ideaType, endPct.doubleValue(), startPct.doubleValue());
    ArrayList<LocalIdeaBean> result = null;
    if (found != null) {
      result = new ArrayList();
      result.addAll(found);
    }
    return result;
  }
  
  @Override
  protected ArrayList<TopicIdea> loadRemoteNotes(int ideaType, Double startPct, Double endPct) {
    // Reads the cached server ideas for the range, scaled to 0–100 like the keys written in
    // transform.
    return ServerIdeaTable.getInstance().findByChapterRange(bookItem.mBookID, Integer.valueOf(ideaType), Double.valueOf(endPct.doubleValue() * 100.0D), Double.valueOf(startPct.doubleValue() * 100.0D));
  }
  

  // Comma-separated percent keys of the current page whose counts still have ideas left to load
  @Override
  protected String buildValue(int ideaType, Double startPct, Double endPct, int targetPage, int perPage)
  {
    if ((counts == null) || (counts.getCountMap() == null) || (startPct == null)) {
      return null;
    }
    ConcurrentHashMap<Double, Integer> percentData = (ConcurrentHashMap)counts.getCountMap().get(Integer.valueOf(ideaType));
    if (percentData == null) {
      return null;
    }
    // Computed once per walk; fetchIdeas resets pageTotal to -1 on page 1.
    if (pageTotal == -1) {
      pageTotal = computePageCount(percentData, startPct, endPct);
    }
    // Once the batches already loaded (loadCount - 1 times perPage) reach the page's largest
    // count, every key on the page is used up, so the walk moves to the next page at batch 1.
    // Example: with boundary 35 and perPage 20, the third call has loadCount 3, 40 >= 35, and
    // advances.
    if ((currentPage - 1 < pageBoundaries.size()) && ((loadCount - 1) * perPage >= pageBoundaries.get(currentPage - 1).doubleValue())) {
      loadCount = 1;
      currentPage += 1;
    }
    // Past the last page, or with no keys in range (pageTotal 0), an empty string ends the walk.
    if (currentPage > pageTotal) { return "";
    }
    // Keys come in the map's own iteration order, not sorted; the pages match computePageCount
    // because both walk the same map in the same way.
    Iterator<Double> iter = percentData.keySet().iterator();
    int skipCount = 0;
    StringBuffer ids = new StringBuffer();
    int selectedCount = 1;
    // selectedCount starts at 1, so at most pageSize in-range keys are examined per page.
    while ((iter.hasNext()) && (selectedCount <= pageSize)) {
      Double pct = iter.next();
      if ((pct.doubleValue() > endPct.floatValue() * 100.0F) && (pct.doubleValue() <= startPct.doubleValue() * 100.0D)) {
        ++skipCount;
        // Skips the in-range keys of earlier pages; with pageSize 14, page 2 skips the first 14.
        if (skipCount > pageSize * (currentPage - 1))
        {

          // BigDecimal writes a whole-number key without a trailing .0, so 25.0 is sent as 25.
          BigDecimal num = new BigDecimal(pct.doubleValue());
          // A key is listed only while its count exceeds what earlier batches fetched: with
          // perPage 20 and loadCount 2, a key with 15 ideas is left out and one with 30 is kept,
          // though both still use a slot on the page.
          if (percentData.get(Double.valueOf(pct.doubleValue())).intValue() > (loadCount - 1) * perPage) {
            ids.append(String.valueOf(num));
            ids.append(",");
          }
          ++selectedCount;
        }
      }
    }
    
    if (TextUtils.isEmpty(ids.toString())) { return "";
    }
    // Drops the trailing comma.
    if (ids.length() > 1) {
      ids.deleteCharAt(ids.length() - 1);
    }
    return ids.toString();
  }
  
  @Override
  protected String getPageParam() {
    // The batch number within the current page, not currentPage, is sent as the page parameter.
    return String.valueOf(loadCount);
  }
  
  @Override
  protected boolean isNoteVisible(int ideaType, Double pct, String title) {
    // Visibility depends only on whether the DAO finds an entry for the title; the type and
    // percent are not used.
    return PercentIdeaDao.getInstance().existsByUniqueCheck(title);
  }
  
  public void getDeviceType() {
    // Called before each fetch and by stopLoading.
    if (currentRequest != null) {
      currentRequest.cancel();
      currentRequest = null;
    }
  }
  
  // Groups the matching percent keys into pages of pageSize, storing each page's largest count
  private int computePageCount(ConcurrentHashMap<Double, Integer> data, Double startPct, Double endPct) {
    if (data == null) {
      return 0;
    }
    int selectedCount = 0;
    double runningMax = 0.0D;
    // Boundaries are rebuilt from scratch for each walk.
    pageBoundaries.clear();
    Iterator<Double> iter = data.keySet().iterator();
    

    for (;;) { if (!iter.hasNext()) {
        // A partial last page still gets a boundary. Example: 30 in-range keys with pageSize 14
        // close pages at keys 14 and 28, the last 2 keys form a third page, and 3 is returned;
        // with no keys in range, 0 is returned.
        if (selectedCount % pageSize != 0) {
          pageBoundaries.add(Double.valueOf(runningMax));
        }
        return pageBoundaries.size();
      }
      Double pct = iter.next();
      if ((pct.doubleValue() > endPct.doubleValue() * 100.0D) && (pct.doubleValue() <= startPct.doubleValue() * 100.0D)) {
        ++selectedCount;
        if (runningMax < data.get(Double.valueOf(pct.doubleValue())).intValue()) {
          runningMax = data.get(Double.valueOf(pct.doubleValue())).intValue();
        }
        
        if (selectedCount % pageSize == 0) {
          pageBoundaries.add(Double.valueOf(runningMax));
          // Resetting after each full page keeps each boundary to its own page's maximum.
          runningMax = 0.0D;
        }
      }
    }
  }
  
  @Override
  public void stopLoading() {
    super.stopLoading();
    // Also cancels the in-flight percent request.
    getDeviceType();
  }
}
