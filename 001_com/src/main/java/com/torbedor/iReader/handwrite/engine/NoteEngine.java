/*
 * Opens a handwritten note stored as JSON files in one directory and renders its pages into
 * bitmaps, all on one background HandlerThread of minimum priority. The public methods only post
 * messages. EngineHandler runs each message while holding the NoteEngine monitor, so opening, page
 * loading and rendering never overlap. mNoteData is the state they all share: openNoteAsync must
 * be processed before queryAllPages or renderPage can find any pages, and messages posted without
 * delay are handled in the order sent. Results reach NoteEngineListener callbacks on the engine
 * thread, and quit2 stops the thread for good.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.handwrite.engine.NotePage.PicInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteEngine {

    private static final String THREAD_NAME = "NoteEngineThread";

    // handler
    private static final int MSG_QUIT = 0x1000;// 退出线程
    /**
     * STATE_OPENED, STATE_FAILED and STATE_MULTI_PAGE are the values openNote returns, and they
     * are passed to the listener as the second argument of the open event.
     */
    private static final int STATE_OPENED = 0x1001; // 打开完成
    private static final int STATE_FAILED = 0x1002; // 打开失败
    private static final int STATE_MULTI_PAGE = 0X1003; // 多页
    private static final int MSG_RESERVED_4100 = 0x1004;
    private static final int MSG_RESERVED_4101 = 0x1005;
    private static final int MSG_RESERVED_4102 = 0x1006;
    /**
     * MSG_OPEN carries the path of the note's JSON file as msg.obj.
     */
    private static final int MSG_OPEN = 0x1007; // 打开
    private static final int MSG_RESERVED_4104 = 0x1008;
    private static final int MSG_RESERVED_4105 = 0x1009;
    private static final int MSG_RESERVED_4112 = 0x1010;
    private static final int MSG_RESERVED_4113 = 0x1011;

    /**
     * MSG_LOAD_ALL_PAGES and MSG_RENDER_PAGE carry the listener to answer as msg.obj, so each
     * request gets its own callback and mListener is not used for them.
     */
    private static final int MSG_LOAD_ALL_PAGES = 0x1500; // 加载所有页
    private static final int MSG_RENDER_PAGE = 0x1501; // 渲染一页

    /**
     * Bundle keys for the page and integer scale that renderPageDelayed packs into
     * MSG_RENDER_PAGE.
     */
    private static final String KEY_NOTE_PAGE = "param_note_page";
    private static final String KEY_SCALE = "param_scale";

    private EngineHandler mHandler;
    /**
     * Receives only the open result, and it is set to null when MSG_QUIT is handled.
     */
    private NoteEngineListener mListener;
    /**
     * It is volatile because it is written on the engine thread and read by the public getters
     * from any thread without the lock; it stays null until an open succeeds.
     */
    private volatile NoteDocument mNoteData;

    public NoteEngine() {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        // Minimum priority keeps file reads and bitmap decoding from competing with the UI thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        mHandler = new EngineHandler(thread.getLooper());
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void openNoteAsync(String notePath) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_OPEN, notePath));
    }

    public void queryAllPages(NoteEngineListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_ALL_PAGES, listener));
    }

    public void loadPages(NoteEngineListener listener) {
        queryAllPages(listener);
    }

    public void renderPage(NotePage notePage, int scale, NoteEngineListener listener) {
        renderPageDelayed(notePage, scale, listener, 0L);
    }

    /**
     * If delays is greater than zero, a request can be handled after messages posted later with no
     * delay, including a later open of another note.
     */
    public void renderPageDelayed(NotePage notePage, int scale, NoteEngineListener listener, long delays) {
        Message message = mHandler.obtainMessage(MSG_RENDER_PAGE, listener);
        Bundle param = new Bundle();
        param.putParcelable(KEY_NOTE_PAGE, notePage);
        param.putInt(KEY_SCALE, scale);
        message.setData(param);
        mHandler.sendMessageDelayed(message, delays);
    }

    public void quit2(){
        // Checking hasMessages keeps a second quit from being queued while one is still pending.
        if(mHandler !=null&&!mHandler.hasMessages(MSG_QUIT)) {
            mHandler.sendEmptyMessage(MSG_QUIT);
        }
    }

    public void setListener(NoteEngineListener listener) {
        this.mListener = listener;
    }

    public NoteInfo getNoteInfo() {
        if (mNoteData == null) {
            return null;
        }
        return toSummary(mNoteData.getHeader());
    }

    public String getNoteName() {
        if (mNoteData == null) {
            return null;
        }
        return mNoteData.getHeader().id;
    }

    public String getNotePath() {
        if (mNoteData == null) {
            return null;
        }
        // Rebuilds the note file's path from the document directory and the stored file name.
        return mNoteData.resolvePath(mNoteData.getFileName());
    }

    public int indexOfPage(String pageName) {
        if (mNoteData == null) {
            return -1;
        }
        return mNoteData.indexOfPage(pageName);
    }

    public int getPageCount(){
        return mNoteData == null ? 0 : mNoteData.getPageCount();
    }

    /**
     * On a failed load mNoteData becomes null rather than keeping the previous note, so the
     * getters return their empty values afterward.
     */
    private synchronized int openNote(String dir) {
        mNoteData = loadNote(dir);
        if (mNoteData == null || mNoteData.getHeader() == null) {
            return STATE_FAILED;
        }
        // When header.state is greater than 2, the note counts as multi-page even though it
        // loaded; the handler reports this with the same event code as a failure, but passes the
        // state, so the listener can tell the two apart.
        return mNoteData.getHeader().state > 2 ? STATE_MULTI_PAGE : STATE_OPENED;
    }

    /**
     * The argument is the path of the note's JSON file, and its parent directory becomes
     * noteDoc.dir, against which every other resource is resolved. A header with no pages gives
     * null. Each of the three optional side files is read only if its field is set and the file
     * exists, and otherwise the field is cleared to null. A failure while parsing a side file is
     * logged and leaves only that part unset, while a failure reading the main file returns null.
     */
    public static NoteDocument loadNote(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        try {
            NoteDocument noteDoc = new NoteDocument();
            noteDoc.dir = FILE.getDirName(dir);
            String str = FILE.read(dir);
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(str);
            NoteDocument.NoteHeader header = NoteJsonConverter.parseNoteMeta(jsonObject);
            if (header != null && header.pages != null && header.pages.size() >= 1) {
                header.name = FILE.getNameFix(dir);
                noteDoc.setHeader(header);
                if (!TextUtils.isEmpty(header.title) && FILE.isExist(noteDoc.resolvePath(header.title))) {
                    String resPath = noteDoc.resolvePath(header.title);
                    String refJson = FILE.read(resPath);
                    if (!TextUtils.isEmpty(refJson)) {
                        try {
                            // The file named by header.title is a JSON array that becomes the
                            // resource map refs.
                            noteDoc.refs = NoteJsonConverter.parseResourceMap(new JSONArray(refJson));
                        } catch (JSONException e) {
                            LOG.e(e);
                        }
                    }
                } else {
                    header.title = null;
                }
                if (!TextUtils.isEmpty(header.author) && FILE.isExist(noteDoc.resolvePath(header.author))) {
                    String attrPath = noteDoc.resolvePath(header.author);
                    String attrJson = FILE.read(attrPath);
                    if (!TextUtils.isEmpty(attrJson)) {
                        try {
                            // The file named by header.author is a JSON object that becomes attrs.
                            noteDoc.attrs = NoteJsonConverter.parsePageBackground(new JSONObject(attrJson));
                        } catch (JSONException e) {
                            LOG.e(e);
                        }
                    }
                } else {
                    header.author = null;
                }
                if (!TextUtils.isEmpty(header.preview) && FILE.isExist(noteDoc.resolvePath(header.preview))) {
                    String helperPath = noteDoc.resolvePath(header.preview);
                    if (!TextUtils.isEmpty(helperPath)) {
                        try {
                            // The file named by header.preview is passed to loadTemplate by path
                            // rather than read here.
                            noteDoc.fileHelper = NoteJsonConverter.loadTemplate(helperPath);
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                } else {
                    header.preview = null;
                }
                return noteDoc;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    public static NoteInfo readNoteInfo(String notePath) {
        return loadNoteInfo(notePath);
    }

    /**
     * If parseNoteMeta gives null, setting header.name throws, and the catch returns null.
     * toSummary also returns null for a header with no pages.
     */
    public static NoteInfo loadNoteInfo(String notePath) {
        if (notePath == null) {
            return null;
        }
        try {
            String json = FILE.read(notePath);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            NoteDocument.NoteHeader header = NoteJsonConverter.parseNoteMeta(new JSONObject(json));
            header.name = FILE.getNameFix(notePath);
            return toSummary(header);
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 渲染指定页。
     * @param pageNum   请求页码，非索引！
     * @return Bitmap
     */
    private Bitmap renderPageBitmap(int pageNum, float scale) {
        // The page is rebuilt from its JSON, and the layers are painted in order onto a pooled
        // RGB_565 bitmap: the background image stretched over the whole canvas, or the page colour
        // if there is none; then each picture; then the content image on top. The returned bitmap
        // belongs to the caller. Example: a 1000×1400 page at scale 0.5 gives a 500×700 canvas.
        if (mNoteData == null) {
            return null;
        }
        try {
            // pageNum is 1-based, and a number with no page name gives null.
            String pageName = mNoteData.getPage(pageNum);
            if (TextUtils.isEmpty(pageName)) {
                return null;
            }

            String jsonPath = mNoteData.resolvePath(pageName);
            String notePageJson = FILE.read(jsonPath);
            NotePage notePage = NoteJsonConverter.parsePage(new JSONObject(notePageJson));
            notePage.setBGColor(mNoteData.getAttrIndex(pageName));

            // 生成背景层
            String resName = mNoteData.getExtra(pageName);
            // If no extra resource is set, or it fails to decode, the page colour fills the canvas
            // instead.
            Bitmap pageBG = null;
            if (!TextUtils.isEmpty(resName)) {
                pageBG = BitmapFactory.decodeFile(mNoteData.resolvePath(resName));
            }
            if (pageBG != null) {
                NotePage.PicInfo background = new NotePage.PicInfo();
                background.resName = resName;
                background.bitmap = pageBG;
                notePage.setBackground(background);
            }

            // The float product is truncated, so 1001 × 0.5 gives width 500.
            int scaledWidth = (int) (notePage.getWidth() * scale);
            int scaledHeight = (int) (notePage.getHeight() * scale);

            Bitmap cache = BitmapPool.obtain(scaledWidth, scaledHeight, Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(cache);
            // A pooled bitmap may hold an earlier page, so it is cleared before drawing.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            RectF rectF = null;
            PicInfo background = notePage.getBackground();
            if (background != null && background.bitmap != null) {
                rectF = new RectF();
                rectF.set(0, 0, scaledWidth, scaledHeight); //PS: 确保背景不能被裁剪
                canvas.drawBitmap(background.bitmap, null, rectF, paint);
                // Every decoded bitmap except the content is recycled right after drawing, so at
                // most one picture bitmap is alive at a time.
                background.bitmap.recycle();
                background.bitmap = null;
            } else {
                canvas.drawColor(notePage.getBGColor());
            }

            Matrix matrix = null;
            List<PicInfo> pics = notePage.getPics();
            if (pics != null && pics.size() > 0) { // 图片
                matrix = new Matrix();
                if (rectF == null) {
                    rectF = new RectF();
                }
                Iterator<PicInfo> iterator = pics.iterator();
                while (iterator.hasNext()) {
                    PicInfo pic = iterator.next();
                    String picPath = mNoteData.resolvePath(pic.resName);
                    // A picture whose file is gone is dropped from the page and its md5 entry is
                    // removed from the shared refs map, so the change outlives this render.
                    if (!FILE.isExist(picPath)) {
                        // 图片文件已不存在，移除该图片及其资源引用
                        iterator.remove();
                        if (mNoteData.refs != null) {
                            mNoteData.refs.remove(pic.md5);
                        }
                        continue;
                    }
                    pic.bitmap = BitmapFactory.decodeFile(picPath);
                    // A file that exists but fails to decode is skipped but stays in the page.
                    if (pic.bitmap == null) {
                        continue;
                    }
                    // 计算旋转角度
                    int rotation = NotePageBitmapUtils.computeRotation(pic.picOri, 0);
                    // The target rectangle is built from the picture's bounds as they stand after
                    // convertCoord, multiplied by scale.
                    NotePage.convertCoord(notePage.getWidth(), notePage.getHeight(), pic, 0);
                    // 位置和尺寸
                    rectF.set(pic.left * scale, pic.top * scale, pic.right * scale, pic.bottom * scale);
                    // 缩放比率
                    float ratio;
                    // Scaling uses one factor taken from the bitmap height, so the aspect ratio is
                    // kept. Upright, the rect height is matched: a rect 200 high with a bitmap 400
                    // high gives 0.5. When rotated, the bitmap's height lies along x, so it is
                    // matched to the rect width.
                    if (rotation == 0) {
                        ratio = rectF.height() / pic.bitmap.getHeight();
                    } else {
                        ratio = rectF.width() / pic.bitmap.getHeight();
                    }

                    // Rotating by 90 about the origin maps (x, y) to (−y, x), putting the image at
                    // x from −h to 0; shifting by the bitmap height h moves it back to start at 0.
                    if (rotation == 90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(pic.bitmap.getHeight(), 0);
                    } else if (rotation == -90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(0, pic.bitmap.getWidth());
                    } else {
                        // A reset is needed because the matrix is reused and still holds the
                        // previous picture's transform.
                        matrix.reset();
                    }
                    matrix.postScale(ratio, ratio);
                    // The translation is applied last, so the scaled image's top-left corner lands
                    // on the rect's top-left corner.
                    matrix.postTranslate(rectF.left, rectF.top);

                    canvas.drawBitmap(pic.bitmap, matrix, paint);
                    pic.bitmap.recycle();
                    pic.bitmap = null;
                }
            }
            PicInfo content = notePage.getContent();
            if (content != null) {
                String picPath = mNoteData.resolvePath(content.resName);
                // Load the content image only if its file exists.
                if (FILE.isExist(picPath)) {
                    content.bitmap = NotePageBitmapUtils.loadBitmap(picPath);
                }
                if (content.bitmap != null) {
                    if (matrix == null) {
                        matrix = new Matrix();
                    }
                    // The matrix is reused from the picture loop, and fitBitmapToMatrix sets it
                    // for the content image against the full scaled canvas.
                    NotePageBitmapUtils.fitBitmapToMatrix(content, scaledWidth, scaledHeight, 0, matrix);
                    canvas.drawBitmap(content.bitmap, matrix, paint);
                    // The content bitmap goes back to BitmapPool instead of being recycled like
                    // the others.
                    BitmapPool.release(content.bitmap);
                }
            }
            return cache;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * The NotePage it returns carries its page name and 1-based number, so a later render request
     * can name it; null means the page could not be read.
     */
    private synchronized NotePage loadPage(int pageNum) {
        try {
            if (mNoteData == null) {
                return null;
            }
            String pageName = mNoteData.getPage(pageNum);
            if (TextUtils.isEmpty(pageName)) {
                return null;
            }
            String path = mNoteData.resolvePath(pageName);
            String json = FILE.read(path);
            NotePage page = NoteJsonConverter.parsePage(new JSONObject(json));
            page.mPageName = pageName;
            page.mPageNum = pageNum;
            return page;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    private class EngineHandler extends Handler {

        EngineHandler(Looper looper) {
            super(looper);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Holding the engine monitor here also blocks openNote and loadPage called from other
            // threads while a message runs.
            synchronized (NoteEngine.this) {
                switch (msg.what) {
                    case MSG_OPEN: {
                        int state = openNote((String) msg.obj);
                        // 通知打开成功/失败
                        if (mListener != null) {
                            // Any state other than STATE_OPENED, including STATE_MULTI_PAGE,
                            // selects the second event code.
                            mListener.onEvent((state == STATE_OPENED) ? 0x100003 : 0x100004, state);
                        }
                    }
                    break;

                    case MSG_LOAD_ALL_PAGES: {
                        int count = getPageCount();
                        List<NotePage> pages = new ArrayList<>();
                        // Pages that fail to load are skipped, so the list can be shorter than the
                        // count and have gaps in page numbers.
                        for (int i = 1; i <= count; i++) {
                            NotePage page = loadPage(i);
                            if (page != null) {
                                pages.add(page);
                            }
                        }
                        NoteEngineListener listener = (NoteEngineListener) msg.obj;
                        if (listener != null) {
                            // 所有页加载完成
                            listener.onEvent(0x100100, pages);
                        }
                    }
                    break;

                    case MSG_RENDER_PAGE: {
                        NotePage page = null;
                        // 0x100102：渲染失败；0x100101：渲染完成
                        int what = 0x100102;
                        NoteEngineListener listener = (NoteEngineListener) msg.obj;
                        Bundle data = msg.getData();
                        if (data != null) {
                            page = data.getParcelable(KEY_NOTE_PAGE);
                            // A missing scale counts as 1, and the render ratio is its inverse:
                            // scale 2 renders at half the page size.
                            int scale = data.getInt(KEY_SCALE, 1);
                            float ratio = 1.0f / scale;
                            // The number is checked against 1 through getPageCount, so a page sent
                            // from a note that is no longer open, or one out of range, is reported
                            // as a failure.
                            if (page != null && page.mPageNum > 0 && page.mPageNum <= getPageCount()) {
                                // The cached file is looked up by note id, page number and, for
                                // scales other than 1, the scale. Rendering happens only on a miss,
                                // and its result is written back under the same key.
                                String cacheKey = scale == 1 ? String.valueOf(page.mPageNum) : page.mPageNum + "_" + scale;
                                // Example keys: page 3 at scale 1 gives "3", and at scale 2 gives
                                // "3_2".
                                Bitmap bmp = NotePageBitmapUtils.loadNotePageBitmap(mNoteData.getId(), cacheKey);
                                if (bmp == null) {
                                    bmp = renderPageBitmap(page.mPageNum, ratio);
                                    if (bmp != null) {
                                        NotePageBitmapUtils.saveBitmap(bmp, NotePageBitmapUtils.getNotePageBitmapPath(mNoteData.getId(), cacheKey));
                                    }
                                }
                                if (bmp != null) {
                                    // The bitmap, from the cache or newly rendered, is handed back
                                    // as the page's background, replacing whatever background the
                                    // page carried before.
                                    NotePage.PicInfo background = new NotePage.PicInfo();
                                    background.bitmap = bmp;
                                    page.setBackground(background);
                                    what = 0x100101;
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onEvent(what, page);
                        }
                    }
                    break;

                    case MSG_QUIT: {
                        // Clears the pool before stopping, so pooled bitmaps are not kept past the
                        // engine's life.
                        BitmapPool.clear();
                        // Drops pending requests, so their listeners get no callback.
                        removeCallbacksAndMessages(null);
                        mListener = null;
                        // quitSafely exists from API 18 onward and lets messages already due run
                        // first; older versions can only quit at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            getLooper().quitSafely();
                        } else {
                            getLooper().quit();
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Copies header fields across under the names shown, and isbn and author repeat title and
     * noteId. A header with no pages gives null, so such a note yields no summary.
     */
    private static NoteInfo toSummary(NoteDocument.NoteHeader header) {
        // 不是数据整洁的笔记，无法构成数据来源。
        if (header == null || header.pages == null || header.pages.size() < 1) {
            return null;
        }
        NoteInfo summary = new NoteInfo();
        summary.noteId = header.folder;
        summary.title = header.id;
        summary.createTime = header.createTime;
        summary.coverPath = header.cover;
        summary.modifyTime = header.modifyTime;
        summary.dirPath = header.state;
        summary.fileName = header.name;
        summary.pageCount = header.pages.size();
        summary.isbn = summary.title;
        summary.author = summary.noteId;
        return summary;
    }

    /**
     * Renders a page of any given NoteDocument with the same layering, scaling and rotation as
     * renderPageBitmap, but without the engine's lock or mNoteData. It returns null for a null
     * document, an unknown page, or any exception.
     */
    public static Bitmap renderBookPage(NoteDocument dataHelper, int pageNum, float scale) {
        if (dataHelper == null) {
            return null;
        }
        try {
            String pageName = dataHelper.getPage(pageNum);
            if (TextUtils.isEmpty(pageName)) {
                return null;
            }

            String jsonPath = dataHelper.resolvePath(pageName);
            String notePageJson = FILE.read(jsonPath);
            NotePage notePage = NoteJsonConverter.parsePage(new JSONObject(notePageJson));
            notePage.setBGColor(dataHelper.getAttrIndex(pageName));

            // 生成背景层
            String resName = dataHelper.getExtra(pageName);
            Bitmap pageBG = null;
            if (!TextUtils.isEmpty(resName)) {
                pageBG = BitmapFactory.decodeFile(dataHelper.resolvePath(resName));
            }
            if (pageBG != null) {
                NotePage.PicInfo background = new NotePage.PicInfo();
                background.resName = resName;
                background.bitmap = pageBG;
                notePage.setBackground(background);
            }

            int scaledWidth = (int) (notePage.getWidth() * scale);
            int scaledHeight = (int) (notePage.getHeight() * scale);

            Bitmap cache = BitmapPool.obtain(scaledWidth, scaledHeight, Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(cache);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            RectF rectF = null;
            PicInfo background = notePage.getBackground();
            if (background != null && background.bitmap != null) {
                rectF = new RectF();
                rectF.set(0, 0, scaledWidth, scaledHeight); //PS: 确保背景不能被裁剪
                canvas.drawBitmap(background.bitmap, null, rectF, paint);
                background.bitmap.recycle();
                background.bitmap = null;
            } else {
                canvas.drawColor(notePage.getBGColor());
            }

            Matrix matrix = null;
            List<PicInfo> pics = notePage.getPics();
            if (pics != null && pics.size() > 0) { // 图片
                matrix = new Matrix();
                if (rectF == null) {
                    rectF = new RectF();
                }
                for (PicInfo pic : pics) {
                    String picPath = dataHelper.resolvePath(pic.resName);
                    // Here a missing picture file simply fails to decode and is skipped, and
                    // neither the page nor refs is changed.
                    pic.bitmap = BitmapFactory.decodeFile(picPath);
                    if (pic.bitmap == null) {
                        continue;
                    }

                    // 计算旋转角度
                    int rotation = NotePageBitmapUtils.computeRotation(pic.picOri, 0);
                    NotePage.convertCoord(notePage.getWidth(), notePage.getHeight(), pic, 0);
                    // 位置和尺寸
                    rectF.set(pic.left * scale, pic.top * scale, pic.right * scale, pic.bottom * scale);
                    // 缩放比率
                    float ratio;
                    if (rotation == 0) {
                        ratio = rectF.height() / pic.bitmap.getHeight();
                    } else {
                        ratio = rectF.width() / pic.bitmap.getHeight();
                    }

                    if (rotation == 90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(pic.bitmap.getHeight(), 0);
                    } else if (rotation == -90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(0, pic.bitmap.getWidth());
                    } else {
                        matrix.reset();
                    }
                    matrix.postScale(ratio, ratio);
                    matrix.postTranslate(rectF.left, rectF.top);

                    canvas.drawBitmap(pic.bitmap, matrix, paint);
                    pic.bitmap.recycle();
                    pic.bitmap = null;
                }
            }
            PicInfo content = notePage.getContent();
            if (content != null) {
                // The content image is loaded without first checking that its file exists.
                content.bitmap = NotePageBitmapUtils.loadBitmap(dataHelper.resolvePath(content.resName));
                if (content.bitmap != null) {
                    if (matrix == null) {
                        matrix = new Matrix();
                    }
                    NotePageBitmapUtils.fitBitmapToMatrix(content, scaledWidth, scaledHeight, 0, matrix);
                    canvas.drawBitmap(content.bitmap, matrix, paint);
                    BitmapPool.release(content.bitmap);
                }
            }
            return cache;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }
}
