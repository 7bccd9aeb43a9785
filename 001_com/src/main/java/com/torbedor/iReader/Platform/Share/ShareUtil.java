/*
 * Builds share requests for the app's share flow from several sources: web event JSON, comment
 * JSON, digest data, Android bundles and book items. Each builder fills a MessageReq subtype
 * (link, book, image or note) and either returns it or hands it straight to
 * Share.getInstance().onShare with the current activity. Pictures are turned into local cache
 * files first, by decoding a resource, screenshotting a view or downloading a URL, so requests can
 * carry a file path. getSubscribeShareData and the static sharePicPath share state, so that path
 * reflects only the most recent call. The many small getters supply the fixed position and type
 * strings that go into requests.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.util.Random;

import org.json.JSONObject;

public final class ShareUtil {
    /**
     * 分享内容
     */
    public static final String PSOT_BODY_MSGTYPE = "type";

    /**
     * Keys for share post bodies; PSOT_BODY_MSGTYPE above belongs to the same group.
     */
    public static final String PSOT_BODY_ID = "id";
    public static final String PSOT_BODY_WAY = "way";

    public static final String PSOT_BODY_POS = "pos";
    public static final String PSOT_BODY_ATTRACT = "attr";


    public static final String PSOT_BODY_USERNAME = "user_name";
    public static final String PSOT_BODY_OPENUID = "open_uid";
    public static final String PSOT_BODY_TIMESTAMP = "timestamp";
    public static final String PSOT_BODY_SIGN = "sign";

    /**
     * Share channel names; they differ from the strings getShareType returns, such as
     * "weixin_friend" against "friend".
     */
    public static final String TYPE_SINA = "sina";
    public static final String TYPE_WX = "weixin";
    public static final String TYPE_WXP = "weixin_friend";
    public static final String TYPE_QQ = "qq";
    public static final String TYPE_QQZONE = "qq_zone";
    public static final String TYPE_OTHER = "other";


    /**
     * Keys read from web-page share JSON; getSubscribeShareData reads title, summary, url, picUrl,
     * type and pos through these.
     */
    public static final String WEB_SHARE_TYPE = "shareType";
    public static final String WEB_TITLE = "title";
    /** 概述 */
    public static final String WEB_SUMMARY = "summary";

    public static final String WEB_URL = "url";
    public static final String WEB_PICURL = "picUrl";
    public static final String WEB_ID = "id";
    public static final String WEB_TYPE = "type";
    public static final String WEB_POS = "pos";
    public static final String WEB_ATTRACT = "attract";

    public static final String WEB_SPEAKER = "Speaker";
    public static final String WEB_ISEDIT = "isEdit";

    public static final String SHARE_TYPE_TYPE = "type";
    public static final String SHARE_TYPE_NAME = "name";
    public static final String SHARE_TYPE_SORT = "sort";
    public static final String SHARE_TYPE_ICONURL = "iconUrl";


    /**
     * Every member is static, so instances carry no state.
     */
    public ShareUtil() {

    }

    /**
     * 是否是默认的说书人
     *
     * @param target 传给H5的文字数据
     * @return true默认值
     */
    public static final boolean isDefaultWebSpeaker(String target) {
        // Empty or null input is never the default, even though defaultWebSpeaker's "NONE" is
        // matched case-insensitively, so "none" also counts.
        if (StringUtil.isEmpty(target)) return false;
        return "NONE".equalsIgnoreCase(target);
    }

    /**
     * 获取书籍类型
     */
    public static String getBookType(BookItem item) {
        if (item != null) {
            // Type code 27 maps to getTypeAlbum ("daka"), 26 to getTypeVoice ("yousheng"), and any
            // other code to "book"; a null item yields "".
            if (item.mType == 27) {
                return getTypeAlbum();
            } else if (item.mType == 26) {
                return getTypeVoice();
            } else {
                return getTypeBook();
            }
        }
        return "";
    }

    public static final String getDefaultShareURL() {
        return URL.URL_PAGE_INDEX;
    }

    //默认分享图片
    public static final String getDefaultCoverPath() {
        String defCover = "";
        try {
            // Decodes the bundled cover and writes it to the same cache file name on every call,
            // overwriting the earlier copy; a recycled bitmap or any exception leaves the result
            // empty.
            Bitmap myBitmap = BitmapFactory.decodeResource(APP.getResources(),
                    R.drawable.notification_cover);
            if (!BitmapUtil2.isRecycle(myBitmap)) {
                defCover = PATH.getCacheDir() + "share_DefaultBitmap";
                BitmapUtil2.saveBitmap(myBitmap, defCover);
            }
        } catch (Exception e) {
            defCover = "";
        }

        return defCover;
    }

    public static final String getDefault() {
        String[] defArrays = APP.getResources().getStringArray(R.array.sinaShareSentence);

        Random random = new Random();
        // nextInt(49) gives 0..48, and integer division by 10 maps that to an index of 0..4, so
        // the array needs at least five sentences; for example, 37 becomes index 3. Index 4 gets
        // only nine of the 49 values (40..48), while 0 to 3 get ten each.
        int num = random.nextInt(49);
        num = num / 10;
        return defArrays[num];
    }

    public static final String getDefualtCoverStore() {
        return "http://img.reader.example/i/l/jpg/200266/0000000.jpg";
    }

    public static final String defaultWebSpeaker() {
        return "NONE";
    }

    public static final String getShareType(int shareType) {
        // Maps share-panel indices 0..5 to channel names; any other index gives "".
        switch (shareType) {
            case 0:
                return "weixin";
            case 1:
                return "friend";
            case 2:
                return "qq";
            case 3:
                return "qzone";
            case 4:
                return "weibo";
            case 5:
                return "more";
            default:
                break;
        }
        return "";

    }

    public static final void parserOldShare(String eventName, JSONObject obj) {

        // Quietly does nothing without an event name, an object or its "Data" child object.
        if (StringUtil.isEmpty(eventName) || obj == null) {
            return;
        }

        JSONObject data = obj.optJSONObject("Data");
        if (data == null) {
            return;
        }

        try {
            MessageReq req = null;
            if (eventName.equalsIgnoreCase("weiboshare")) {
                String content = data.optString("content", "");
                String link = data.optString("contenturl", "");
                String shareType = data.optString("sharetype", "");

                String subType = "";
                // The web sharetype "1" becomes sub_type "sign" and "2" becomes "dashi"; anything
                // else leaves sub_type empty.
                if (shareType.equals("1")) {
                    subType = "sign";
                } else if (shareType.equals("2")) {
                    subType = "dashi";
                }

                MessageReqLink req_tag = new MessageReqLink("书城分享", content, content, "bookshop", "activity",
                        link, "");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sub_type", subType);
                req_tag.add(jsonObject.toString());

                req = req_tag;
            } else if (eventName.equalsIgnoreCase("weixinshare")) {
                // Integer.valueOf throws on a missing or non-numeric bid, and the empty catch
                // below then ends the method before onShare is reached.
                int bid = Integer.valueOf(data.optString("bid", ""));
                String bookName = data.optString("bookName", "");
                String author = data.optString("bookAuthor", "");
                String imgUrl = data.optString("bookPicUrl", "");
                String link = data.optString("bookUrl", "");

                MessageReqBook req_book = new MessageReqBook(bookName, bookName, bookName, "bookshop", "book",
                        link, imgUrl, "");
                req_book.mBookName = bookName;
                req_book.mAuthor = author;

                JSONObject jsonObject = new JSONObject();
                // The extra JSON attached to the book request carries the numeric book id and a
                // fixed version tag.
                jsonObject.put("id", bid);
                jsonObject.put("version", "3.3_ed");

                req_book.add(jsonObject.toString());
                req = (MessageReq) req_book;
            }
            // For an event name other than the two handled above, req is still null when it
            // reaches onShare.
            Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.NONE, req, new ShareResultListener());

        } catch (Exception e) {
        }
    }

    public static void parserNewShare(String eventName, JSONObject obj) {
        // The URL is read on the calling thread, but the activity is looked up only when the
        // posted Runnable runs; with no current handler, nothing happens.
        final String url = obj.optString("url", "");
        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = APP.getCurrActivity();
                    if (activity != null) {
                        Share.getInstance().shareBook(activity, url, String
                                .valueOf(""), null);
                    }
                }
            });
        }
    }

    public static String getPosShelf() {
        return "bookshelf";
    }

    public static String getPosCloudnote() {
        return "cloudnote";
    }

    public static String getPosReading() {
        return "reading";
    }

    public static String getPosReadinglast() {
        return "readinglast";
    }

    public static String getPosExp() {
        return "exp";
    }

    public static String getPosCartoonMenu() {
        return "cartoon";
    }

    public static String getPosBookViewMenu() {
        return "bookviewmenu";
    }

    public static String getPosBookViewDrawMenu() {
        return "drawmenu";
    }

    public static String getPosReadingMenu() {
        return "readingmenu";
    }

    public static String getTypeBook() {
        return "book";
    }

    public static String getTypeImage() {
        return "image";
    }

    public static String getTypeNote() {
        return "note";
    }

    public static String getTypeExp() {
        return "readexp";
    }

    public static String getTypeVoice() {
        return "yousheng";
    }

    public static String getTypeAlbum() {
        return "daka";
    }

    /**
     * Returns null for null data; otherwise the card title, recommendation text, picture and share
     * URL map onto an image request.
     */
    public static MessageReq getDigstShareData(DigestData data, View view) {
        MessageReq reqMsg = null;
        if (data != null) {
            reqMsg = new MessageReqImage(data.mCardTitle, data.mCardRecLag, "", "", "", data.mPic, data.mShareUrl);
        }
        return reqMsg;
    }

    public static void parseCommentShare(JSONObject obj) {
        String bookName = obj.optString("book_name", "");
        String bid = obj.optString("book_id", "");
        String author = obj.optString("author", "");
        String authorPic = obj.optString("book_pic_url", "");
        String link = obj.optString("book_url", "");
        String shortDesc = obj.optString("short_desc", "");
        String longDesc = obj.optString("long_desc", "");
        String comment = obj.optString("content", "");
        String recLang = obj.optString("recommend_lan", "");
        int voteNum = obj.optInt("vote_num", 0);
        String desc = "";
        // Description priority is the comment text first, then long_desc, then the default
        // recommendation string.
        if (TextUtils.isEmpty(comment)) {
            if (TextUtils.isEmpty(longDesc))
                desc = APP.getString(R.string.share_recommend_default);
            else
                desc = longDesc;
        } else {
            desc = comment;
        }
        JSONObject jsonObjectAttract = obj.optJSONObject("attract");
        String type = jsonObjectAttract.optString("type", "");
        String pos = jsonObjectAttract.optString("pos", "");
        JSONObject jsonObjectAttr = jsonObjectAttract.optJSONObject("attr");
        String action = jsonObjectAttr.optString("action", "");

        String cachePath = PATH.getCacheDir() + authorPic.hashCode();

        // Only the name, id, chosen description, author, link, picture URL and vote count go on to
        // the card builder.
        shareBookCommentPic(bookName, bid, desc, author, link, authorPic, voteNum);
    }

    public static void shareBookCommentPic(String bookName, String bid, String desc, String author, String link,
                                           String authorPic, int voteNum) {

        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        // The icon path is the cache dir plus the picture URL's hashCode, the same scheme
        // getSubscribeShareData uses, so one URL always maps to one file.
        String cachePath = PATH.getCacheDir() + authorPic.hashCode();
        String contentText = desc;
        if (TextUtils.isEmpty(contentText)) {
            contentText = APP.getResources().getString(R.string.share_recommend_default);
        }

        MessageReqNote req = new MessageReqNote("书评分享", "", contentText, getPosReading(), getTypeNote(), "");
        // Marks the note request as a comment card with the edit control shown, and shares it
        // through the NOTE channel.
        req.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_COMMENT;
        req.isHideEdit = false;
        req.mBookName = bookName;
        req.mBookId = bid;
        req.mAuthor = author;
        req.mBookUrl = link;
        req.mImageURL = authorPic;
        req.mIconPath = cachePath;
        req.mVoteNum = voteNum;
        Share.getInstance().onShare(activity, ShareEnum.NOTE, req, new ShareStatus());
    }

    public static MessageReq getSubscribeShareData(JSONObject obj) {
        MessageReqLink reqMsg = null;
        if (obj != null) {
            String share_title = obj.optString(WEB_TITLE);
            String share_summary = obj.optString(WEB_SUMMARY, "");
            String share_url = obj.optString(WEB_URL, "");
            String share_pic = obj.optString(WEB_PICURL, "");
            String share_type = obj.optString(WEB_TYPE, "");
            String share_pos = obj.optString(WEB_POS, "");
            JSONObject jsonObjectAttr = obj.optJSONObject("attr");
            // Reset on each call so a request without a picture does not inherit the previous
            // call's cache path.
            sharePicPath = "";

            if (!StringUtil.isEmpty(share_pic)) {
                final String cachePath = PATH.getCacheDir() + share_pic.hashCode();
                sharePicPath = cachePath;
                HttpChannel ch = new HttpChannel();

                ch.setListener(new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask task, int what, Object msg) {
                        // Event code 7 hides the progress dialog and reports failure only when the
                        // cache file is absent; event code 0 always reports failure.
                        if (what == 7) {
                            APP.hideProgressDialog();
                            if (!FILE.isExist(cachePath)) {
                                APP.showToast(R.string.share_fail);
                                return;
                            }
                        } else if (what == 0) {
                            APP.hideProgressDialog();
                            APP.showToast(R.string.share_fail);
                        }
                    }
                });
                String path = "";
                path = share_pic;
                // The picture is fetched into the cache path derived from its URL's hashCode.
                ch.download(path, cachePath);

            }

            reqMsg = new MessageReqLink(share_title, share_summary, share_summary, share_pos, share_type,
                    share_url, share_pic);
            // A missing share URL gives null, even though the picture download has already been
            // started above.
            if (StringUtil.isEmpty(share_url)) {
                return null;
            }
            // The image field is set to the local cache path (or "" without a picture) rather than
            // the remote URL passed to the constructor.
            reqMsg.mImageURL = sharePicPath;
            if (jsonObjectAttr != null) {
                // The raw "attr" object, when present, is attached as a JSON string.
                reqMsg.add(jsonObjectAttr.toString());
            }

        }

        return reqMsg;
    }

    /**
     * Holds the cache path of the picture for the latest getSubscribeShareData call, or empty when
     * that call had no picture.
     */
    private static String sharePicPath = "";

    public static MessageReqNote getReqFromBundle(View shareView, Bundle bundle) {

        if (bundle == null) {
            return null;
        }

        MessageReqNote req = new MessageReqNote();
        req.mTitle = bundle.getString("Title");
        req.mBookName = bundle.getString("BookName");
        req.mBookId = bundle.getString("BookId");
        req.mChapterId = bundle.getString("ChapterId");

        req.mSummary = bundle.getString("Idea");
        req.mContent = bundle.getString("Digest");
        req.mAuthor = bundle.getString("Author");
        req.mBookUrl = bundle.getString("BookUrl");
        req.mIconPath = bundle.getString("ImagePath");

        // Bundle.getInt returns 0 for missing VoteNum or IdeaType keys.
        req.mVoteNum = bundle.getInt("VoteNum");
        req.mNoteType = bundle.getInt("IdeaType");

        // 笔记转png文件
        String summary = req.mSummary;
        req.mSummary = ZyEditorHelper.fromHtmlOnlyHandleEmot(summary);
        // The content comes from the original summary ("Idea") when it is non-empty, otherwise
        // from the digest; both text fields pass through the emoticon-only HTML conversion.
        String content = StringUtil.isEmpty(summary) ? req.mContent : summary;
        req.mContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(content);
        if (shareView != null) {
            // Naming the screenshot after the request's hashCode gives each request its own png in
            // the cache dir.
            String path = PATH.getCacheDir() + "screen_" + req.hashCode() + ".png";
            BitmapUtil2.saveBitmap(BitmapUtil2.getViewBitmap(shareView), path);
            req.mImageURL = path;
        }

        // 分享链接
        if (TextUtils.isEmpty(req.mBookUrl)) {
            StringBuilder shareUrl = new StringBuilder(URL.URL_SHARE_BASE);
            // A book id that is empty or "0" leaves only the share base URL; otherwise the link
            // becomes base + "/share/<id>" with the user name, code flag, log tag and channel id
            // as query parameters.
            if (!TextUtils.isEmpty(req.mBookId) && !req.mBookId.equals("0")) {
                shareUrl.append("/share/").append(req.mBookId).append("?shareUsr=")
                        .append(Account.getInstance().getUserName()).append("&isCode=1").append("&logCa=share_show")
                        .append("&p2=").append(Device.CHANNEL_ID);
            }
            req.mBookUrl = shareUrl.toString();
        }

        return req;
    }

    /**
     * pList is the caller's query string without the leading "?"; the channel is prepared and
     * given the listener before the GET, so the caller's listener receives its events.
     */
    public static void fetchShareBookInfo(String pList, HttpChannelListener listener) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.prepare();
        httpChannel.setListener(listener);
        String url = URL.URL_SHARE_BOOK_INFO + "?" + pList;
        // appendURLParam adds the app's common parameters to the assembled URL before the request
        // is sent.
        httpChannel.get2(URL.appendURLParam(url));
    }
}
