/*
 * Report for a failed book open. The caller's params carry a scene reason code, the book path, the
 * book id and a serialized-epub flag. getSeverity maps the reason code to a severity and sets a
 * localized report tag as a side effect, sometimes after a network or SD card check. collectFiles
 * uses the same code to pick which monitor logs, book, chapter and DRM files to register with the
 * base class. Both methods parse scene_reason each time they are called, so it must hold an
 * integer string.
 */
package app.report.openbook;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import app.report.core.BaseReport;
import app.report.core.ReportUtil;

import java.io.File;
import java.util.Map;

/**
 * 开书异常报告
 */
public class OpenBookReport extends BaseReport {

    private String bookPath;

    private String sceneReason;

    private String bookId;

    private boolean isSerializedEpub;

    public static final int REPORT_TYPE = 2;

    public static final String BOOK_PATH_KEY = "bookPath";
    public static final String CHAP_PATH_KEY = "chapPath";
    /**
     * Same text as BaseReport.BOOK_ID_KEY. putParam with this key replaces the empty book_id that
     * addCommonParams wrote.
     */
    public static final String BOOK_ID_KEY2 = "book_id";
    public static final String CHAPTER_ID_KEY = "chapter_id";
    public static final String RES_TYPE_KEY = "res_type";

    public static final String SERIALIZED_EPUB_MARK_KEY = "serialized_epub_mark";
    public static final String IS_OPEN_BOOK_KEY = "isOpenBook";

    //开书阅读原因码
    public static final int SCENE_CODE_1 = 1;
    public static final int SCENE_CODE_2 = 2;
    public static final int SCENE_CODE_3 = 3;
    public static final int SCENE_CODE_4 = 4;
    public static final int SCENE_CODE_5 = 5;
    public static final int SCENE_CODE_6 = 6;
    public static final int SCENE_CODE_7 = 7;
	public static final int SCENE_CODE_8 = 8;

    public OpenBookReport(ReportField scene, Map<String, String> params) {
        super(scene, params);
        // params is read directly here, so unlike the base constructor this one needs a non-null
        // map.
        sceneReason = params.get(SCENE_REASON_KEY);
        bookPath = params.get(BOOK_PATH_KEY);
        bookId = params.get(BOOK_ID_KEY2);
        String serializedStr = params.get(SERIALIZED_EPUB_MARK_KEY);
        try {
            // parseInt accepts only digits and a sign, so "1" or "01" mark a serialized epub.
            // "abc" fails to parse and lands in the catch, giving false.
            if (!StringUtil.isEmpty(serializedStr)
                    && Integer.parseInt(serializedStr) == 1) {
                isSerializedEpub = true;
            } else {
                isSerializedEpub = false;
            }
        } catch (NumberFormatException e) {
            LOG.E("log", e.getMessage());
            isSerializedEpub = false;
        }
    }

