/*
 * Keeps a per-book list of issues as an XML file on disk and refreshes it from a server.
 * startUpdate downloads the server list to a side file next to the local one. On the
 * download-finished event it parses both files with the SAX handler ChapListParser, merges them in
 * saveList, writes the result back through the side file and reports to the update listener.
 * refreshAsync and loadLocal only parse the local file. The fields bookId, filePath and tempPath
 * are shared by all these paths and reset by each entry call, and the cancelled flag set by cancel
 * makes parsing, saving and notifying stop early.
 */
package com.torbedor.iReader.read.chap;

import android.util.Xml;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

public class ChapListUpdater {
    /**
     * Suffix of the side file that receives the download and in which the merged list is rebuilt
     * before it is renamed over the local file.
     */
    private static final String TEMP_SUFFIX = ".ifix";

    /**
     * Lets only one background local load in refreshAsync run at a time; it is set under the
     * instance lock and cleared by the worker thread when it is done.
     */
    private volatile boolean loading = false;
    /**
     * Set by cancel and cleared only by startUpdate; parseFile, saveList and the notify methods
     * return early while it is true.
     */
    private boolean cancelled;
    private int bookId;
    /**
     * Path of the local list for bookId; rewritten by startUpdate, loadLocal and refreshAsync.
     */
    private String filePath;
    /**
     * filePath plus TEMP_SUFFIX, set only in startUpdate; parseFile deletes it whenever any parse
     * fails, whichever file was being parsed.
     */
    private String tempPath;

    /**
     * Receives local-load results from refreshAsync and every error report.
     */
    private ChapListCallback listener;
    /**
     * Receives the result of a finished download.
     */
    private ChapListCallback updateListener;
    private HttpChannel channel;

    /**
     * SAX handler that tracks its position in the document as a bit mask in state. Bits are set on
     * each start tag and cleared on the matching end tag, and the text of the innermost element is
     * stored according to the exact mask when that element closes.
     */
    protected class ChapListParser extends DefaultHandler2 {
        private String version = "";
        protected ArrayList<BookItem2> books = new ArrayList<BookItem2>();
        protected String resultCode = "";
        private int serverVersion = 0;
        private BookItem2 newestBook;
        private BookItem2 currentBook;
        private int state;
        private StringBuilder textBuffer;

        private final static String VERSION_TAG = "ver";
        private static final String RESULT_TAG = "result";
        private static final String CODE_TAG = "code";
        private static final String MSG_TAG = "msg";
        private static final String BODY_TAG = "body";
        private static final String DATA_TAG = "data";
        private static final String BOOK_TAG = "bk";
        private static final String BID_TAG = "bid";
        private static final String NAME_TAG = "name";
        private static final String VID_TAG = "vid";
        private static final String PIC_TAG = "pic";
        private static final String DT_TAG = "dt";
        private static final String NEWEST_TAG = "newest";
        private static final String VS_TAG = "vs";
        private static final String DISPLAY_NAME_TAG = "displayName";

        /**
         * Several flags share bits: FLAG_NEWEST is FLAG_DATA|FLAG_CODE (3) and FLAG_VS is
         * FLAG_VERSION|FLAG_CODE (5). Below, FLAG_NAME, FLAG_PIC and FLAG_DISPLAY_NAME are pairs
         * of the BID, VID and DT bits, so setting or clearing one of them touches those bits too.
         */
        private final static int FLAG_CODE = 1;
        private final static int FLAG_DATA = 1 << 1;
        private final static int FLAG_NEWEST = 1 << 1 | 1;
        private final static int FLAG_VERSION = 1 << 2;
        private final static int FLAG_VS = 1 << 2 | 1;
        private final static int FLAG_BOOK = 1 << 4;

        private final static int FLAG_BID = 1 << 8;
        private final static int FLAG_VID = 1 << 9;
        private final static int FLAG_NAME = 1 << 9 | 1 << 8;
        private final static int FLAG_DT = 1 << 10;
        private final static int FLAG_PIC = 1 << 10 | 1 << 8;
        /**
         * Exact masks tested in endElement. Inside data, bk and bid the state is 2|16|256 = 274,
         * which equals FLAG_BOOK_BID, while inside newest and vid it is 3|512 = 515, which equals
         * FLAG_NEWEST_VID.
         */
        private final static int FLAG_BOOK_BID = FLAG_DATA | FLAG_BOOK | FLAG_BID;
        private final static int FLAG_BOOK_NAME = FLAG_DATA | FLAG_BOOK | FLAG_NAME;
        private final static int FLAG_BOOK_VID = FLAG_DATA | FLAG_BOOK | FLAG_VID;
        private final static int FLAG_BOOK_DT = FLAG_DATA | FLAG_BOOK | FLAG_DT;
        private final static int FLAG_BOOK_PIC = FLAG_DATA | FLAG_BOOK | FLAG_PIC;
        private final static int FLAG_NEWEST_VID = FLAG_VID | FLAG_NEWEST;
        private final static int FLAG_NEWEST_DT = FLAG_DT | FLAG_NEWEST;

