/*
 * Links a book's reading and listening editions and opens the counterpart. loadRelation answers
 * from the RelationDao cache when a fresh row exists; otherwise it fetches the relation from the
 * server, replaces the stored row and hands the result to RelationCallback. handleRelation then
 * compares the caller's own type with the stored relation type and opens one of several targets: a
 * local reader, the player activity, an online detail page, or a command returned by
 * openVoiceBook. fetchReadSecret is a separate two-step chain: a key request whose encStr feeds a
 * second request, and that request's raw body is run as a JavascriptAction command.
 */
package app.relation;

import android.app.Activity;
import android.content.Intent;

import app.relation.db.RelationDao;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.DefaultJsonCallback;
import com.torbedor.iReader.idea.HttpJsonChannel;
import com.torbedor.iReader.idea.ResponseWrapper;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ReadSecretKey;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 听读互通
 *
 */
public class RelationManager {

    /**
     * Created lazily by getInstance and kept for the life of the process; the class holds no other
     * state.
     */
    private static RelationManager instance;

    /**
     * These codes act as bit flags: read is 1, listen is 2, and TYPE_ALL is their OR, 3.
     * handleRelation XORs them together, so changing any of these values changes where it routes.
     */
    public static final int TYPE_READ = 1;
    public static final int TYPE_LISTEN = 2;
    public static final int TYPE_ALL = 3;
    public static final int TYPE_OTHER = 4;
    public static final int TYPE_OTHER_READ = 5;
    public static final int TYPE_OTHER_LISTEN = 6;

    //2小时过期
    public static final int EXPIRE_MILLIS = 2 * 60 * 60 * 1000;
    
    private RelationManager() {
        
    }
    
    /**
     * The second null test inside the lock stops two threads that both passed the first test from
     * each building an instance.
     */
    public static RelationManager getInstance() {
        if (instance == null) {
            synchronized(RelationManager.class) {
                if (instance == null) {
                    instance = new RelationManager();
                }
            }
        }
        return instance;

    }

    /**
     * 该接口不代表请求完成，只有当callback被调用时，回调该接口
     */
    public interface RelationCallback {
        void onResult(Relation relation);
    }
    
    /**
     * bookId and type together form the cache key, and from is sent to the server as "read" or
     * "ting". The callback fires at most once and only for a relation that passes isValid; a null
     * body or a failed request never reaches it.
     */
    public void loadRelation(final int bookId, final int type, int from, final RelationCallback callback) {
        Relation relation = RelationDao.getInstance().findRelation(bookId, type);
        if (relation == null || relation.isExpired()) {
            String url = URL.appendURLParam(URL.URL_RELATION + "&bid=" + bookId + "&from=" + getTypeName(from));
            // Captured so the parsed result keeps the old row's id, or -1 when nothing was cached.
            final Relation finalRelation = relation;
            HttpJsonChannel<Relation> client = new HttpJsonChannel<Relation>() {

                @Override
                protected Relation parseResponse(String text) throws JSONException {
                    JSONObject json = new JSONObject(text);
                    Relation relation = new Relation();
                    relation.id = finalRelation != null ? finalRelation.id : -1L;
                    // The fetch time is stamped here; the cache's expiry and purgeExpired both
                    // count age from this value.
                    relation.time = System.currentTimeMillis();
                    relation.bookId = bookId;
                    // A missing key becomes 0, which openRelatedBook treats as no book and
                    // therefore skips.
                    relation.relationBookId = json.optInt("relationPzBookId", 0);
                    relation.relationFineBookId = json.optInt("relationJzBookId", 0);
                    relation.relationBookType = json.optInt("relationType", 0);
                    relation.relationType = type;
                    return relation;
                }
            };
            client.setListener(new DefaultJsonCallback<Relation>() {

                @Override
                public void onError(int code, String msg) {
                    
                }

                @Override
                public void onSuccess(ResponseWrapper<Relation> resp) {
                    if (resp.body == null) {
                        return;
                    }
                    // The old row for this bookId and relationType is deleted before purgeExpired
                    // inserts the new one, so the table keeps one row per pair. purgeExpired also
                    // drops every row older than EXPIRE_MILLIS.
                    RelationDao.getInstance().deleteRelation(resp.body);
                    RelationDao.getInstance().purgeExpired(resp.body);
                    if (callback != null && resp.body.isValid()) {
                        callback.onResult(resp.body);
                    }
                }
            });
            client.get(url);
        } else if (callback != null && relation.isValid()) {
            callback.onResult(relation);
        }
    }

    /**
     *
     * @param data 关联数据
     * @param from 触发来源类型
     * @param curChapId 当前章节
     * @return 是否已处理
     */
    public boolean handleRelation(Relation data, int from, int curChapId) {
        // A return of true means a branch was taken, not that a screen opened; both open methods
        // do nothing when there is no current activity.
        if (data == null || !data.isValid()) {
            return false;
        }
        // XOR of the two types picks the target. For example, from TYPE_LISTEN (2) with a stored
        // TYPE_ALL (3) gives 1, which opens the book. From TYPE_READ (1) with 3 gives 2, which
        // opens the player. Equal types give 0 and fall to default.
        switch (from ^ data.relationType) {
        case TYPE_READ:
            openRelatedBook(data, curChapId);
            return true;

        case TYPE_LISTEN:
            openClubPlayer(data, curChapId);
            return true;

        case TYPE_OTHER:
        case TYPE_OTHER_LISTEN:
        default:
            return false;
        }
    }