    @Override
    public Severity getSeverity() {
        // Codes 1 and 2 run a blocking ping to choose between WARNING and INFO. Codes 4 to 7 use
        // the SD card check the same way. Code 8 returns ERROR and sets no tag. Any other code
        // returns INFO and leaves the tag unchanged.
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_CODE_1:
            case SCENE_CODE_2:
                if (ReportUtil.isNetworkAvailable()) {
                    setReportTag(APP.getString(R.string.open_book_no_author));
                    return Severity.WARNING;
                }
                setReportTag(APP.getString(R.string.open_book_drm_no_net));
                return Severity.INFO;
            case SCENE_CODE_3:
                setReportTag(APP.getString(R.string.open_book_no_author));
                return Severity.WARNING;
            case SCENE_CODE_4:
            case SCENE_CODE_5:
                if (ReportUtil.isSdcardAvailable()) {
                    setReportTag(APP.getString(R.string.append_chap_fail));
                    return Severity.WARNING;
                }
                setReportTag(APP.getString(R.string.open_book_no_sdcard));
                return Severity.INFO;
            case SCENE_CODE_6:
            case SCENE_CODE_7:
                if (ReportUtil.isSdcardAvailable()) {
                    setReportTag(APP.getString(R.string.open_book_fail));
                    return Severity.WARNING;
                }
                setReportTag(APP.getString(R.string.open_book_no_sdcard));
                return Severity.INFO;
            case SCENE_CODE_8:
                return Severity.ERROR;
            default:
                return Severity.INFO;
        }
    }

    @Override
    public void collectFiles() {
        // Code 8 and unknown codes register no files, so the archive then holds only info.json.
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_CODE_1:
            case SCENE_CODE_2:
            case SCENE_CODE_3:
                // These monitor log directories are added whole, so they appear in the archive
                // under their directory names.
                String errorPath = PATH.getMonitorLogPath();
                String monitorHttpChannelErrLogPath = PATH
                        .getMonitorHttpChannelErrLogPath();
                if (FILE.isDirExist(errorPath)) {
                    addFile(new File(errorPath));
                }
                if (FILE.isDirExist(monitorHttpChannelErrLogPath)) {
                    addFile(new File(monitorHttpChannelErrLogPath));
                }
                collectBookFiles();
                break;
            case SCENE_CODE_4:
            case SCENE_CODE_5:
                // Codes 4 and 5 send the book file plus the chapter file named by CHAP_PATH_KEY,
                // without DRM or resource files.
                putParam(BOOK_ID_KEY2, bookId);
                if (FILE.isExist(bookPath)) {
                    addFile(new File(bookPath));
                }
                String path = params.get(CHAP_PATH_KEY);
                if (FILE.isExist(path)) {
                    addFile(new File(path));
                }
                break;
            case SCENE_CODE_6:
            case SCENE_CODE_7:
                collectBookFiles();
                break;
        }
    }

    /**
     * Returns without adding anything if bookId is not an integer. For serialized epubs it also
     * returns early if chapter_id is missing or not an integer, because parseInt(null) throws
     * NumberFormatException.
     */
    private void collectBookFiles() {
        putParam(BOOK_ID_KEY2, bookId);
        int book_id = 0;
        int chapter_id = 0;
        try {
            book_id = Integer.parseInt(bookId);
            if (isSerializedEpub)
                chapter_id = Integer.parseInt(params.get(CHAPTER_ID_KEY));
        } catch (NumberFormatException e) {
            LOG.E("log", e.getMessage());
            return;
        }

        // A serialized epub contributes its resource directory (only once downloaded), its chapter
        // list, the chapter file and two DRM chapter files. Any other book contributes only the
        // path from getBstPath, whose existence addFile checks itself.
        if (isSerializedEpub) {
            String resPath = PATH.getSerializedEpubBookResDir(book_id);
            if (SerializedEpubHelper.isResDownloaded(book_id))
                addFile(new File(resPath));

            String chapListPath = PATH.getChapListPathName_New(book_id);
            if (FILE.isExist(chapListPath))
                addFile(new File(chapListPath));

            String chapPath = PATH.getSerializedEpubChapPathName(book_id,
                    chapter_id);
            if (FILE.isExist(chapPath))
                addFile(new File(chapPath));

            String zepub2 = DRMHelper.getZepub2Path(book_id, chapter_id);
            if (FILE.isExist(zepub2))
                addFile(new File(zepub2));
            String zepub = DRMHelper.getZepubPath(book_id, chapter_id);
            if (FILE.isExist(zepub))
                addFile(new File(zepub));

        } else {
            String bstPath = DRMHelper
                    .getBstPath(Integer.valueOf(bookId));
            if (!StringUtil.isEmpty(bstPath)) {
                addFile(new File(bstPath));
            }
        }

        // The book file itself is added in both branches.
        if (FILE.isExist(bookPath)) {
            addFile(new File(bookPath));
        }
    }

}
