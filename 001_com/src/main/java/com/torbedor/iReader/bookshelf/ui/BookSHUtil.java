/*
 * Shared static helpers for the bookshelf UI. It holds SQL strings over the shelfitem, booklist
 * and book_ext tables, which callers run elsewhere; a query with "?" needs one bound argument, a
 * class or folder name. It also has touch geometry checks, a view-detach helper, sort-mode and
 * download-state checks, and the folder panel height. sendShelfCommand sends a network command and
 * passes the JSON body of the reply to script. TOUCH_SLOP and UPDATE_RESULT_KEY are computed from
 * APP.getAppContext() when the class is first loaded, so the application context must exist before
 * any member of this class is used.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.net.HttpChannel;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 书架公用方法。</br> 
 * 1.书架sql语句。</br> 
 * 2.判断操作是否在控件范围内方法等。</br>  
 *  
 */
public class BookSHUtil
{

    /**
     * 第一个标记位的值
     **/
    public static final int ONE_FLAG = 1;
    /**
     * 第五个标记位的值
     **/
    public static final int SIXTEEN_FLAG = 16;

    /**
     * Numerically equal to ONE_FLAG | SIXTEEN_FLAG (1 | 16 = 17), so a value holding both of those
     * bits compares equal to this constant.
     */
    public static final int SEVENTEEN_FLAG = 17;

    public static final String CURRENT_SORT_KEY = "currentSort";

    /*sql语句*/
    /**
     * 书架上所有的书和文件夹
     */
    public static final String SQL_SHELF_ITEMS = "select * from shelfitem "
            + "where "
            + "shelfItemType <> 3"
            + " and shelfItemType <> 4"
            + " and shelfItemOrder <> 100000000"
            + " order by shelfItemOrder";
    /**
     * 书架上所有的书和文件夹，包含booklist表和book_ext表内容
     */
    public static final String SQL_SHELF_ITEMS_WITH_BOOK_EXT = "select * from shelfitem x "
            + " left join booklist y "
            + " on x.shelfItemId=y.id"
            + " left join book_ext z "
            + " on y.id= z.book_list_id"
            + " where "
            + "shelfItemType <> 3"
            + " and shelfItemOrder <> 100000000"
            + " order by shelfItemOrder";
    /**
     * 文件夹内所有的书，按文件夹内顺序排序
     */
    public static final String SQL_FOLDER_ITEMS_SORT_BY_ORDER = "select * from shelfitem x "
            + " left join booklist y "
            + " on x.shelfItemId= y.id"
            + " left join book_ext z "
            + " on y.id= z.book_list_id"
            + " where "
            + "shelfItemType = 3"
            + " and shelfItemType <> 4"
            + " and shelfItemOrder <> 100000000"
            + " order by shelfItemOrderInFolder";
    /**
     * 某分类下所有的书
     */
    public static final String SQL_FOLDER_ITEMS_BY_CLASS = "select * from shelfitem x "
            + " left join booklist y "
            + " on x.shelfItemId= y.id"
            + " left join book_ext z "
            + " on y.id= z.book_list_id"
            + " where "
            + "shelfItemType = 3"
            + " and "
            + "shelfItemType = 3"
            + " and "
            + "shelfItemOrder <> 100000000"
            + " and shelfItemClass=?"
            + " order by shelfItemOrderInFolder";

    /**
     * Returns only rows with shelfItemType 1, in shelf order, with no join, so no booklist columns
     * are present; SQLite accepts "==" the same as "=".
     */
    public static final String SQL_FOLDER_ONLY = "select * from shelfitem "
            + "where "
            + "shelfItemType == 1"
            + " order by shelfItemOrder";
    /**
     * 按拼音排序的所有书和文件夹
     */
    public static final String SQL_SORT_BY_PINYIN = " select shelfItemId , shelfItemType , shelfItemClass , id , name , "
            + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a "
            + " left join booklist b  on shelfItemId == id"
            + " order by  sortpinyin ";
    /**
     * 按拼音排序, 文件夹在前 的所有书和文件夹
     */
    public static final String SQL_SORT_BY_TYPE_AND_PINYIN = " select shelfItemId , shelfItemType , shelfItemClass , id , name , "
            + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a "
            + " left join booklist b  on shelfItemId == id"
            + " order by shelfItemType desc  ,  sortpinyin ";
    /**
     * 按阅读时间排序的所有书和文件夹
     */
    public static final String SQL_SORT_BY_TIME = " select shelfItemId , shelfItemType , shelfItemClass , id , "
            + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin ,"
            + " case when shelfItemType = 1 then  b.readlasttime"
            + " else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc "
            + " limit 1 offset 0 ) end as time "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a "
            + " left join booklist b  on shelfItemId == id"
            + " order by  time desc , sortpinyin";