        private final static int FLAG_DISPLAY_NAME = 1 << 10 | 1 << 9;
        private final static int FLAG_BOOK_DISPLAY_NAME = FLAG_DATA | FLAG_BOOK | FLAG_DISPLAY_NAME;

        private ChapListParser() {
            textBuffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // Clearing here means the buffer only holds text that follows the latest start tag, so
            // a parent closing after its children sees at most the text after its last child.
            textBuffer.setLength(0);
            if (localName.compareTo(VERSION_TAG) == 0)
                state |= FLAG_VERSION;// 合集version
            else if (localName.compareTo(CODE_TAG) == 0) {
                // 状态码
                state |= FLAG_CODE;
            } else if (localName.compareTo(VS_TAG) == 0) {
                // 版本
                state |= FLAG_VS;
            } else if (localName.compareTo(NEWEST_TAG) == 0) {
                // 最新期刊
                newestBook = new BookItem2();
                // A fresh item is made for each newest element; its vid and dt are filled only
                // when the state equals the NEWEST masks.
                state |= FLAG_NEWEST;
            } else if (localName.compareTo(BOOK_TAG) == 0) {
                // 单个期刊
                currentBook = new BookItem2();
                // currentBook is replaced on each bk start and added to books on the bk end tag.
                state |= FLAG_BOOK;
            } else if (localName.compareTo(BID_TAG) == 0) {
                state |= FLAG_BID;// 期刊bid
            } else if (localName.compareTo(DISPLAY_NAME_TAG) == 0) {
                // 期刊名
                state |= FLAG_DISPLAY_NAME;
            } else if (localName.compareTo(NAME_TAG) == 0) {
                // 期刊name
                state |= FLAG_NAME;
            } else if (localName.compareTo(VID_TAG) == 0) {
                // 期刊书籍id
                state |= FLAG_VID;
            } else if (localName.compareTo(DT_TAG) == 0) {
                // 期刊时间日期
                state |= FLAG_DT;
            } else if (localName.compareTo(PIC_TAG) == 0) {
                // 期刊封面
                state |= FLAG_PIC;
            } else if (localName.compareTo(DATA_TAG) == 0) {
                // 期刊列表
                state |= FLAG_DATA;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Text is applied only when some was collected, so an element with empty text leaves
            // its field unchanged.
            if (textBuffer.length() > 0) {
                String str = textBuffer.toString();
                // FLAG_CODE alone (1) matches only a code element outside data and bk; vs is
                // matched by tag name instead of by mask.
                if (state == FLAG_CODE)
                    resultCode = str;
                else if (localName.compareTo(VS_TAG) == 0) {
                    // A vs value that is not an integer, such as "abc", reads as 0.
                    try {
                        serverVersion = Integer.parseInt(str);
                    } catch (Exception e) {
                        serverVersion = 0;
                    }
                } else if (state == FLAG_NEWEST_DT) {
                    newestBook.date = str;
                } else if (state == FLAG_NEWEST_VID) {
                    newestBook.vid = str;
                } else if (state == FLAG_BOOK_BID) {
                    currentBook.bid = str;
                } else if (state == FLAG_BOOK_DT) {
                    currentBook.date = str;
                } else if (state == FLAG_BOOK_NAME) {
                    currentBook.name = str;
                } else if (state == FLAG_BOOK_VID) {
                    currentBook.vid = str;
                } else if (state == FLAG_BOOK_PIC) {
                    currentBook.pic = str;
                } else if (state == FLAG_VERSION) {
                    version = str;
                } else if (state == FLAG_BOOK_DISPLAY_NAME) {
                    currentBook.displayName = str;
                }
                textBuffer.setLength(0);
            }

            // Clearing uses the same masks as setting, so clearing a composite flag such as
            // FLAG_NAME clears both the BID and VID bits.
            if (localName.compareTo(VERSION_TAG) == 0)
                state &= ~FLAG_VERSION;
            else if (localName.compareTo(CODE_TAG) == 0) {
                state &= ~FLAG_CODE;
            } else if (localName.compareTo(VS_TAG) == 0)
                state &= ~FLAG_VS;
            else if (localName.compareTo(NEWEST_TAG) == 0) {
                state &= ~FLAG_NEWEST;
            } else if (localName.compareTo(BOOK_TAG) == 0) {
                state &= ~FLAG_BOOK;
                // A bk element is added even if none of its child fields were set, leaving those
                // fields at BookItem2's defaults.
                books.add(currentBook);
            } else if (localName.compareTo(BID_TAG) == 0)
                state &= ~FLAG_BID;
            else if (localName.compareTo(NAME_TAG) == 0)
                state &= ~FLAG_NAME;
            else if (localName.compareTo(VID_TAG) == 0)
                state &= ~FLAG_VID;
            else if (localName.compareTo(DT_TAG) == 0)
                state &= ~FLAG_DT;
            else if (localName.compareTo(PIC_TAG) == 0)
                state &= ~FLAG_PIC;
            else if (localName.compareTo(DATA_TAG) == 0) {
                state &= ~FLAG_DATA;
            } else if (localName.compareTo(DISPLAY_NAME_TAG) == 0) {
                state &= ~FLAG_DISPLAY_NAME;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // characters may be called several times for one text run, so the pieces are appended
            // rather than assigned.
            textBuffer.append(ch, start, length);
        }

    }

    /**
     * Starts a download of the server list for bookId and does nothing when Device.getNetType
     * returns -1. vid is sent as the starting point and forced to 0 when no local list exists; the
     * local list's vs is sent as well.
     */
    public void startUpdate(int bookId, int vid) {
        if (Device.getNetType() == -1)
            return;
        this.bookId = bookId;
        filePath = getFilePath(bookId);
        // without a local list, request from the beginning
        if (!FILE.isExist(filePath)) {
            vid = 0;
        }
        tempPath = filePath + TEMP_SUFFIX;
        // Any side file left from an earlier run is removed so the download starts on an empty
        // path.
        FILE.delete(tempPath);

        // cancel stops a previous download and sets cancelled; the flag is cleared right after so
        // this run's parse, save and notify steps are not skipped.
        cancel(); // 中断下载任务
        cancelled = false;

        channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                switch (event) {
                // Errors are posted to the application handler, so notifyError runs on that
                // handler's thread.
                case 0: // error

                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            notifyError("HTTP.EVENT_ON_ERROR");
                        }
                    });
                    break;

