/*
 * Static helpers that turn a parsed gift reply into a rendered HTML patch and keep the images it
 * refers to on local disk. buildGiftPatch chooses a raw template based on whether a gift is
 * present and whether ad parameters exist. It fills the template with values from buildGiftParams
 * and the ad helper and renders it to UTF-8 bytes. Images live in the gift directory under the MD5
 * of their URL, and missing ones are downloaded on the calling thread. A bundled placeholder is
 * written and used for the current render instead. If any of the three price backgrounds is
 * absent, they are copied on a thread-pool task.
 */
package app.gift;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.dorsalor.DorsaLorInfo;
import com.torbedor.iReader.dorsalor.ChapterAdvHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.threadpool.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class GiftHelper {

    /**
     * Values of ReceivedGift.commentStyle that choose the low, middle and high price background.
     */
    private static final int PRICE_LOW = 1;
    private static final int PRICE_MIDDLE = 2;
    private static final int PRICE_HIGH = 3;

    /**
     * Returns null for empty input; otherwise fastjson maps keys by the JSONField names declared
     * in GiftResponse.
     */
    public static GiftResponse parseGiftResponse(String json) {
        if (StringUtil.isEmpty(json)) return null;
        return JSON.parseObject(json, GiftResponse.class);
    }

    /**
     * Returns null for null data, no template, empty template text, null params, or any exception
     * while reading or rendering; the template stream is closed in every case. The resulting entry
     * is keyed by the author id as a string.
     */
    public static JNIChapterPatchItem buildGiftPatch(String bookId, GiftRenderData data, DorsaLorInfo advInfo, GiftResponse.GiftAuthorRank rank, boolean needRequest) {
        if (data == null) return null;

        Map<String, String> advParams = null;
        if (advInfo != null) {
            advParams = ChapterAdvHelper.buildAdvMap(bookId, advInfo, needRequest);
        }

        // hasAdv is true only when the ad info produced a non-empty map; the ad type serves as the
        // subscribe tag, or an empty string when there is no ad info.
        InputStream template = openTemplate(advInfo != null ? advInfo.adType : "", data, advParams != null && advParams.size() > 0);
        if (template == null) return null;

        try {
            String tplStr = Util.readString(template);
            if (TextUtils.isEmpty(tplStr)) return null;

            Map<String, String> params = buildGiftParams(data, advInfo);
            if (params == null) return null;
            if (advParams != null) {
                // Ad values are added last, so an ad key equal to a gift key replaces the gift
                // value.
                params.putAll(advParams);
            }

            // The template is rendered with the map returned by applyAuthorStyle, which receives
            // the params together with the author URL and the rank tag.
            byte[] content = HtmlTemplate.render(tplStr, ChapterAdvHelper.applyAuthorStyle(params, data.author.authorUrl, rank)).getBytes("utf-8");
            if (data.author == null) return null;

            return new JNIChapterPatchItem(String.valueOf(data.author.authorId), "", content);
        } catch (Exception e) {
            return null;
        } finally {
            FILE.close(template);
        }
    }

    /**
     * Returns null without an author. It always sets the author link, the avatar path and the
     * more-icon path. It then sets either DefaultDesc when there is no gift, or the sender,
     * background, gift image and gift description.
     */
    private static Map<String, String> buildGiftParams(GiftRenderData data, DorsaLorInfo advInfo) {
        if (data == null || data.author == null) return null;

        String authorUrl = "iReaderGiftAuthor://" + data.author.authorUrl;
        String avatarUrl = data.author.authorIcon;
        // When the cached avatar is missing, a download is attempted, but this render still uses
        // the default avatar file, written from the bundled drawable if absent; the downloaded
        // file is picked up on a later build.
        String avatarPath = getCachedImagePath(avatarUrl);
        if (!FILE.isExist(avatarPath)) {
            downloadFile(avatarUrl, avatarPath);
            avatarPath = getDefaultAvatarPath();
            if (!FILE.isExist(avatarPath)) saveDefaultAvatar(avatarPath);
        }

        Map<String, String> params = new ArrayMap<String, String>();
        params.put("iReaderGiftAuthorURL", authorUrl);
        params.put("AuthorImage", avatarPath);
        String name = data.author.authorName;
        if (!StringUtil.isEmpty(name)) {
            // On screens with density 1.5 or less, a name longer than 8 characters is cut, so a
            // 10-character name becomes its first 8 characters plus "..."; an empty name leaves
            // AuthorName unset.
            if (APP.getResources().getDisplayMetrics().density <= 1.5 && name.length() > 8) {
                name = name.substring(0, 8) + "...";
            }
            params.put("AuthorName", name);
        }

        if (data.gift == null) {
            params.put("DefaultDesc", data.defaultDesc);
        } else {
            String giftImage = data.gift.image;
            String giftPath = getCachedImagePath(giftImage);
            if (!FILE.isExist(giftPath)) {
                downloadFile(giftImage, giftPath);
                giftPath = getDefaultGiftPath();
                if (!FILE.isExist(giftPath)) saveErrorGiftImage(giftPath);
            }

            // The sender falls back to userName when userNick is empty.
            params.put("GiftSender", StringUtil.isEmpty(data.gift.userNick) ? data.gift.userName : data.gift.userNick);

            String bgPath = getGiftBgPath(data.gift.commentStyle);
            // A missing background only queues a copy; the path is still put in the map, so this
            // render may refer to a file not yet written.
            if (!FILE.isExist(bgPath)) preloadGiftResources();
            params.put("GiftSendBackground", bgPath);

            params.put("GiftImage", giftPath);
            params.put("GiftDesc", data.gift.defaultComment);
        }

        // Taken from the cover directory, not the gift directory.
        String iconPath = PATH.getCoverDir() + "ic_rec_more.png";
        params.put("jumpAuthorTalkImage", iconPath);

        return params;
    }


    /**
     * Replaces any file at path with the bundled default avatar as a PNG; an IOException is only
     * logged.
     */
    public static void saveDefaultAvatar(String path) {
        Bitmap bm = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);
        File f = new File(path);
        if (f.exists()) f.delete();
        try {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * Same steps as saveDefaultAvatar, using the gift-error drawable.
     */
    private static void saveErrorGiftImage(String path) {
        Bitmap bm = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_gift_error);
        File f = new File(path);
        if (f.exists()) f.delete();
        try {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * Six templates: gift present or absent, each with a no-ad template and, with ads, a subscribe
     * variant when the tag equals "CAD4" or a plain ad variant otherwise. Returns null without an
     * author.
     */
    private static InputStream openTemplate(String subscribeTag, GiftRenderData data, boolean hasAdv) {
        if (data == null || data.author == null) return null;

        if (data.gift == null) {
            if (hasAdv) {
                if (!StringUtil.isEmpty(subscribeTag) && subscribeTag.equals("CAD4")) {
                    return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_1);
                } else {
                    return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_1);
                }
            } else {
                return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_empty);
            }
        } else {
            if (hasAdv) {
                if (!StringUtil.isEmpty(subscribeTag) && subscribeTag.equals("CAD4")) {
                    return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_2);
                } else {
                    return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_2);
                }
            } else {
                return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_gift);
            }
        }
    }

    /**
     * Does nothing unless giftBox and authorInfo are present; then fetches each non-empty gift
     * image and author icon not yet cached, one after another on the calling thread.
     */
    static void preloadImages(String bookId, GiftResponse response) {
        if (response == null || response.body == null || response.body.giftBox == null
                || response.body.giftBox.authorInfo == null) return;

        if (response.body.receivedGift != null) {
            for (GiftResponse.ReceivedGift gift : response.body.receivedGift) {
                if (!StringUtil.isEmpty(gift.image)) downloadImageIfMissing(gift.image);
            }
        }

        for (GiftResponse.GiftAuthor author : response.body.giftBox.authorInfo) {
            if (!StringUtil.isEmpty(author.authorIcon)) downloadImageIfMissing(author.authorIcon);
        }
    }

    private static void downloadImageIfMissing(final String url) {
        if (TextUtils.isEmpty(url)) return;

        final String filename = getCachedImagePath(url);
        if (FILE.isExist(filename)) return;

        downloadFile(url, filename);
    }

    /**
     * Returns 1 if localPath already exists, 0 after a successful write, and -1 when writing fails
     * or any exception occurs (the exception is logged).
     */
    public static int downloadFile(String serverPath, String localPath) {
        InputStream in_strem;
        File file;
        try {
            if (FILE.isExist(localPath)) {
                return 1;
            }
            in_strem = openUrlStream(serverPath);
            file = writeStreamToFile(localPath, in_strem);
            if (file == null) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            LOG.E("log", "读写数据异常:" + e.getMessage(), e.getCause());
            return -1;
        }
    }

    /**
     * Returns the body stream of a plain GET with the connection's default settings.
     */
    private static InputStream openUrlStream(String httpUrl) throws IOException {
        URL url = new URL(httpUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return conn.getInputStream();
    }

    /**
     * Creates the parent directory if needed, replaces any existing file and copies the stream in
     * 4 KB chunks; on any exception the partial file is deleted and null is returned.
     */
    private static File writeStreamToFile(String path, InputStream iStream) {
        OutputStream outStream = null;
        File file = null;

        try {
            if (path.endsWith("/")) {
                path.substring(0, path.length() - 1);
            }
            file = new File(path);
            // The parent is everything before the last slash, so "/x/gift/abc" gives "/x/gift"; a
            // path without a slash throws here and ends with a null result.
            String dirPath = path.substring(0, path.lastIndexOf("/"));
            if (!FILE.isDirExist(dirPath)) {
                FILE.createDir(dirPath);
            }
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            outStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024 * 4];
            int len = -1;

            while ((len = iStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            outStream.flush();
        } catch (Exception e) {
            LOG.E("log", "写数据异常：" + e.getMessage(), e.getCause());
            if (file != null) file.delete();
            file = null;
        } finally {
            try {
                outStream.close();
            } catch (Exception e) {
            }
        }
        return file;
    }

    /**
     * Appends bookId with "&", so url must already carry a query string, then passes the result
     * through URL.appendURLParam.
     */
    static String buildChapGiftUrl(String url, String bookId) {
        String act = url + "&bookId=" + bookId;
        return com.torbedor.iReader.app.URL.appendURLParam(act);
    }

    private static String getGiftDir() {
        return PATH.getChapGiftDir();
    }

    /**
     * The file name is the MD5 of the URL placed directly in the gift directory; an empty URL
     * gives an empty path.
     */
    private static String getCachedImagePath(String url) {
        if (!TextUtils.isEmpty(url)) {
            String name = MD5.md5(url);
            return getGiftDir() + name;
        } else {
            return "";
        }
    }

    public static String getDefaultAvatarPath() {
        return getGiftDir() + "send_gift_defalut_avatart.png";
    }

    public static String getDefaultGiftPath() {
        return getGiftDir() + "send_gift_defalut_gift.png";
    }

    /**
     * Picks the file by price style and screen density: style 2 at density 3.0 gives
     * gift_bg_middle_price_3x, at 1.5 the 2x file, and below 1.4 the 1x file. Any other style
     * leaves the name empty, which yields the gift directory itself.
     */
    private static String getGiftBgPath(int type) {
        float density = APP.getResources().getDisplayMetrics().density;
        double density2 = density;
        String fileName = "";
        switch (type) {
            case PRICE_LOW:
                if (density >= 2.4) {
                    fileName = "gift_bg_low_price_3x";
                } else if (density >= 1.4) {
                    fileName = "gift_bg_low_price_2x";
                } else {
                    fileName = "gift_bg_low_price_1x";
                }
                break;
            case PRICE_MIDDLE:
                if (density2 >= 2.4) {
                    fileName = "gift_bg_middle_price_3x";
                } else if (density2 >= 1.4) {
                    fileName = "gift_bg_middle_price_2x";
                } else {
                    fileName = "gift_bg_middle_price_1x";
                }
                break;
            case PRICE_HIGH:
                if (density2 >= 2.4) {
                    fileName = "gift_bg_high_price_3x";
                } else if (density2 >= 1.4) {
                    fileName = "gift_bg_high_price_2x";
                } else {
                    fileName = "gift_bg_high_price_1x";
                }
                break;
        }

        return getGiftDir() + fileName;
    }

    /**
     * Checks all three backgrounds for the current density; if any is missing, copying is queued
     * on the thread pool and this returns at once.
     */
    static void preloadGiftResources() {
        String gift_bg_low_price_path = getGiftBgPath(PRICE_LOW);
        String gift_bg_middle_price_path = getGiftBgPath(PRICE_MIDDLE);
        String gift_bg_high_price_path = getGiftBgPath(PRICE_HIGH);
        if (!FILE.isExist(gift_bg_low_price_path) || !FILE.isExist(gift_bg_middle_price_path) || !FILE.isExist(gift_bg_high_price_path)) {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    InternalBookManager.getInstance().copyGiftBgIcons();
                }
            });
        }
    }
}