    /**
     * The filter bookid == 0 is on a booklist column of the left join. A type 1 shelf row with no
     * matching booklist row therefore has NULL bookid and is dropped, so the join behaves like an
     * inner join here. The result columns are shelfItemId, shelfItemType, shelfItemClass, id, name
     * and ext_txt3.
     */
    public static final String SQL_NO_BOOK_FOLDERS = " select shelfItemId"
            + " , shelfItemType"
            + " , shelfItemClass"
            + " , id"
            + " , name"
            + " , ext_txt3 from "
            + " (select * from shelfitem"
            + " where shelfItemType"
            + " == 1 )"
            + "  a "
            + " left join booklist b "
            + " on shelfItemId"
            + " == id"
            + " where bookid == 0"
            + " order by ext_txt3";

    /**
     * 所有的分类和书
     */
    public static final String SQL_SORT_BOOKS_AND_FOLDERS = " select shelfItemId"
            + " , shelfItemType"
            + " , shelfItemClass"
            + " , id"
            + " , name"
            + " , "
            + " case when shelfItemType = 1 then "
            + " b.ext_txt3"
            + " else a.item_ext_txt1"
            + " end as sortpinyin  from "
            + " (select * from shelfitem where "
            + "shelfItemType == 1"
            + " or "
            + "shelfItemType == 2 )"
            + "  a "
            + " left join booklist b "
            + " on shelfItemId == id"
            + " where "
            + " case when shelfItemType = 1 then bookid != 0 else"
            + " shelfItemType == 2 end "
            + " order by  sortpinyin ";
    /**
     * 所有的分类和书
     */
    public static final String SQL_FOLDERS_AND_BOOKS = "select * from shelfitem where "
            + "shelfItemType"
            + " == "
            + "1"
            + " OR "
            + "shelfItemType"
            + " == 2";

    /**
     * 某分类下的所有的书，按拼音排序
     */
    public static final String SQL_BOOKS_IN_CLASS_BY_PINYIN = "select "
            + "id"
            + " , "
            + "name"
            + " , "
            + "ext_txt3"
            + " from "
            + "booklist"
            + " where "
            + "class"
            + " == ?  "
            + "order by "
            + "ext_txt3 , readlasttime desc ";
    /**
     * 某分类下的所有的书，按最后阅读时间排序
     */
    public static final String SQL_BOOKS_IN_CLASS_BY_TIME = "select "
            + "id"
            + " , "
            + "name"
            + " , "
            + "readlasttime"
            + " from "
            + "booklist"
            + " where "
            + "class"
            + " == ?  "
            + "order by "
            + "readlasttime desc  , ext_txt3";

    /**
     * 某分类下bookid为0的书，不含type为13的
     */
    public static final String SQL_BOOKS_NO_BOOK_ID = "select "
            + "id"
            + " , "
            + "name"
            + " , "
            + "bookid"
            + " from "
            + "booklist"
            + " where "
            + "class"
            + " == ?  "
            + " and "
            + "bookid == 0 "
            + " and type != 13"
            + " order by ext_txt3";

    /**
     * 某分类下bookid不为0的书
     */
    public static final String SQL_BOOKS_WITH_BOOK_ID = "select "
            + "id"
            + " , "
            + "name"
            + " , "
            + "bookid"
            + " from "
            + "booklist"
            + " where "
            + "class"
            + " == ?  "
            + " and "
            + "bookid != 0 "
            + " order by ext_txt3";

    /**
     * Returns only shelfItemType 2 rows; with no order by clause, SQLite decides the row order.
     */
    public static final String SQL_SHELF_BOOKS_ONLY = "select  * from shelfitem where "
            + "shelfItemType == 2";