                // Event 7 is handled as the finished download: the side file holds the server list
                // and filePath the local one, and remote here holds the local list.
                case 7:
                    ChapListParser remoteTemp = parseFile(tempPath);
                    ChapListParser remote = parseFile(filePath);
                    try {
                        // If the downloaded vs is higher, e.g. 5 against a local 3, the local file
                        // is dropped and remote set to null, so saveList writes only the server
                        // entries and notifyUpdate reports updated. If either parse returned null
                        // the comparison throws and the exception is swallowed.
                        if (remoteTemp.serverVersion > remote.serverVersion) {
                            // 本地版本低于服务器版本，将本地下载文件删除
                            FILE.delete(filePath);
                            remote = null;
                        }
                    } catch (Throwable e) {
                    }
                    // saveList rewrites the side file and renames it over filePath; notifyUpdate
                    // then reports only the downloaded entries, not the merged list.
                    saveList(remoteTemp, remote);
                    notifyUpdate(remoteTemp, remote);
                    break;
                }
            }
        });

        // The local list is parsed only for its vs, which is 0 when no usable local list exists.
        ChapListParser list = parseFile(filePath);
        if (channel != null) {
            channel.download(buildUrl(bookId, vid, list != null ? list.serverVersion : 0), tempPath);
        }
    }

    /**
     * Parses the local list synchronously and makes bookId the current book for later calls;
     * returns null when the file is missing, unreadable or cancel is in effect.
     */
    public ChapListParser loadLocal(int bookId) {
        this.bookId = bookId;
        filePath = getFilePath(bookId);
        return parseFile(filePath);
    }

    /**
     * Loads the local list on a new thread and passes it to notifyResult, so listener is called on
     * that thread. A call made while a load is running starts nothing new but still overwrites
     * bookId and filePath.
     */
    public synchronized void refreshAsync(int bookId) {
        this.bookId = bookId;
        filePath = getFilePath(bookId);
        if (loading)
            return;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChapListParser list = loadLocal(ChapListUpdater.this.bookId);
                notifyResult(list);
                // Reset only after notifying, so a refreshAsync made during the callback is
                // ignored.
                loading = false;
            }
        }).start();
    }

    public synchronized void setListener(ChapListCallback listener) {
        this.listener = listener;
    }

    public synchronized void setUpdateListener(ChapListCallback listener) {
        this.updateListener = listener;
    }

    /**
     * Stays in effect until the next startUpdate; loadLocal and refreshAsync do not clear it, so
     * after cancel they yield null and report nothing.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (channel != null)
            channel.cancel();
        channel = null;
    }

    /**
     * Merges the downloaded list with the local one and writes the result to filePath via the side
     * file. Nothing is written when list is null, cancelled is set or the download has no bk
     * entries, and filePath is then left as it is.
     */
    private void saveList(ChapListParser list, ChapListParser local) {
        if (list == null || cancelled) {
            return;
        }
        if (list.books != null && list.books.size() == 0) {
            return;
        }
        BookItem2 newest = list.newestBook;
        ArrayList<BookItem2> books = new ArrayList<BookItem2>();
        // 如果 两个list版本一致，将远程的和本地的合并
        if (local != null && local.books != null && !local.books.isEmpty() && list.version.equals(local.version)) {
            books.addAll(local.books);
        }
        if (list.books != null && !list.books.isEmpty()) {
            books.addAll(list.books);
        }
        // A download without a newest element keeps the local newest entry.
        if (newest == null && local != null) {
            newest = local.newestBook;
        }
        int size = books.size();
        if (size == 0) {
            return;
        }

        FileOutputStream os = null;
        try {
            // The side file is overwritten here; the downloaded data it held has already been
            // parsed into list.
            File file = new File(tempPath);
            file.createNewFile();
            os = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(os, "UTF-8");
            serializer.startDocument("UTF-8", false);
            // Writes the same tags ChapListParser reads, so parseFile can read the saved file
            // again. Null or empty fields become empty text, which reads back as unset because
            // endElement ignores empty text, and msg is always written empty.
            serializer.startTag(null, "result");

            // ver
            serializer.startTag(null, "ver");
            serializer.text(list.version);
            serializer.endTag(null, "ver");

            // code
            serializer.startTag(null, "code");
            serializer.text(list.resultCode);
            serializer.endTag(null, "code");
            // msg
            serializer.startTag(null, "msg");
            serializer.text("");
            serializer.endTag(null, "msg");
            // vs
            serializer.startTag(null, "vs");
            // vs comes from the downloaded list, so the next startUpdate sends this value.
            serializer.text(String.valueOf(list.serverVersion));
            serializer.endTag(null, "vs");
            serializer.startTag(null, "newest");
            // When there is no newest entry, an empty newest element is still written.
            if (newest != null) {
                // vid
                serializer.startTag(null, "vid");
                serializer.text(StringUtil.isEmpty(newest.vid) ? "" : newest.vid);
                serializer.endTag(null, "vid");

                // dt
                serializer.startTag(null, "dt");
                serializer.text(StringUtil.isEmpty(newest.date) ? "" : newest.date);
                serializer.endTag(null, "dt");
            }
            serializer.endTag(null, "newest");

            // data
            serializer.startTag(null, "data");
            for (int i = 0; i < size; i++) {
                // book
                BookItem2 b = books.get(i);
                serializer.startTag(null, "bk");

                // 书籍bid
                serializer.startTag(null, "bid");
                serializer.text(StringUtil.isEmpty(b.bid) ? "" : b.bid);
                serializer.endTag(null, "bid");

                // 书籍name
                serializer.startTag(null, "name");
                serializer.text(StringUtil.isEmpty(b.name) ? "" : b.name);
                serializer.endTag(null, "name");

                // 期刊名
                serializer.startTag(null, "displayName");
                serializer.text(StringUtil.isEmpty(b.displayName) ? "" : b.displayName);
                serializer.endTag(null, "displayName");

                // vid
                serializer.startTag(null, "vid");
                serializer.text(StringUtil.isEmpty(b.vid) ? "" : b.vid);
                serializer.endTag(null, "vid");

                // dt
                serializer.startTag(null, "dt");
                serializer.text(StringUtil.isEmpty(b.date) ? "" : b.date);
                serializer.endTag(null, "dt");

                // pic
                serializer.startTag(null, "pic");
                serializer.text(StringUtil.isEmpty(b.pic) ? "" : b.pic);
                serializer.endTag(null, "pic");

                serializer.endTag(null, "bk");
            }
            serializer.endTag(null, "data");

            serializer.endTag(null, "result");
            serializer.endDocument();
        } catch (IOException e) {
            LOG.e(e);
            FILE.delete(tempPath);
            return;
        } finally {
            FILE.close(os);
        }
        // A cancel during writing leaves the new file at tempPath; the next startUpdate deletes
        // it.
        if (cancelled) {
            return;
        }
        // The rename puts the merged list in place; the delete then clears the side file in case
        // the rename left it behind.
        FILE.rename(tempPath, filePath);
        FILE.delete(tempPath);
    }

    /**
     * Returns null when cancelled, when the file is missing or when parsing fails. When parsing
     * fails the side file is also deleted.
     */
    private ChapListParser parseFile(String filePath) {
        ChapListParser handler = null;
        if (cancelled) {
            return null;
        }
        if (!FILE.isExist(filePath)) {
            // Only a missing side file triggers the delete; a missing local list just yields null.
            if (filePath.equals(tempPath)) {
                FILE.delete(tempPath);
            }
            return null;
        }
        FileInputStream fis = null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        XMLReader xmlReader = null;
        try {
            xmlReader = factory.newSAXParser().getXMLReader();
            handler = new ChapListParser();
            fis = new FileInputStream(filePath);
            xmlReader.setContentHandler(handler);
            // external entities resolve to nothing
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            xmlReader.parse(new InputSource(fis));
        } catch (IOException e) {
            LOG.e(e);
            notifyError("--ParserConfigurationException--");
            handler = null;
        } catch (ParserConfigurationException e) {
            LOG.e(e);
            notifyError("--ParserConfigurationException--");
            handler = null;
        } catch (SAXException e) {
            LOG.e(e);
            notifyError("--SAXException--");
            handler = null;
        } finally {
            FILE.close(fis);
        }
        // This deletes tempPath even when the failing file was the local list; in the download
        // path the side file has already been parsed by then, and saveList creates it again.
        if (handler == null) {
            FILE.delete(tempPath);
        }
        return handler;
    }

    /**
     * A null list becomes an error with an empty message; otherwise listener gets the local
     * entries with updated always false.
     */
    private void notifyResult(ChapListParser list) {
        if (list == null) {
            notifyError("");
            return;
        }
        if (listener != null) {
            if (cancelled) {
                return;
            }
            listener.onResult(list.resultCode, bookId, list.newestBook, list.books, false, "", false);
        }
    }

    private void notifyUpdate(ChapListParser list, ChapListParser local) {
        if (list == null) {
            notifyError("");
            return;
        }
        if (updateListener != null) {
            if (cancelled) {
                return;
            }
            // updated is true when no local list is passed or the downloaded vs is higher, e.g. 5
            // against 3; equal values, 3 against 3, give false.
            boolean updated = local == null || list.serverVersion > local.serverVersion;
            updateListener.onResult(list.resultCode, bookId, list.newestBook, list.books, false, "", updated);
        }
    }

    /**
     * Errors go only to listener, with an empty code and null newest and books; updateListener
     * never hears of failures, and nothing is sent once cancelled.
     */
    private void notifyError(String msg) {
        if (cancelled) {
            return;
        }
        if (listener != null)
            listener.onResult("", bookId, null, null, false, msg, false);
    }

    /**
     * Builds the request from the configured update URL or a fixed default. For bookId 12, vids 0
     * and version 3 with the default base, the query becomes ?dt=xml&m_id=12&v_id=0&vs=3, and the
     * whole URL is then passed through URL.appendURLParam.
     */
    private String buildUrl(int bookId, int vids, int version) {
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = BookUpdateChecker.getMagazineUpdateUrl();
        if (StringUtil.isEmpty(baseUrl)) {
            baseUrl = "https://cps.torbedor.com/cps/v1/getMagazineByVersion";
        }
        urlBuilder.append(baseUrl);
        if (!baseUrl.contains("?")) {
            urlBuilder.append("?");
        }
        urlBuilder.append("dt=xml");
        urlBuilder.append("&m_id=").append(bookId);
        urlBuilder.append("&v_id=").append(vids);
        urlBuilder.append("&vs=").append(version);
        return URL.appendURLParam(urlBuilder.toString());
    }

    /**
     * The list path is keyed by the given id; every caller shown passes bookId.
     */
    private String getFilePath(int vid) {
        return PATH.getChapListPathName_New(vid);
    }

}