    /**
     * For this player, relationBookId is passed as the album id.
     */
    private void openClubPlayer(Relation data, int curChapId) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ClubPlayerActivity.class);
            intent.putExtra("reqType", 26);
            intent.putExtra("albumId", data.relationBookId);
            intent.putExtra("isPlay", true);
            // The result returns to the current activity's onActivityResult under this request
            // code.
            activity.startActivityForResult(intent, 0x2104);
        }
    }
    
    /**
     * 打开关联的图书
     */
    private void openRelatedBook(Relation data, int chapterId) {
        // An id of 0 skips the database lookup entirely.
        BookItem relatedBook = data.relationBookId == 0 ? null : DBAdapter.getInstance().queryBookID(data.relationBookId);
        BookItem relatedFineBook = data.relationFineBookId == 0 ? null : DBAdapter.getInstance().queryBookID(data.relationFineBookId);

        String relatedFilePath = null;
        // The fine book is preferred over relationBookId, and an entry whose mType is 26 is never
        // opened as a local file.
        if (relatedFineBook != null && relatedFineBook.mType != 26) {
            relatedFilePath = relatedFineBook.mFile;
        } else if (relatedBook != null && relatedBook.mType != 26) {
            relatedFilePath = relatedBook.mFile;
        }

        if (relatedFilePath != null) {
            //打开关联的图书
            Activity activity = APP.getCurrActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
                intent.putExtra("FilePath", relatedFilePath);
                // The reader jumps to chapterId only for chapter-level relations; otherwise it
                // opens at its default position.
                if (data.isRelationByChapter()) {
                    intent.putExtra("gotoChapter", chapterId);
                }
                activity.startActivity(intent);
            }
        } else if (data.relationFineBookId != 0) {
            //打开精轻书籍
            OnlineNavigator.startOnlineUrlWithRightStr(URL.URL_BOOK_ONLINE_DETAIL + data.relationFineBookId, "");
        } else {
            // Reached only when no local file exists and relationFineBookId is 0.
            openVoiceBook(data.relationBookId);
        }
    }

    /**
     * Event 0 hides the dialog and shows a failure toast. Event 5 parses the JSON body and runs
     * its command only when status is 0. A missing status or command throws inside the try, and
     * the error is only logged.
     */
    public void openVoiceBook(final int bookId) {
        String bookUrl = URL.appendURLParam(URL.URL_VOICE_READ_EBK3 + "&bid=" + bookId);
        final HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                switch (event) {
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast(R.string.reminder_update_fail);
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        try {
                            JSONObject jo = new JSONObject((String)obj);
                            int status = jo.getInt("status");
                            jo.optString("msg");
                            final String command = jo.getString("command");
                            if (status == 0) {
                                new JavascriptAction().do_command(command);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                }
            }
        });
        // The dialog is shown before the request starts, and cancelling it cancels the channel.
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object id) {
                ch.cancel();
            }
        }, null);
        bookUrl = URL.appendURLParam(bookUrl);
        ch.get(bookUrl);
    }

    /**
     * Works in two requests: this one fetches the key, and its onSuccess passes the key to
     * openReadBook.
     */
    public void fetchReadSecret(int bookId) {
        String url = URL.appendURLParam(URL.URL_READ_SECRET + "&bid=" + bookId);
        HttpJsonChannel<ReadSecretKey> client = new HttpJsonChannel<ReadSecretKey>() {

            @Override
            protected ReadSecretKey parseResponse(String text) throws JSONException {
                JSONObject json = new JSONObject(text);
                ReadSecretKey data = new ReadSecretKey();
                data.btnText = json.optString("btnText");
                // encStr is required, so without it getString throws and parsing fails. btnText
                // and type fall back to empty strings.
                data.encStr = json.getString("encStr");
                data.type = json.optString("type");
                return data;
            }
        };
        client.setListener(new DefaultJsonCallback<ReadSecretKey>() {

            @Override
            public void onError(int code, String msg) {

            }

            @Override
            public void onSuccess(ResponseWrapper<ReadSecretKey> resp) {
                openReadBook(resp.body);
            }
            
        });
        client.get(url);
    }
    
    private void openReadBook(ReadSecretKey readSecret) {
        // The encrypted key is passed to the server unchanged as the dk parameter.
        String url = URL.appendURLParam(URL.URL_READ_BOOK + "?dk=" + readSecret.encStr);
        HttpJsonChannel<String> client = new HttpJsonChannel<String>() {

            @Override
            protected String parseResponse(String text) throws JSONException {
                // The body is not parsed; onSuccess runs the whole text as a JavascriptAction
                // command.
                return text;
            }
        };
        client.setListener(new DefaultJsonCallback<String>() {

            @Override
            public void onError(int code, String msg) {
                
            }

            @Override
            public void onSuccess(ResponseWrapper<String> resp) {
                new JavascriptAction().do_command(resp.body);
            }
            
        });
        client.get(url);
    }

    /**
     * Only TYPE_READ and TYPE_LISTEN have names; every other value returns null.
     */
    private String getTypeName(int type) {
        switch (type) {
            case TYPE_READ:
                return "read";

            case TYPE_LISTEN:
                return "ting";
        }
        return null;
    }
}
