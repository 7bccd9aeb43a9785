/*
 * Shows a category picker, turns the chosen categories into a server request for matching books,
 * listen books and albums, and after a fixed delay adds the results to the bookshelf and closes.
 * Control moves from the category fragment, or message 920020, to onCategoriesSelected, which
 * swaps in the loading fragment, calls loadCategories and requestChannels, and schedules message
 * 180. The response goes through onResponse and parseCategoryJson, which refill the shared books
 * list. Message 180 then runs commitSelection, which compares selectedIds with books and passes
 * the result to applySelection. The categories field ties each response to the latest request, and
 * the iReader_version preference written on finish is also read by loadCategories.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.AppVersionRecorder;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.cartoon.CartoonRecordUpdater;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import app.readorder.OrderDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBookActivity extends ActivityBase {
  /**
   * Package-visible ids that commitSelection compares against the fetched books;
   * parseInternalBooks runs just before that comparison and gives its SAX handler this activity.
   */
  ArrayList<Integer> selectedIds;
  private HttpEventListener httpCallback = new ChannelCallback(this);
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;
  private SelectCategoryFragment categoryFragment;
  private SelectLoadingFragment loadingFragment;
  /**
   * Written by parseCategoryJson and read by commitSelection; iterating a CopyOnWriteArrayList
   * walks a snapshot, so a clear or add during the loop cannot throw
   * ConcurrentModificationException.
   */
  private List<BookItem2> books;
  /**
   * Comma-separated category list of the latest request; parseCategoryJson ignores any response
   * whose categories value differs from it.
   */
  private String categories;
  public static final int TYPE_BOOK = 1;
  public static final int TYPE_LISTEN_BOOK = 2;
  public static final int TYPE_ALBUM = 3;
  private static final int REQUEST_SELECT = 1190;
  long requestTime;

  /**
   * Message 180 fires this long after a selection whether or not the response has arrived; if
   * books is still empty then, nothing is downloaded and no book is deleted.
   */
  public static final int LOAD_DELAY_MS = 3150;

  public static class PrefKeys {
    public static final String CHANNEL = "channel";
    public static final String CHANNEL_ID = "channel_id";
    public static final String GENDER = "gender";
    public static final String PREFER = "prefer";
    public static final String PREFER_ID = "preferId";
    public static final String VERSION_ID = "version_id";
    public static final String USER_NAME = "user_name";
    public static final String ZYEID = "zyeid";
    public static final String ZYSID = "zysid";
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_book);
    getWindow().getDecorView().setBackgroundDrawable(null);
    initData();
  }

  private void initData() {
    selectedIds = new ArrayList<Integer>();
    books = new CopyOnWriteArrayList();
    initFragments();
    BEvent.event("loading_new");
  }

  private void initFragments() {
    categoryFragment = new SelectCategoryFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(SelectCategoryFragment.ENTER_FROM, SelectCategoryFragment.STATE_SHOWN);
    categoryFragment.setArguments(bundle);
    loadingFragment = new SelectLoadingFragment();
    fragmentManager = getSupportFragmentManager();
    commitCategoryFragment();
  }

  private void commitCategoryFragment() {
    fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container, categoryFragment);
    // commitAllowingStateLoss does not throw if the activity has already saved its state, but the
    // swap can then be lost when the activity is restored.
    fragmentTransaction.commitAllowingStateLoss();
  }

  private void requestChannels(String categories) {

    ChannelManager.getInstance().fetchChannelData("&categories=" + categories);
  }

  private void loadCategories(String categories) {
    // Requests again for a null or changed category list, or for the same list when nothing was
    // parsed and iReader_version was never stored; the same non-empty list with books already
    // parsed makes no request.
    if (categories == null || !categories.equals(this.categories) || (!hasBooks() && TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", "")))) {
      // Set before the request goes out so that parseCategoryJson accepts only the response to
      // this list.
      this.categories = categories;
      books.clear();
      HttpChannel httpChannel = new HttpChannel();
      Map<String, String> packageParams = new HashMap<String, String>();
      packageParams.put("categories", categories);
      packageParams.put("usr", Account.getInstance().getUserName());
      PluginRely.addSignParam(packageParams);
      // The request always sends sex as 1.
      int sex = 1;
      packageParams.put("sex", String.valueOf(sex));
      LOG.I("LOG", "categories:" + categories);
      httpChannel.setListener(httpCallback);
      httpChannel.get(URL.appendURLParam(URL.URL_GET_BOOK_CLASSFY_V721 + Util.getUrledParamStr(packageParams)));
      requestTime = System.currentTimeMillis();
    }
  }

  private boolean hasBooks() {
    return (books != null) && (books.size() > 0);
  }

  private void commitSelection() {
    // Written here and again in finish, which this method calls at its end.
    SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
    AppVersionRecorder.record(2, Device.APP_UPDATE_VERSION);
    // Runs before the matching loop so the handler has this activity when selectedIds is read
    // below.
    parseInternalBooks();
    List<Integer> ibooksInteger = new ArrayList<Integer>();//选中但未在返回列表中找到的id
    List<BookItem2> selected = new ArrayList<BookItem2>();//被选中了的
    // Copy of every fetched item; applySelection removes the matched ones from it.
    List<BookItem2> selectedCopy = new ArrayList<BookItem2>();
    if (books.size() > 0) {
      for (BookItem2 bookItem2 : books) {
        selectedCopy.add(bookItem2);
      }
    }
    if (selectedIds.size() > 0) {
      for (int id : selectedIds) {
        // With no fetched books the flag starts true, so no id is ever treated as unmatched; with
        // books present, an id such as 7 that no item carries is added to ibooksInteger.
        boolean isIbooksId = selectedCopy.size() == 0;
        for (BookItem2 bookItem2 : selectedCopy) {
          if (bookItem2.bookId == id) {
            selected.add(bookItem2);
            isIbooksId = true;
            break;
          }
        }
        if (!isIbooksId) {
          ibooksInteger.add(id);
        }
      }
    }
    // Arguments are the unmatched ids, the matched items and the copy of all fetched items, in
    // that order.
    applySelection(ibooksInteger, selected, selectedCopy);
    reportSexuality();
    finish();

  }

  private void stopLoading() {
    if (loadingFragment != null) {
      loadingFragment.finishLoading();
    }
  }

  /**
   * After the first loop the third list holds only fetched items whose ids were not matched in
   * selectedIds, and those are the items added to the shelf below; unmatched ids are deleted only
   * when the internal book list contains them.
   */
  private void applySelection(List<Integer> toRemove, List<BookItem2> toBeRemoved, List<BookItem2> selected) {
    if (toBeRemoved != null && toBeRemoved.size() > 0) {
      for (int i = 0; i < toBeRemoved.size(); i++) {
        selected.remove(toBeRemoved.get(i));
      }
    }

    // 选中但服务端未返回的书，若已在书架中则删除
    if (toRemove != null && toRemove.size() > 0) {
      List<Integer> bookIDs = InternalBookManager.getInstance().getBookIds();
      for (int i = 0; i < toRemove.size(); i++) {
        int bookId = (int) toRemove.get(i);
        if (bookIDs != null && bookIDs.contains(bookId)) {
          DBAdapter.getInstance().deleteBookByBookId(bookId);
        }
      }
    }

    // Walks from the last item to the first, so items are queued in reverse of server order.
    for (int i = selected.size() - 1; i >= 0; i--) {
      BookItem2 bookItem = selected.get(i);
      String fileName;
      switch (bookItem.type) {
        case TYPE_BOOK: {
          // Items with resourceType 2 only get a record through CartoonRecordUpdater and skip the
          // name check and download below.
          if (bookItem.resourceType == 2) {
            CartoonRecordUpdater.updateRecord(String.valueOf(bookItem.bookId), 1, 1, FILE.getNameNoPostfix(bookItem.name), 1, false, null);
          } else {
            if (!TextUtils.isEmpty(bookItem.name)) {
              try {
                // bookType 1 books are queued as a chapter-pack download from chapter 1 with
                // endIndex -1 instead of a whole-file download.
                if (bookItem.bookType == 1) {
                  ChapPackFeeInfo chapOrderInfo = new ChapPackFeeInfo();
                  chapOrderInfo.bookName = bookItem.name;
                  chapOrderInfo.bookId = bookItem.bookId;
                  chapOrderInfo.downloadURL = bookItem.downloadUrl;
                  chapOrderInfo.startIndex = 1;
                  chapOrderInfo.endIndex = -1;
                  BookCatalog catalog = new BookCatalog();
                  catalog.bookId = bookItem.bookId;
                  catalog.bookType = bookItem.bookType;
                  OrderDispatcher.getInstance().postChapPackDownload(catalog, 5, chapOrderInfo);
                } else {
                  // The URL-decoded name is appended to the book directory, so a name that decodes
                  // to something like "../x" would resolve outside it; the check below rejects
                  // that.
                  fileName = PATH.getBookDir() + URLDecoder.decode(bookItem.name, "utf-8");
                  if (!isInsideDir(PATH.getBookDir(), fileName)) {
                    throw new IllegalArgumentException("invalid book file name: " + bookItem.name);
                  }
                  HashMap<String, Object> map = new HashMap<String, Object>();
                  map.put("getDRMAuth", false);
                  map.put("bookVersion", 0);
                  map.put("resourceName", bookItem.resourceName);
                  map.put("resourceId", bookItem.resourceId);
                  map.put("resourceType", bookItem.resourceType);
                  map.put("resourceVersion", bookItem.resourceVersion);
                  map.put("notShowToast", true);
                  DownloadManager.getInstance().startBookDownload(bookItem.bookId, fileName, 0, "", bookItem.downloadUrl, map);
                }
              } catch (Exception e) {
                LOG.E("log", e.getMessage());
              }
            }
          }
          break;
        }
        case TYPE_LISTEN_BOOK: {
          HashMap<String, String> args = new HashMap<String, String>();
          args.put("type", String.valueOf(26));
          args.put("albumId", String.valueOf(bookItem.bookId));
          args.put("albumName", bookItem.name);
          PluginRely.add2Bookshelf(args);
          break;
        }
        case TYPE_ALBUM: {
          HashMap<String, String> args = new HashMap<String, String>();
          args.put("type", String.valueOf(27));
          args.put("albumId", String.valueOf(bookItem.bookId));
          args.put("albumName", bookItem.name);
          PluginRely.add2Bookshelf(args);
          break;
        }
      }
    }
  }

  /**
   * Compares canonical paths, so "/books/../x" becomes "/x" before the test; adding the separator
   * stops "/books2/a" passing as inside "/books", and the directory itself does not count as
   * inside.
   */
  private static boolean isInsideDir(String dir, String path) throws IOException {
    String base = new File(dir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  /**
   * Synchronized and clearing first, so a stale response, whose categories do not match, leaves
   * books empty rather than holding old items.
   */
  private synchronized void parseCategoryJson(String data) {
    try {
      books.clear();
      JSONObject jRoot = new JSONObject(data);
      String categories = jRoot.getString("categories");
      if (this.categories != null && this.categories.equals(categories)) {
        JSONArray jBooks = jRoot.getJSONArray("books");
        parseBookList(jBooks, books);
        // getJSONArray throws when a key is missing; the catch then keeps whatever items were
        // already added, such as the books parsed just before.
        JSONArray jLisBooks = jRoot.getJSONArray("lis_books");
        parseBriefList(jLisBooks, books, TYPE_LISTEN_BOOK);
        JSONArray jAlbums = jRoot.getJSONArray("albums");
        parseBriefList(jAlbums, books, TYPE_ALBUM);
      }

    } catch (JSONException e) {
      LOG.E("log", e.getMessage());
    }
  }

  private void parseBriefList(JSONArray jsonArray, List<BookItem2> target, int type) {
    for (int i = 0; i < jsonArray.length(); i++) {
      BookItem2 item = new BookItem2();
      JSONObject jsonObject = jsonArray.optJSONObject(i);
      item.type = type;
      item.bookId = jsonObject.optInt("bk_id");
      item.name = jsonObject.optString("bk_name");
      target.add(item);
    }
  }

  private void parseBookList(JSONArray jBooks, List<BookItem2> target) throws JSONException {
    // A null books array counts as empty; a non-object element makes getJSONObject throw, which
    // parseCategoryJson catches.
    int n = jBooks == null ? 0 : jBooks.length();
    for (int i = 0; i < n; i++) {
      JSONObject jBook = jBooks.getJSONObject(i);
      if (jBook != null) {
        BookItem2 item = new BookItem2();
        item.type = TYPE_BOOK;
        item.bookId = jBook.optInt("bk_id");
        item.bookType = jBook.optInt("bk_type");
        item.downloadUrl = jBook.optString("bk_url");
        item.name = jBook.optString("file_name");
        item.epubSerial = jBook.optInt("is_epub_serial") == 1;
        // The optional bk_catalog object gives resourceType, and its data child gives the resource
        // name, id and version passed to the download in applySelection.
        JSONObject version = jBook.optJSONObject("bk_catalog");
        if (version != null) {
          JSONObject body = version.optJSONObject("data");
          item.resourceType = version.optInt("type");
          if (body != null) {
            item.resourceName = body.optString("genreName");
            item.resourceId = body.optInt("genreId");
            item.resourceVersion = body.optInt("orderId");
          }
        }
        target.add(item);
      }
    }
  }

  /**
   * Package-visible so code outside this class can hand over a response body; only code 0 is
   * parsed, and a missing code reads as -1.
   */
  final void onResponse(String body) {
    try {
      JSONObject packet = new JSONObject(body);
      int errCode = packet.optInt("code", -1);
      if (errCode == 0) {
        // body is a string holding its own JSON, parsed again in parseCategoryJson.
        String data = packet.optString("body");
        parseCategoryJson(data);
      }
    } catch (JSONException e) {
      LOG.E("log", e.getMessage());
    }
  }

  private void parseInternalBooks() {
    InputStream stream = null;
    try {
      stream = APP.getAppContext().getResources().openRawResource(R.raw.internal_books);
      SAXParserFactory.newInstance().newSAXParser().parse(stream, new InternalBooksHandler(this));
    } catch (Exception e) {
      LOG.E("log", e.getMessage());
    } finally {
      // Close errors are ignored because parsing has already finished or failed.
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
    }
  }

  private void reportSexuality() {
    ArrayMap<String, String> param = new ArrayMap<String, String>();
    int sexuality = 0;
    param.put("sex", String.valueOf(sexuality));
    BEvent.event("loading_sexuality", param);
  }

  @Override public void onBackPressed() {
    // Back is forwarded only when a cover fragment is on top; otherwise it is ignored and super is
    // not called, so Back never closes this screen.
    if (getCoverFragmentManager().getTopFragment() != null) {
      getCoverFragmentManager().onBackPress();
    }
  }

  @Override public void finish() {
    // Every way out of the activity through finish stores the app update version, whether or not
    // commitSelection ran.
    SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
    AppVersionRecorder.record(2, Device.APP_UPDATE_VERSION);
    super.finish();
  }



  /**
   * 不显示启动广告
   * */
  @Override protected boolean isSupportStartShowAd() {
    return false;
  }

  @Override protected void setCurrAcvitity() {
  }

  /**
   * 屏蔽拖动返回
   * */
  @Override protected boolean isEnableGuesture() {
    return false;
  }

  /**
   * Bit n counted from 1 at the lowest bit marks category n; for example 21, binary 10101, yields
   * "1,3,5,".
   */
  public void onCategoriesSelected(int categories) {

    StringBuilder stringBuilder = new StringBuilder();
    int index = 1;
    int selected = categories;
    // 将位掩码转成以逗号分隔的分类序号
    while (selected > 0) {
      if ((selected & 1) == 1) {
        stringBuilder.append(index);
        stringBuilder.append(",");
      }
      selected = selected >> 1;
      index = index + 1;
    }
    {
      // The loading fragment is shown even when the mask was empty.
      fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.fragment_container, loadingFragment);
      fragmentTransaction.commitAllowingStateLoss();
    }

    // With no categories no request is sent, but message 180 is still scheduled, so the flow still
    // commits and finishes.
    if (stringBuilder.length() > 0) {
      // Drops the trailing comma, turning "1,3,5," into "1,3,5".
      stringBuilder.deleteCharAt(stringBuilder.length() - 1);
      loadCategories(stringBuilder.toString());
      requestChannels(stringBuilder.toString());
    }
    getHandler().sendEmptyMessageDelayed(180, LOAD_DELAY_MS);

  }

  @Override protected void initToolbar() {

  }

  @Override public boolean handleMessage(Message msg) {
    boolean dealt = false;

    switch (msg.what) {
      case 180: {
        stopLoading();
        commitSelection();
        dealt = true;
        break;
      }
      case 920020:
      {
        // obj is unboxed from an Integer; the category fragment's skip item sends 31 here.
        if(msg.obj!=null){
          onCategoriesSelected((int) msg.obj);
        }
        dealt = true;
      }
    }
    // Unhandled messages fall through to the base handler.
    return dealt || super.handleMessage(msg);
  }
}
