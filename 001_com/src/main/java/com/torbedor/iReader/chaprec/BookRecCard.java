/*
 * Builds the recommendation card for a book as template text and parses the action URLs that card
 * carries. buildPatchItem reads one of two raw-resource templates once per instance. It fills the
 * template through buildReplaceMap with shortened book text, shelf state, cover path, tag chips
 * and action links, then wraps the UTF-8 bytes in a JNIChapterPatchItem. The chapter interval of a
 * LocalBookRecommendBean decides where books appear: getBookByChapter and parseBookByChapter pick
 * a book at chapters whose index modulo the interval is interval minus one, and
 * sendRecommendMessage fires at those same chapters. Each action link ends with marker-delimited
 * parameters that getParam, getChapterIndex, getTagNum and getBaseUrl split apart later.
 */
package com.torbedor.iReader.chaprec;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.HtmlTemplate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class BookRecCard
{
    public static final String BOOK_ID_PREFIX = "book_id_";
    public static final String BOOK_NAME_PREFIX = "book_name_";
    /**
     * PARAM_START separates an action URL's base from the parameters appended after it; getBaseUrl
     * and getParamsFromStart split on it.
     */
    public static final String PARAM_START = "&paramStart=paramStart";
    /**
     * Each value sits between a start marker and its matching End marker, so chapter 9 is written
     * as &chapterIndex=9chapterIndexEnd; getParam finds a value by locating both markers.
     */
    public static final String CHAPTER_INDEX_PARAM = "&chapterIndex=";
    public static final String CHAPTER_INDEX_END = "chapterIndexEnd";
    public static final String BOOK_FOOTER_TYPE_PARAM = "&bookFooterType=";
    public static final String BOOK_FOOTER_TYPE_END = "bookFooterTypeEnd";
    public static final String TAG_NUM_PARAM = "&tagNum=";
    public static final String TAG_NUM_END = "tagNumEnd";

    /**
     * Footer types are written between BOOK_FOOTER_TYPE_PARAM and BOOK_FOOTER_TYPE_END and record
     * which link on the card produced a URL; buildReplaceMap uses all four.
     */
    public static final String TYPE_MORE = "type_more";
    public static final String TYPE_TAG = "type_tag";
    public static final String TYPE_DETAIL = "type_detial";
    public static final String TYPE_REC_REASON = "type_rec_reason";

    /**
     * Keys accepted by getParam; each selects one start and end marker pair, and getParam returns
     * null for any other key.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_CHAPTER = "chapter";
    public static final String KEY_TAG_NUM = "tag_num";

    /**
     * Returned by getChapterIndex and getTagNum when the marker value is missing or not a number.
     */
    public static int INVALID_INDEX = -1;
    /**
     * Supplies the chapter interval for sendRecommendMessage; no message is sent while it is null.
     */
    public ChapterRec.LocalBookRecommendBean recommendBean;

    /**
     * Holds template text read from raw resources on first use and reused for later cards; an
     * empty value causes another read.
     */
    private String cardTemplate;
    private String rootCardTemplate;

    public BookRecCard()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns null for a null book, when the template cannot be read, or when filling it throws
     * anything. The root flag picks the template: false uses the book_recommend_card_root resource
     * cached in rootCardTemplate, true uses book_recommend_card cached in cardTemplate. filePath
     * holds template text, not a path.
     */
    public JNIChapterPatchItem buildPatchItem(int cha, ChapterRec.LocalBookRecommendBean.BooksBean book, RenderConfig renderConfig, boolean root)
    {
        if (book == null)
            return null;

        String filePath = "";
        if (!root)
        {
            if (TextUtils.isEmpty(rootCardTemplate))
            {
                InputStream in = APP.getAppContext().getResources().openRawResource(R.raw.book_recommend_card_root);
                try
                {
                    rootCardTemplate = Util.readString(in);
                    filePath = rootCardTemplate;
                } catch (Exception e)
                {
                    LOG.e(e.toString());
                }
            } else
            {
                filePath = rootCardTemplate;
            }
        } else
        {
            if (TextUtils.isEmpty(cardTemplate))
            {
                InputStream in = APP.getAppContext().getResources().openRawResource(R.raw.book_recommend_card);
                try
                {
                    cardTemplate = Util.readString(in);
                    filePath = cardTemplate;
                } catch (Exception e)
                {
                    LOG.e(e.toString());
                }
            } else
            {
                filePath = cardTemplate;
            }
        }
        try
        {
            if (!TextUtils.isEmpty(filePath))
            {
                ArrayMap<String, String> replaceMap = buildReplaceMap(cha, book, renderConfig);
                String content = HtmlTemplate.fillTemplate(filePath, replaceMap);
                byte[] contentBytes = content.getBytes("utf-8");
                if (contentBytes == null)
                    return null;
                JNIChapterPatchItem patchItem = new JNIChapterPatchItem("", "", contentBytes);
                return patchItem;
            }
        } catch (Throwable e)
        {
        }
        return null;
    }


    /**
     * A cover file is named by the MD5 of its URL inside getImageDir, so one URL always maps to
     * one file; an empty URL yields an empty string, which buildReplaceMap treats as no cover.
     */
    public static String getImagePathForUrl(String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            String fileName = MD5.md5(url);
            String cachePath = getImageDir();
            return cachePath + fileName;
        }
        return "";
    }

    /**
     * 获取推荐书籍的路径
     */
    public static String getBookDir(String bookId)
    {
        if (!TextUtils.isEmpty(bookId))
        {
            return PATH.getChapRecBookDir() + bookId;
        }
        return "";
    }

    /**
     * 获取推荐封面图片的目录
     */
    public static String getImageDir()
    {
        // Ends with a separator so a file name can be appended directly.
        return PATH.getChapRecBookDir() + "img" + File.separator;
    }

    /**
     * Returns 1 without downloading when filePath already exists, 0 after the stream has been
     * written, and -1 when opening or writing throws or no file comes back.
     */
    public static int downloadFile(String url, String filePath)
    {
        try
        {
            if (FILE.isExist(filePath))
            {
                return 1;
            }
            File file = writeStreamToFile(filePath, openUrlStream(url));
            if (file == null)
                return -1;
        } catch (Exception ex)
        {
            LOG.E("log", "读写数据异常:" + ex.getMessage(), ex.getCause());
            return -1;
        }
        return 0;
    }


    private static InputStream openUrlStream(String url) throws IOException
    {
        // Opens the URL with default connection settings and returns the response body;
        // HttpURLConnection reports HTTP error statuses as an IOException from getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                .openConnection();
        return connection.getInputStream();
    }

    private static File writeStreamToFile(String filePath, InputStream srcStream)
    {
        OutputStream outStream = null;
        File file = null;
        try
        {
            if (filePath.endsWith("/"))
            {
                filePath.substring(0, filePath.length() - 1);
            }
            file = new File(filePath);
            // The parent directory is the text before the last slash, and it is created when
            // missing so the FileOutputStream below can open.
            String path = filePath.substring(0, filePath.lastIndexOf("/"));
            if (!FILE.isDirExist(path))
            {
                FILE.createDir(path);
            }

            // Any existing file is deleted first, so the copy starts from an empty file.
            if (file.exists())
            {
                file.delete();
            } else
            {
                file.createNewFile();
            }

            outStream = new FileOutputStream(file);
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = srcStream.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, len);
            }

            outStream.flush();

        } catch (Exception e)
        {
            // A partly written file is removed on failure, so a later downloadFile call does not
            // find it and return 1 for incomplete data.
            if (file != null && file.exists())
            {
                file.delete();
            }
            LOG.E("log", "写数据异常：" + e.getMessage(), e.getCause());
        } finally
        {
            try
            {
                outStream.close();
            } catch (Exception e)
            {
            }
        }

        return file;
    }

    /**
     * 抽取的写入文件的方法
     *
     * @param bytes 数据
     * @param path  路径
     */
    public static boolean writeBytesToFile(byte[] bytes, String path)
    {
        OutputStream bufferOutputStream = null;
        try
        {
            if (path.endsWith("/"))
            {
                path.substring(0, path.length() - 1);
            }
            File file = new File(path);
            String dirPath = path.substring(0, path.lastIndexOf("/"));
            if (!FILE.isDirExist(dirPath))
                FILE.createDir(dirPath);

            if (file.exists())
                file.delete();
            else
                file.createNewFile();

            bufferOutputStream = new BufferedOutputStream(new FileOutputStream(path));
            bufferOutputStream.write(bytes);
            bufferOutputStream.flush();
        } catch (Exception ex)
        {
            return false;
        } finally
        {
            if (bufferOutputStream != null)
            {
                try
                {
                    bufferOutputStream.close();
                } catch (Exception e2)
                {
                    LOG.e(e2);
                }
            }
        }
        return true;
    }

    @NonNull
    private ArrayMap<String, String> buildReplaceMap(int chapterIndex, ChapterRec.LocalBookRecommendBean.BooksBean book, RenderConfig renderConfig)
    {
        ArrayMap<String, String> replaceMap = new ArrayMap<>();
        String bookTitle = "";
        if (!TextUtils.isEmpty(book.getTitle()))
        {
            // A title longer than 13 characters is cut to 12 characters plus an ellipsis; a
            // 13-character title stays whole, and a 15-character one becomes 12 characters and
            // '...'.
            int dx = book.getTitle().length() > 13 ? 12 : book.getTitle().length();
            bookTitle = book.getTitle();
            if (book.getTitle().length() > 13)
                bookTitle = book.getTitle().substring(0, dx) + "...";
        }

        int dx;
        // dx sets how much width the calculation below reserves: 7 units when mEnableRealBook is
        // on, 5 otherwise.
        if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook) {
            dx = 7;
        } else {
            dx = 5;
        }

        // All divisions here are integer. Example with display width 1080, default font size 32
        // and dx 5: 3*(32/16)*14 = 84 and 12*5*32/16 = 120 leave 876; dividing by (32/14)*10 = 20
        // gives 43, which doubles to a budget of 86 characters.
        int maxStatusLength = PluginRely.getDisplayWidth()
                - 3 * (renderConfig.getDefFontSize() / 16) * 14
                - 12 * dx * renderConfig.getDefFontSize() / 16;//屏幕宽度-3个间距-书籍封面宽度 - 标签总宽度=书籍单位描述总宽度
        maxStatusLength = maxStatusLength / ((renderConfig.getDefFontSize() / 14) * 10);
        maxStatusLength = maxStatusLength * 2;//最大字体数量

        String bookStatus = "";
        if (!TextUtils.isEmpty(book.getDesc()))
        {
            // With a status the text becomes '[status]desc'; without one the budget drops by one.
            // Text longer than the budget keeps budget minus one characters plus '...', so with 86
            // a 100-character text becomes 85 characters and the ellipsis.
            if (!TextUtils.isEmpty(book.getStatus()))
            {
                bookStatus = "[" + book.getStatus() + "]" + book.getDesc();
            } else
            {
                bookStatus = book.getDesc();
                maxStatusLength--;
            }

            if (bookStatus.length() > maxStatusLength)
                bookStatus = bookStatus.substring(0, maxStatusLength - 1) + "...";
        }

        String bookAuthor = "";
        if (!TextUtils.isEmpty(book.getAuthor()))
        {
            // The author limit depends only on whether half the status budget reaches 13: below
            // that it is 3 characters, otherwise 5. With budget 86 the limit is 5, so a
            // 7-character author becomes 4 characters plus '...'.
            int maxSubAuthorLength = maxStatusLength / 2;
            if (maxSubAuthorLength < 13)
                maxSubAuthorLength = 3;
            else
                maxSubAuthorLength = 5;
            int dx1 = book.getAuthor().length() > maxSubAuthorLength ? (maxSubAuthorLength - 1) : book.getAuthor().length();
            bookAuthor = book.getAuthor();
            if (book.getAuthor().length() > maxSubAuthorLength)
                bookAuthor = book.getAuthor().substring(0, dx1) + "...";
        }

        String bookType = "";
        if (!TextUtils.isEmpty(book.getClassX()))
        {
            // Category text over 4 characters is cut to 3 plus '...'; an empty category switches
            // categoryStyle below to the author class.
            int dx1 = book.getClassX().length() > 4 ? 3 : book.getClassX().length();
            bookType = book.getClassX();
            if (book.getClassX().length() > 4)
                bookType = book.getClassX().substring(0, dx1) + "...";
        }

        String recReason = "";
        if (!TextUtils.isEmpty(book.getRecReason()))
        {
            recReason = book.getRecReason();
        }

        // commonParam carries the chapter index inside its marker pair and is appended after
        // PARAM_START in every action URL, so getChapterIndex can recover the chapter from any
        // link on the card.
        String commonParam = CHAPTER_INDEX_PARAM + chapterIndex + CHAPTER_INDEX_END;
        // getBookByChapter copies the bean's book id into parentBookId; 0 selects the first
        // heading and any other value the second.
        if (book.getParentBookId() == 0)
        {
            replaceMap.put("RecCardTitle", "相似免费书");
        } else
        {
            replaceMap.put("RecCardTitle", "猜你爱看的书");
        }
        replaceMap.put("bookName", TextUtils.htmlEncode(bookTitle));
        replaceMap.put("bookAccout", TextUtils.htmlEncode(bookStatus));
        replaceMap.put("bookAuthor", TextUtils.htmlEncode(bookAuthor));
        if (TextUtils.isEmpty(bookType))
        {
            replaceMap.put("categoryStyle", "\"bodytext-author\"");
        } else
        {
            replaceMap.put("categoryStyle", "\"bodytext-bq\"");
        }
        replaceMap.put("bookCategory", TextUtils.htmlEncode(bookType));

        //推荐理由
        if (!TextUtils.isEmpty(recReason))
        {
            replaceMap.put("bookRecHeight", "2em");
            replaceMap.put("bookRecMarginTop", "-2em");
            replaceMap.put("bookRecReason", TextUtils.htmlEncode(recReason));
        } else
        {
            replaceMap.put("bookRecHeight", "0");
            replaceMap.put("bookRecMarginTop", "0");
            replaceMap.put("bookRecReason", "");
        }

        //是否已在书架
        boolean isAddShelf = false;
        // With a related book id, the book counts as added when either id is found on the shelf.
        if (book.getRelationBookId() == 0)
        {
            isAddShelf = DBAdapter.getInstance().queryBookIDIsExist(book.getId());
        } else
        {
            isAddShelf = DBAdapter.getInstance().queryBookIDIsExist(book.getRelationBookId()) || DBAdapter.getInstance().queryBookIDIsExist(book.getId());
        }
        if (isAddShelf)
        {
            replaceMap.put("bookShelfState", "已加入");
            replaceMap.put("bookShelfColor", "#59222222");
            replaceMap.put("bookAddShelfAction", "");
            replaceMap.put("bookAddShelfAction", "iReaderAddShelf://-1");
            book.setAddShelf(true);
        } else
        {
            // A book not yet added gets an add link carrying the chapter index; an added book
            // carries -1, the same value as INVALID_INDEX.
            replaceMap.put("bookShelfState", "加书架");
            replaceMap.put("bookShelfColor", "#CC60A6F8");
            replaceMap.put("bookAddShelfAction", "iReaderAddShelf://" + chapterIndex);
            book.setAddShelf(false);
        }

        //封面地址
        String path = getImagePathForUrl(book.getUrlCover());
        // The cached cover is used only once its file exists on disk, otherwise the default cover
        // image; with an empty cover URL the bookCoverPath key is not set at all.
        if (!TextUtils.isEmpty(path))
        {
            File file = new File(path);
            if (file.exists())
                replaceMap.put("bookCoverPath", getImagePathForUrl(book.getUrlCover()));
            else
                replaceMap.put("bookCoverPath", PATH.getCoverDir() + "img_chap_footer_cover_default.png");
        }

        //更多
        replaceMap.put("recommendBookMoreAction", "iReaderChapRec://" + book.getUrlMore() + "&bookId=" + book.getId()
                + PARAM_START + commonParam + BOOK_FOOTER_TYPE_PARAM + TYPE_MORE + BOOK_FOOTER_TYPE_END);
        // The more link above follows the layout shared by every action URL: the book's URL and
        // extra parameters such as bookId, then PARAM_START, the chapter marker pair and the
        // footer type pair, which getBaseUrl and getParam later split apart.
        replaceMap.put("jumpBookMoreImage", PATH.getCoverDir() + "ic_rec_more.png");

        //详情
        replaceMap.put("bookDetailAction", "iReaderChapRec://" + book.getUrlDetail() + PARAM_START + commonParam +
                BOOK_FOOTER_TYPE_PARAM + TYPE_DETAIL + BOOK_FOOTER_TYPE_END);
        replaceMap.put("translate_btn_bg", PATH.getCoverDir() + "bg_shadow_footer_rec_book.9.png");

        //推荐理由
        replaceMap.put("bookListAction", "iReaderChapRec://" + book.getUrlRecReason() + "&bookId=" + book.getId()
                + "&recReasonId=" + Uri.encode(book.getRecReasonId()) + PARAM_START + commonParam +
                BOOK_FOOTER_TYPE_PARAM + TYPE_REC_REASON + BOOK_FOOTER_TYPE_END);

        replaceMap.put("bookFont1", "12px");
        replaceMap.put("bookFont2", "10px");
        replaceMap.put("bookFont3", "8px");

        // Tag chips appear only when the book has at least 3 tags; otherwise all ten slots are
        // blanked.
        if (book.getTags() != null && book.getTags().size() >= 3)
        {
            int leftTotalWidth = PluginRely.getDisplayWidth();
            if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook) {
                leftTotalWidth -= 6 * renderConfig.getDefFontSize();
            } else {
                leftTotalWidth -= 4 * renderConfig.getDefFontSize();
            }

            // Each tag needs (length + 1.6) units and is followed by a 0.6-unit gap, and the loop
            // stops at the first tag that would reach the available width. Example with width
            // 1080, font size 32 and mEnableRealBook off: 1080 - 128 = 952 available and unit 20;
            // a 4-character tag ends at 112 and moves the total to 124, and a following
            // 6-character tag ends at 276.
            int unitWidth = (renderConfig.getDefFontSize() / 14) * 10;
            int totalWidth = 0;
            int visiableCount = 0;
            int size = book.getTags().size();
            // 累加标签宽度，直到超出可用宽度
            for (; visiableCount < size; visiableCount++)
            {
                int widthLength = book.getTags().get(visiableCount).getTitle().length();
                double singleWidth = unitWidth;
                int endWidth = (int) (totalWidth + (widthLength + 1.6) * singleWidth);
                if (endWidth >= leftTotalWidth)
                {
                    break;
                }
                totalWidth = (int) (endWidth + singleWidth * 0.6);
            }

            // Ten numbered slots are always filled: tag i goes into slot i + 1 with a zero-based
            // tagNum in its URL, and slots past the visible count are emptied with padding 0. Tags
            // beyond the tenth are never shown.
            for (int i = 0; i < 10; i++)
            {
                if (i < visiableCount)
                {
                    replaceMap.put("bookMarkAction" + (i + 1), "iReaderChapRec://" + book.getTags().get(i).getUrl()
                            + "&bookId=" + book.getId()
                            + PARAM_START + commonParam +
                            BOOK_FOOTER_TYPE_PARAM + TYPE_TAG + BOOK_FOOTER_TYPE_END +
                            TAG_NUM_PARAM + i + TAG_NUM_END);//&tagNum=0tagNumEnd
                    replaceMap.put("bookMarkStr" + (i + 1), TextUtils.htmlEncode(book.getTags().get(i).getTitle()));
                    replaceMap.put("padding" + (i + 1), "0.4em 1.1em");
                } else
                {
                    replaceMap.put("bookMarkAction" + (i + 1), "");
                    replaceMap.put("bookMarkStr" + (i + 1), "");
                    replaceMap.put("padding" + (i + 1), "0");
                }
            }
        } else
        {
            for (int i = 0; i < 10; i++)
            {
                replaceMap.put("bookMarkAction" + (i + 1), "");
                replaceMap.put("bookMarkStr" + (i + 1), "");
                replaceMap.put("padding" + (i + 1), "0");
            }
        }
        return replaceMap;
    }


    /**
     * Posts an empty message 411 to the current handler at the chapters where getBookByChapter
     * places a book; with interval 5 those are indexes 4, 9, 14 and so on. An interval of 0
     * returns early because the modulo would throw.
     */
    public void sendRecommendMessage(int index)
    {
        if (recommendBean == null)
        {
            return;
        }
        int interval = recommendBean.getChapterInterval();
        if (interval == 0)
        {
            return;
        }
        int skeletonIndex = interval - 1;
        if ((index % interval) == skeletonIndex)
        {
            APP.getCurrHandler().sendEmptyMessage(411);
        }

    }

    /**
     * 按章节序号取对应的推荐书籍，并记录所属的书籍id
     */
    public static ChapterRec.LocalBookRecommendBean.BooksBean getBookByChapter(int index, ChapterRec.LocalBookRecommendBean recommendBean)
    {
        ChapterRec.LocalBookRecommendBean.BooksBean book = null;
        // A null bean or a negative index returns null; index 0 is accepted.
        if (recommendBean == null || index < 0)
            return book;
        int interval = recommendBean.getChapterInterval();
        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recommendBean.getBooks();
        // A non-positive interval or no books also gives null, which keeps the modulo and the list
        // index below defined.
        if (interval <= 0 || books == null || books.isEmpty())
            return book;
        if ((index % interval) == (interval - 1))
        {
            // Books rotate once per interval. Example: interval 5 and index 9 give slot 9/5 = 1,
            // then books[1 % size]. A missing or empty book list returns null before this point.
            book = books.get((index / interval) % books.size());
            if (book != null)
            {
                // The bean's own book id is copied onto the chosen book, and buildReplaceMap reads
                // it as parentBookId to pick the card heading.
                book.setParentBookId(recommendBean.getBookId());
            }
        }
        return book;
    }

    /**
     * 按字符串形式的章节序号取对应的推荐书籍
     */
    public static ChapterRec.LocalBookRecommendBean.BooksBean parseBookByChapter(String index, ChapterRec.LocalBookRecommendBean recommendBean)
    {
        ChapterRec.LocalBookRecommendBean.BooksBean book = null;
        int ij = -1;
        try
        {
            // Text that is not an integer returns null.
            ij = Integer.valueOf(index);
        } catch (NumberFormatException e)
        {
            return null;
        }

        if(recommendBean==null){
            return book;
        }

        // Unlike getBookByChapter, index 0 and negative indexes give null here, and parentBookId
        // is not set on the result.
        if (ij <= 0)
            return book;
        int interval = recommendBean.getChapterInterval();
        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recommendBean.getBooks();
        if (interval <= 0)
            return book;

        // Uses the same slot selection as getBookByChapter, so both methods pick the same book for
        // any chapter above 0.
        if ((ij % interval) == (interval - 1))
        {
            book = books.get((ij / interval) % books.size());
        }
        return book;
    }

    public static int getChapterIndex(String param)
    {
        // A missing or non-numeric value gives INVALID_INDEX; '&chapterIndex=12chapterIndexEnd'
        // yields 12.
        String ji = getParam(param, KEY_CHAPTER);// 截取chapter Start&End中间的字符串
        if (TextUtils.isEmpty(ji))
            return INVALID_INDEX;
        else
            try
            {
                return Integer.valueOf(ji);
            } catch (NumberFormatException e)
            {
                return INVALID_INDEX;
            }
    }

    public static int getTagNum(String param)
    {
        // Parses the tag marker pair the same way; the value is the zero-based tag position
        // written by buildReplaceMap.
        String ji = getParam(param, KEY_TAG_NUM);
        if (TextUtils.isEmpty(ji))
            return INVALID_INDEX;
        else
            try
            {
                return Integer.valueOf(ji);
            } catch (NumberFormatException e)
            {
                return INVALID_INDEX;
            }
    }

    /**
     * 截取url中type、chapter或tag_num对应的start和end Key之间的值
     *
     * @param param 传进来的url
     */
    public static String getParam(String param, String key)
    {
        // Empty input or an unknown key returns null.
        if (TextUtils.isEmpty(param))
            return null;
        String start = null, end = null;
        if (KEY_TYPE.equals(key))
        {
            start = BOOK_FOOTER_TYPE_PARAM;
            end = BOOK_FOOTER_TYPE_END;
        } else if (KEY_TAG_NUM.equals(key))
        {
            start = TAG_NUM_PARAM;
            end = TAG_NUM_END;
        } else if (KEY_CHAPTER.equals(key))
        {
            start = CHAPTER_INDEX_PARAM;
            end = CHAPTER_INDEX_END;
        } else
            return null;
        // Only the first occurrence of each marker counts, and the end marker must come after the
        // start marker or null is returned. For '&tagNum=2tagNumEnd' the start is at 0 and the end
        // at 9, so the slice from 8 to 9 is '2'; when neither marker is present both indexes are
        // -1 and the result is null.
        int ui = param.indexOf(start);
        int ji = param.indexOf(end);
        if (ji <= ui || ji + end.length() > param.length())
            return null;
        String type = param.substring(ui + start.length(), ji).replace(start, "").replace(start, "");// 去掉其中残留的起始标记
        return type;
    }

    public static String getParamsFromStart(String param)
    {
        // Returns the tail beginning with PARAM_START, marker included. The argument must contain
        // PARAM_START, because indexOf would return -1 and substring would throw.
        return param.substring(param.indexOf(PARAM_START));
    }

    public static String getBaseUrl(String param)
    {
        // Returns the text before PARAM_START, or the whole string when the marker is missing or
        // at position 0; for a more link this is the book's more URL followed by &bookId.
        int endIndex = param.indexOf(PARAM_START);
        if (endIndex <= 0)
            return param;
        return param.substring(0, endIndex);
    }
}