    /**
     * Straight-line Euclidean distance between two points; for example (0,0) and (3,4) give sqrt(9
     * + 16) = 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Determines whether the given positions are close enough to be
     * considered equal <p/>
     */
    public static boolean isWithinTouchSlop(float x1, float y1, float x2, float y2) {
        // Tests each axis on its own, so the allowed area is a square, not a circle. With a slop
        // of 8, offsets of 6 and 6 count as within slop even though distance() would give about
        // 8.49.
        if (Math.abs(x1 - x2) > TOUCH_SLOP || Math.abs(y1 - y2) > TOUCH_SLOP) {
            return false;
        }

        return true;
    }

    /**
     * Device-scaled touch slop in pixels, read once from the app context's ViewConfiguration when
     * the class is loaded; isWithinTouchSlop compares against it.
     */
    public static final int TOUCH_SLOP = ViewConfiguration.get(APP.getAppContext())
            .getScaledTouchSlop();

    /*** 更新结果的键 **/
    public static final String UPDATE_RESULT_KEY = "update_result" + Device.APP_UPDATE_VERSION + APP
            .getAppContext().getPackageName();


    private static final String SQL_SORT_BASE = " select shelfItemId , shelfItemType , shelfItemClass , id , name , "
            + " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a "
            + " left join booklist b  on shelfItemId == id";

    public BookSHUtil() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * A null view is a no-op. The parent, if there is one, must be a ViewGroup, otherwise the cast
     * throws ClassCastException.
     */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // A view that is not attached has a null parent, so nothing is removed.
        if (parent != null) {
            parent.removeView(view);
        }
    }

    public static boolean isTimeSort() {
        // Returns true only when the read config's bookshelf sort mode equals 3; any other value
        // counts as not a time sort.
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode == 3;
    }


    /**
     * A null item is ignored.
     */
    public static void refreshDownloadState(BookItem2 itemBook) {
        if (itemBook == null) {
            return;
        }
        // Overwrites isDirty both ways: true when the download manager currently holds the item's
        // uuid, false otherwise.
        itemBook.isDirty = FileDownloadManager.getInstance().isContainBook(itemBook.uuid);
    }



    /**
     * Height is the sign_layout_height dimension plus 26dp in free mode, or plus 30dp otherwise.
     * For example, with a 100px dimension and dipToPixel2 giving 52 and 60, the result is 152 or
     * 160.
     */
    public static int getFolderPanelHeight() {
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return APP.getResources().getDimensionPixelSize(R.dimen.sign_layout_height) +
                    Util.dipToPixel2(26);
        } else {
            return APP.getResources().getDimensionPixelSize(R.dimen.sign_layout_height) +
                    Util.dipToPixel2(30);
        }
    }

    /**
     * Sends cmd to the server as the dk parameter and handles the reply on the listener below. The
     * method never shows a progress dialog, but both handled outcomes hide one.
     */
    public static void sendShelfCommand(String cmd) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public <T> void onHttpEvent(int event, Object obj, Object... owner) {
                // Only event 0, a network failure that shows a toast, and event 5, a response
                // whose text is in obj, are handled; any other event is ignored.
                switch (event) {
                    case 0:
                        PluginRely.hideProgressDialog();
                        PluginRely.showToast("网络异常，稍后重试");
                        break;
                    case 5:
                        PluginRely.hideProgressDialog();
                        try {
                            // If the reply is not JSON or has no integer "code", a JSONException
                            // is caught and printed. The dialog is already hidden, but no toast is
                            // shown.
                            JSONObject jsonObject = new JSONObject(String.valueOf(obj));
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.optString("msg");
                            // On code 0, the "body" object is passed as a JSON string to the
                            // JavaScript command hook; a missing body does nothing. Any other code
                            // shows "msg" as a toast, and optString gives "" when msg is absent.
                            if (code == 0) {
                                JSONObject bodyObject = jsonObject
                                        .optJSONObject("body");
                                if (bodyObject != null) {
                                    PluginRely.invokeJavascriptActionDoCommend(bodyObject.toString());
                                }
                            } else {
                                PluginRely.showToast(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        };
        // cmd is appended after "dk=" exactly as given, then the URL is passed through
        // PluginRely.appendURLParam before the request.
        String url = PluginRely.URL_BASE_PHP + "/webintf/api/cmd?dk=" + cmd;
        // Uses the NET_ONLY request type, so each call goes to the network instead of a cache; the
        // final argument is null.
        PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(),
                PluginRely.appendURLParam(url), listener, null);

    }
}
