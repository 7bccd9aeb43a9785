/*
 * Draws highlight and reading overlays for a page renderer that calls the ICoreDrawCallback
 * methods. It paints underlines, fills, search-keyword boxes, dashed knowledge lines, selection
 * marks and handles, idea-count badges, the bookmark ribbon, image borders and a gallery counter.
 * Selection geometry, visibility and refresh requests go to the UI through the Handler passed to
 * the constructor. The paints are static, so they are shared by every instance; setSelectColor and
 * setColorLightPercent recolor them. setCore and setIdeaManager must run before drawing, setPoints
 * before drawHand, and setHighlightTurnPagePoints before drawTurnPageAreaAnim, because those paths
 * read the fields without null checks.
 */
package com.torbedor.iReader.JNI.runtime;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkRenderDrawParam;
import com.torbedor.iReader.JNI.reflect.JNIPaintInfobar;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.ui.BookBrowserCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import knowledge.KnowledgeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * 划线，高亮
 */
public class HighLighter implements ICoreDrawCallback {
    /**
     * Mark type for the live text selection, kept apart from the stored mark types that
     * drawBeforeRend and drawAfterRend switch on.
     */
    public static final int MARK_TYPE_SELECT = -1;

    private static final String TAG = HighLighter.class.getSimpleName();
    public static final int LINE_COLOR_GREEN = 0xFF56BB36;
    public static final int LINE_COLOR_BLUE = 0xFF42A9F1;
    public static final int LINE_COLOR_ORANGE = 0xFFFF7200;
    public static final int LINE_COLOR_PURPLE = 0xFFA45FDF;
    public static final int HIGHLIGHT_MARKLINE_COLOR = 0xFFFF7800;
    public static final int KNOWLEDGE_MARKLINE_COLOR = 0xFF999999;
    public static final int HIGHLIGHT_MARKLINE_WIDTH = 1;
    /**
     * MARK_LINE_START, MARK_LINE_MIDDLE and MARK_LINE_END are distinct bits (1, 2, 4) tested
     * against MarkRenderDrawParam.lineState; drawActionTrigger checks only the END bit.
     */
    public static final int MARK_LINE_START = 1;
    public static final int MARK_LINE_MIDDLE = 2;
    public static final int MARK_LINE_END = 4;
    public static final int SEARCH_KEYWORDS_ROUND = 3;
    public static final int HIGHLIGHT_COLOR = 0x552E4F51;
    public static final int SEARCH_KEYWORDS_COLOR = 0xFFFFA200;
    public static final int RADIUS = 4;
    public static final int BOUND_CAN_PINCH_IMG = 3;
    /**
     * SHOW_FLAG_BEGIN and SHOW_FLAG_END are masked against mShowFlag in drawHand and
     * drawHandVertical: 1 draws only the start handle, 2 only the end handle, 3 both.
     */
    public static final int SHOW_FLAG_BEGIN = 1;
    public static final int SHOW_FLAG_END = 2;
    /**
     * Pixel sizes are converted once per instance from dp or sp with the application context;
     * drawIdeaIcon uses dip2, and drawGalleryImageEffect uses the rest.
     */
    private int dip2 = Util.dipToPixel(APP.getAppContext(), 2);
    private int dip50 = Util.dipToPixel(APP.getAppContext(), 50);
    private int dip30 = Util.dipToPixel(APP.getAppContext(), 30);
    private int dip20 = Util.dipToPixel(APP.getAppContext(), 20);
    private int dip10 = Util.dipToPixel(APP.getAppContext(), 10);
    private int sp12 = Util.sp2px(APP.getAppContext(), 12);
    /**
     * Reused by drawGalleryImageEffect, which resets its color and text size on every call.
     */
    private TextPaint textPaint = new TextPaint();
    //批注绘制大小
    private int triggerLength = Util.dipToPixel(APP.getAppContext(), 15);
    /**
     * These paints are static: each constructor call replaces them, and the static
     * setColorLightPercent recolors the select paints for all instances.
     */
    private static Paint mPaintHighlight;
    private static Paint mPaintSearchKeyWords;
    private static Paint mPaintHighlightSelect;//选中的
    private static Paint mPaintHighlightDashSelect;//虚线选中的
    private static Paint mPaintHighlightRemark;//高亮的批注
    private static Paint mKnowledgePaint;
    /**
     * Base selection color before any lightness change; setColorLightPercent restores it when the
     * percent is zero or negative.
     */
    private static int mSelectColor;
    private ShapeDrawable mIdeaCountBgDrawable;//圆形的`idea`
    private RectF mIdeaCountBgRectF;
    private RectF mIdeaCountTxtRectF;
    private static Paint mIdeaCountPaint;
    private float mRadius;
    /**
     * Handle bits from the most recent setPoints call.
     */
    private int mShowFlag;
    /**
     * Set by setPoints and read by drawHand and drawHandVertical with no null check, so those must
     * not run before the first setPoints.
     */
    private MarkLineInfo mLineInfo;
    private boolean mBookMarkAniming;
    private LayoutCore mCore;
    private IdeaManager mIdeaDataManager;
    private Handler mHandler;
    /**
     * One reused object: setPoints overwrites its coordinates and sends this same instance in its
     * message, so the receiver sees any later updates to it.
     */
    private TwoPointF mTwoPointF;
    private Picture mPicture;
    private PointF mTouchPointF;
    private TwoPointF mTurnPagePoints; // 当前屏坐标系的九宫格对角点
    /**
     * Size of the turn-page hot zones, one tenth of the display width (1080 px gives 108).
     */
    private int mTurnPageAreaWidth;
    private RectF mTurnPageAreaNext;
    private RectF mTurnPageAreaPrev;
    private static boolean mIsNightMode;
    private RectF mTurnPageAreaAnim;
    private List<BookMark> mBookMarks = new ArrayList<>();
    private String mIdeaCountStr;
    private int mRoundSearchKeyWords;//检索关键字
    /**
     * Color taken from the highlight most recently looked up; drawIdeaIcon reads it to color type
     * 1 badges.
     */
    private int mActionColor;
    private int mCurrentWidth;
    private int mCurrentHeight;
    private boolean mIsVerticalLayout;//竖着
    private boolean mIsVertical;//竖着
    /**
     * Lightness override: zero or below leaves colors as they are; above zero, changeColorByLight
     * replaces each color's HSL lightness with this value.
     */
    private static float mColorLightPercent;
    private Bitmap mBookMarkBitmap;
    private Bitmap mBookMarkBitmapNight;
    private Paint mNightPaint;
    /**
     * The dashed knowledge line is raised by the stroke width plus 2 px above the line bottom,
     * where the highlight underline in drawAfterRend is drawn.
     */
    private int mKnowledgeRenderOffsetY;
    private Path mHighlightDashpath;
    private BookBrowserCallback mInsertAdListener;
    /**
     * Starts in line mode; showHighLightView switches back to line each time it is called.
     */
    private SelectMode mSelectMode = SelectMode.line;

    /**
     * Builds every paint. It reads the saved selection color under the SPHelper key
     * "HighlightColor" (default orange) and the night flag from the read config. The handler must
     * be non-null, because several callbacks post to it without a check.
     */
    public HighLighter(Handler handler) {
        int linePixel = Util.dipToPixel2(APP.getAppContext(), HIGHLIGHT_MARKLINE_WIDTH);
        mRadius = Util.dipToPixel2(APP.getAppContext(), RADIUS);
        mPaintHighlight = new Paint();
        mPaintHighlight.setColor(HIGHLIGHT_COLOR);
        mPaintSearchKeyWords = new Paint();
        mPaintSearchKeyWords.setColor(SEARCH_KEYWORDS_COLOR);
        mPaintHighlightRemark = new Paint();
        mPaintHighlightRemark.setColor(HIGHLIGHT_MARKLINE_COLOR);
        mPaintHighlightRemark.setStrokeWidth(linePixel);

        //虚线: 线的宽度, 空的宽度
        DashPathEffect effects = new DashPathEffect(new float[]{Util.dipToPixel(APP.getAppContext(), 5),
                Util.dipToPixel(APP.getAppContext(), 5)}, 1);
        mKnowledgePaint = new Paint();
        mKnowledgePaint.setColor(KNOWLEDGE_MARKLINE_COLOR);
        mKnowledgePaint.setStrokeWidth(linePixel);
        mKnowledgePaint.setStyle(Paint.Style.STROKE);
        mKnowledgePaint.setPathEffect(effects);
        mKnowledgeRenderOffsetY = linePixel + 2;
        mPaintHighlightSelect = new Paint();
        mPaintHighlightSelect.setStrokeWidth(linePixel);

        mPaintHighlightDashSelect = new Paint();
        mPaintHighlightDashSelect.setStrokeWidth(linePixel);
        mPaintHighlightDashSelect.setStyle(Paint.Style.STROKE);//不填充的虚线
        mPaintHighlightDashSelect.setPathEffect(effects);
        mHighlightDashpath = new Path();
        // setSelectColor applies whatever mColorLightPercent currently holds in the static field,
        // so a value set earlier still tints the new paints.
        setSelectColor(SPHelper.getInstance().getInt("HighlightColor", LINE_COLOR_ORANGE));
        mTurnPageAreaWidth = DeviceInfor.DisplayWidth() / 10;
        mRoundSearchKeyWords = Util.dipToPixel2(APP.getAppContext(), SEARCH_KEYWORDS_ROUND);
        mIdeaCountBgDrawable = new ShapeDrawable(new OvalShape());
        mIdeaCountBgRectF = new RectF();
        mIdeaCountTxtRectF = new RectF();
        mIdeaCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaCountPaint.setTextSize(Util.sp2px(APP.getAppContext(), 8));
        mIdeaCountPaint.setColor(0x99FFFFFF);//半透白
        mIdeaCountPaint.setTextAlign(Paint.Align.CENTER);
        setNightMode(ConfigMgr.getInstance().getReadConfig().isNightMode());
        mHandler = handler;
        mTwoPointF = new TwoPointF();
        mPicture = new Picture();
        mTouchPointF = new PointF();
        mTurnPageAreaAnim = new RectF();
        mIsVerticalLayout = false;
        mIsVertical = false;
        mNightPaint = new Paint();
        // Night overlay for image borders: black at alpha round(255 * 0.6) = 153.
        mNightPaint.setColor(Color.argb(Math.round(255 * 0.6F), 0, 0, 0));
        mBookMarkBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookmark2);
        mBookMarkBitmapNight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookmark2_night);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Selection drawing style: line underlines each selected segment with the select paint; rect
     * fills it with the highlight paint and switches the handles to circle-plus-bar shapes.
     */
    public enum SelectMode {
        line, rect;

        SelectMode() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public void setInsertAdListener(BookBrowserCallback insertAdListener) {
        mInsertAdListener = insertAdListener;
    }

    public void setCore(LayoutCore core) {
        mCore = core;
    }

    /**
     * Keeps the caller's list itself. A null list is allowed, and currPageIsHasBookMark then
     * returns false.
     */
    public void setBookMarks(List<BookMark> bookmarks) {
        mBookMarks = bookmarks;
    }

    public List<BookMark> getBookMarks() {
        return mBookMarks;
    }

    /**
     * While true, drawDecorationAfterDrawPage does not draw the bookmark ribbon.
     */
    public void setBookMarkAniming(boolean bookMarkAniming) {
        mBookMarkAniming = bookMarkAniming;
    }

    public boolean getBookMarkAniming() {
        return mBookMarkAniming;
    }

    public void setNightMode(boolean isNightMode) {
        mIsNightMode = isNightMode;
    }

    @Override
    public Picture getPicture() {
        return mPicture;
    }

    /**
     * Records an empty picture, so drawPicture and any caller of getPicture draw nothing until new
     * content is recorded.
     */
    public void clearPicture() {
        mPicture.beginRecording(0, 0);
        mPicture.endRecording();
    }

    public TwoPointF getTwoPointF() {
        return mTwoPointF;
    }

    public PointF getTouchPointF() {
        return mTouchPointF;
    }

    public RectF getTurnPageAreaPrev() {
        return mTurnPageAreaPrev;
    }

    public RectF getTurnPageAreaNext() {
        return mTurnPageAreaNext;
    }

    @Override
    public void drawPageBegin() {

    }

    @Override
    public void drawPageEnd() {

    }

    @Override
    public void setDrawVisibility(boolean isShow) {
        // arg1 carries the visibility: 1 to show, 0 to hide.
        Message message = new Message();
        message.what = 7009;
        message.arg1 = isShow ? 1 : 0;
        mHandler.sendMessage(message);
    }

    @Override
    public void setPoints(PointF point, MarkLineInfo markLineInfo, int showFlag) {
        mTouchPointF = point;
        mLineInfo = markLineInfo;
        if (markLineInfo.isVerticalLayout) {
            mTwoPointF.mPoint1.x = markLineInfo.topMarkRect.right;
            mTwoPointF.mPoint1.y = markLineInfo.topMarkRect.top;
            mTwoPointF.mPoint2.x = markLineInfo.bottomMarkRect.left;
            mTwoPointF.mPoint2.y = markLineInfo.bottomMarkRect.bottom;
        } else {
            mTwoPointF.mPoint1.x = markLineInfo.topMarkRect.left;
            mTwoPointF.mPoint1.y = markLineInfo.topMarkRect.top;
            mTwoPointF.mPoint2.x = markLineInfo.bottomMarkRect.right;
            mTwoPointF.mPoint2.y = markLineInfo.bottomMarkRect.bottom;
        }
        mShowFlag = showFlag;
        mIsVerticalLayout = markLineInfo.isVerticalLayout;
        Message message = mHandler.obtainMessage();
        message.what = 7007;
        message.obj = mTwoPointF;
        message.arg1 = showFlag;
        mHandler.sendMessage(message);
    }

    @Override
    public void setHighlightTurnPagePoints(float p1x, float p1y, float p2x, float p2y) {
        mTurnPagePoints = new TwoPointF();
        mTurnPagePoints.mPoint1.x = p1x;
        mTurnPagePoints.mPoint1.y = p1y;
        mTurnPagePoints.mPoint2.x = p2x;
        mTurnPagePoints.mPoint2.y = p2y;
        if (!ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
            mTurnPageAreaPrev = new RectF(0, 0, p1x + mTurnPageAreaWidth / 2,
                    p1y + mTurnPageAreaWidth / 2);
            mTurnPageAreaNext = new RectF(p2x - mTurnPageAreaWidth / 2,
                    p2y - mTurnPageAreaWidth / 2, p2x + mTurnPageAreaWidth * 2,
                    p2y + mTurnPageAreaWidth * 2);
        } else {
            // In vertical layout, prev spans half a zone to the left of p1 and next spans half a
            // zone to the right of p2; both reach 2 zone widths below p2 only for next.
            mTurnPageAreaPrev = new RectF(p1x - mTurnPageAreaWidth / 2, 0, p1x,
                    p1y + mTurnPageAreaWidth / 2);
            mTurnPageAreaNext = new RectF(p2x,
                    p2y - mTurnPageAreaWidth / 2, p2x + mTurnPageAreaWidth / 2,
                    p2y + mTurnPageAreaWidth * 2);
        }
    }

    @Override
    public void showHighLightView() {
        // Resets to line mode before posting, so each newly shown selection starts as an underline
        // selection.
        mSelectMode = SelectMode.line;
        mHandler.sendEmptyMessage(8000);
    }

    @Override
    public void hideHighLightView() {
        mHandler.sendEmptyMessage(8001);
    }

    @Override
    public void requestRefreshView() {
        mHandler.sendEmptyMessage(7008);//请求刷新界面
    }

    /**
     * Static, so it affects all instances; the value is also copied to JNIPaintInfobar. With a
     * positive percent the select paints are recolored from their current colors; hue and
     * saturation are kept and lightness is set to the percent.
     */
    public static void setColorLightPercent(float percent) {
        mColorLightPercent = percent;
        JNIPaintInfobar.mColorLightPercent = mColorLightPercent;
        if (mColorLightPercent > 0) {
            setPaintColorByLight(mPaintHighlightSelect, percent);
            setPaintColorByLight(mPaintHighlightDashSelect, percent);
        } else {
            // With a zero or negative percent, both select paints go back to the unadjusted
            // mSelectColor.
            if (mPaintHighlightSelect != null) {
                mPaintHighlightSelect.setColor(mSelectColor);
                if (mPaintHighlightDashSelect != null)
                    mPaintHighlightDashSelect.setColor(mSelectColor);
            }
        }
    }

    @Override
    public void drawDecorationAfterDrawPage(Canvas canvas) {
        if (mCore.mIsAutoScrolling
                || (mCore.getcurrentEffectMode() == 3 && !mCore
                .isTwoPage())) {
            return;
        }

        if (!mBookMarkAniming) {
            if (currPageIsHasBookMark()) {
                canvas.drawBitmap(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? mBookMarkBitmapNight : mBookMarkBitmap,
                        (mCurrentWidth > 0 ? mCurrentWidth : DeviceInfor
                                .DisplayWidth(APP.getAppContext()))
                                - Util.dipToPixel(APP.getAppContext(), 35.5f),
                        0, null);
            }
        }
    }

    @Override
    public void correctMarkParargaphAttrBeforeDrawPage(int drawDsIndex, long markId, int chapterIdx, int paragraphIdx, int paragraphSrcOffset) {
        BookHighLight bookMark = mIdeaDataManager.findHighlight(markId);
        if (bookMark == null) {
            return;
        }
        mActionColor = bookMark.color;
        bookMark.mIdea = new ParagraphIdeaBean();
        // Chapter ids are stored one-based, so chapterIdx 0 becomes 1; countHighlightIdeas and
        // hasIdeas are called with the same +1 offset.
        bookMark.mIdea.chapterId = chapterIdx + 1;
        bookMark.mIdea.paragraphId = paragraphIdx;
        bookMark.mIdea.notesId = bookMark.id;
        bookMark.mIdea.noteType = 1;
        bookMark.mIdea.paragraphOffset = paragraphSrcOffset;
        mIdeaDataManager.addHighlight(bookMark);
        DBAdapter.getInstance().updateHighLight(bookMark);
    }

    public void print() {
        for (int key : chapters.keySet()) {
            StringBuffer idx = new StringBuffer();
            for (int idx1 : chapters.get(key)) {
                idx.append(String.valueOf(idx1));
                idx.append(",");
            }
        }
    }

    @Override
    public void drawBeforeRend(Canvas canvas, MarkRenderDrawParam markRenderParam) {
        switch (markRenderParam.markType) {
            case 2:
                canvas.drawRect(markRenderParam.markRect, mPaintHighlight);
                break;
            case -2:
                canvas.drawRoundRect(new RectF(markRenderParam.markRect), mRoundSearchKeyWords, mRoundSearchKeyWords, mPaintSearchKeyWords);
                break;
        }
    }

    @Override
    public void drawAfterRend(Canvas canvas, MarkRenderDrawParam markRenderParam) {
        switch (markRenderParam.markType) {
            case -5://KnowledgeMark
                if (KnowledgeManager.getInstance().isSwitchForUser()) {

                    canvas.drawLine(markRenderParam.markRect.left,
                            markRenderParam.lineRect.bottom - mKnowledgeRenderOffsetY,
                            markRenderParam.markRect.right, markRenderParam.lineRect.bottom - mKnowledgeRenderOffsetY, mKnowledgePaint);
                }
                break;
            case 0:
            case 1:
                BookHighLight bookHighLight = mIdeaDataManager.findHighlightById(markRenderParam.markId);
                if (bookHighLight != null) {
                    mActionColor = bookHighLight.color;
                    setPaintColorByLight(mPaintHighlightRemark, bookHighLight.color, mColorLightPercent);
                }
                canvas.drawLine(markRenderParam.markRect.left,
                        markRenderParam.lineRect.bottom, markRenderParam.markRect.right,
                        markRenderParam.lineRect.bottom, mPaintHighlightRemark);
                break;
        }
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, TreeSet<Integer>> chapters = new HashMap<Integer, TreeSet<Integer>>();

    @Override
    public RectF drawActionTrigger(Canvas canvas, MarkRenderDrawParam markRenderParam) {

        if ((markRenderParam.lineState & MARK_LINE_END) == 0) return null;//不是行尾不做处理

        if (markRenderParam.markType != 1) return null;
        BookHighLight highLight = mIdeaDataManager.findHighlightById(markRenderParam.markId);
        if (highLight != null) {
            mActionColor = highLight.color;
        } else {
            return null;
        }
        int ideaCount = mIdeaDataManager.countHighlightIdeas(markRenderParam.chapterIndex + 1, markRenderParam.paragraphID, highLight);
        if (ideaCount <= 0) return null;

        RectF rectF = new RectF(
                markRenderParam.markRect.right - (triggerLength / 2), markRenderParam.lineRect.bottom - (triggerLength / 2),
                markRenderParam.markRect.right + (triggerLength / 2), markRenderParam.lineRect.bottom + (triggerLength / 2));
        drawIdeaIcon(canvas, markRenderParam.markType, markRenderParam.markId, markRenderParam.chapterIndex,
                markRenderParam.paragraphID, markRenderParam.paragraphSrcOffset, rectF, ideaCount);
        return rectF;
    }

    @Override
    public RectF drawParagraphTrigger(Canvas canvas, MarkRenderDrawParam renderDrawParam) {
        if (renderDrawParam.markType == -3) {
            if (mIdeaDataManager.hasIdeas(renderDrawParam.chapterIndex + 1, renderDrawParam.paragraphID))
                return null;
        }
        int ideaCount = mIdeaDataManager.countHighlightIdeas(renderDrawParam.chapterIndex + 1, renderDrawParam.paragraphID, null);
        if (ideaCount <= 0) return null;

        RectF rectF = new RectF(
                renderDrawParam.markRect.right - (triggerLength / 2), renderDrawParam.lineRect.bottom - (triggerLength / 2),
                renderDrawParam.markRect.right + (triggerLength / 2), renderDrawParam.lineRect.bottom + (triggerLength / 2));
        drawIdeaIcon(canvas, renderDrawParam.markType, renderDrawParam.markId, renderDrawParam.chapterIndex,
                renderDrawParam.paragraphID, renderDrawParam.paragraphSrcOffset, rectF, ideaCount);
        return rectF;
    }

    private void drawIdeaIcon(Canvas canvas, int type, long id, int chapterIndex,
                              int paragraphId, int paragraphOffset, RectF rectF, int ideaCount) {
        // Any color other than the four line colors falls back to orange for the badge background.
        if (mActionColor != LINE_COLOR_GREEN
                && mActionColor != LINE_COLOR_BLUE
                && mActionColor != LINE_COLOR_PURPLE
                && mActionColor != LINE_COLOR_ORANGE) {
            mActionColor = LINE_COLOR_ORANGE;
        }

        if (ideaCount > 0) {
            LOG.I(TAG, "drawActionTrigger count:" + ideaCount + " markType:" + type +
                    " mIsNightMode:" + mIsNightMode + " mActionColor:" + mActionColor + " LINE_COLOR_ORANGE:" + LINE_COLOR_ORANGE +
                    " mIsVertical:" + mIsVertical + " mIsVerticalLayout:" + mIsVerticalLayout);


            if (type == 1) {
                //计算颜色
                mIdeaCountBgDrawable.getPaint().setColor(changeColorByLight(mActionColor, mColorLightPercent));
                // Count text is white at 60% alpha (153) when no lightness override is set, and
                // 40% (102) when one is.
                mIdeaCountPaint.setColor(getPercentColor(0xFFFFFFFF, mColorLightPercent == 0 ? 0.6f : 0.4f));

            } else if (type == -3) {
                //计算颜色
                mIdeaCountBgDrawable.getPaint().setColor(mColorLightPercent == 0 ? getPercentColor(0xFF000000, 0.2f)
                        : getPercentColor(0xFFFFFFFF, 0.2f));
                mIdeaCountPaint.setColor(mColorLightPercent == 0 ? getPercentColor(0xFFFFFFFF, 0.6f)
                        : getPercentColor(0xFF000000, 0.4f));
            }
            // If the badge straddles the right edge (left before the width, right past width - 2
            // dp), it is shifted so its right edge sits 2 dp inside. With width 1080, dip2 6 and a
            // badge 1060..1104, it moves to 1030..1074. The vertical branch runs the same test
            // against mCurrentHeight.
            if (!mIsVertical) {
                int screenRight = mCurrentWidth;
                if ((int) rectF.left < screenRight && (int) rectF.right > (screenRight - (dip2))) {
                    rectF.left = screenRight - rectF.width() - dip2;
                    rectF.right = screenRight - dip2;
                }
            } else {
                int screenBottom = mCurrentHeight;
                if ((int) rectF.left < screenBottom && (int) rectF.right > (screenBottom - (dip2))) {
                    rectF.left = screenBottom - rectF.width() - dip2;
                    rectF.right = screenBottom - dip2;
                }
            }

            mIdeaCountBgRectF.set(rectF.left, rectF.top, rectF.right, rectF.bottom);
            // radius is half the badge height after a 2 dp inset top and bottom. With height 44
            // and dip2 6 it is 16, and the pill extends radius/2 = 8 px past each side, giving
            // rounded ends.
            float radius = ((rectF.bottom - rectF.top) - dip2 * 2) / 2;
            mIdeaCountTxtRectF.set(rectF.left - radius / 2,
                    rectF.top + dip2,
                    rectF.right + radius / 2,
                    rectF.bottom - dip2);
            canvas.drawRoundRect(mIdeaCountTxtRectF, radius, radius, mIdeaCountBgDrawable.getPaint());
            // Baseline for text centered in the badge box, raised by radius/2 and then lowered by
            // 2 dp when drawn.
            float textY = ((mIdeaCountBgRectF.bottom + mIdeaCountBgRectF.top
                    - mIdeaCountPaint.getFontMetricsInt().bottom
                    - mIdeaCountPaint.getFontMetricsInt().top - radius) / 2);
            // Counts above 99 are shown as "99+" to keep the badge narrow.
            if (ideaCount > 99) {
                mIdeaCountStr = "99+";
            } else {
                mIdeaCountStr = String.valueOf(ideaCount);
            }
            canvas.drawText(mIdeaCountStr, mIdeaCountBgRectF.centerX(), textY + dip2,
                    mIdeaCountPaint);

        }
    }

    /**
     * Chooses whether drawIdeaIcon clamps against the width or the height. It is separate from
     * mIsVerticalLayout, which setPoints sets.
     */
    public void setIsVertical(boolean isVertical) {
        mIsVertical = isVertical;
    }

    /**
     * Stores the size used for badge clamping and for the ribbon's x position. Until this is
     * called, both are 0.
     */
    public void setCurrentWidth(int width, int height) {
        mCurrentWidth = width;
        mCurrentHeight = height;
    }

    /**
     * Scales only the alpha and keeps the RGB: 0xFF000000 at 0.2 gives alpha 51, that is
     * 0x33000000.
     */
    private int getPercentColor(int starColor, float percent) {
        int alpha = (int) (Color.alpha(starColor) * percent);
        int red = Color.red(starColor);
        int green = Color.green(starColor);
        int blue = Color.blue(starColor);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public void drawActiveImageEffect(Canvas canvas, RectF rect) {
        if (canvas == null || rect == null) {
            return;
        }
        //有回调时把图片区域换算到屏幕坐标后回调,否则直接画边框
        if (mInsertAdListener != null) {
            float[] dst = new float[2];
            Matrix matrix = canvas.getMatrix();
            matrix.mapPoints(dst, new float[2]);
            float w = rect.width();
            float h = rect.height();
            rect.left += dst[0];
            rect.top += dst[1];
            rect.right = rect.left + w;
            rect.bottom = rect.top + h;
            mInsertAdListener.onImageRectChanged(rect);
        } else {
            drawBorder(canvas, rect);
        }
    }

    public void drawBorder(Canvas canvas, RectF rect) {
        if (canvas == null || rect == null) {
            return;
        }
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                R.drawable.video_in_book_board);
        // Draws the nine-patch frame 3 px beyond the image on every side, then darkens the framed
        // area with the night overlay when night mode is enabled. The bitmap is fetched from
        // VolleyLoader on each call.
        NinePatch patch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
        Rect r = new Rect((int) rect.left - 3,
                (int) rect.top - 3,
                (int) rect.right + 3,
                (int) rect.bottom + 3);
        patch.draw(canvas, r);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
            canvas.drawRect(r, mNightPaint);
    }

    @Override
    public void drawGalleryImageEffect(Canvas canvas, RectF rect, int position, int count) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(0x55000000);
        canvas.drawRoundRect(new RectF(rect.left + dip10, rect.bottom - dip30,
                rect.left + dip50, rect.bottom - dip10), dip10, dip10, textPaint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(sp12);
        String message = (position + 1) + " / " + count;
        float[] widths = new float[message.length()];
        textPaint.getTextWidths(message, widths);//获取每个字符的宽度,计算中心点的偏移
        float textWidth = 0;
        for (float w : widths) {
            textWidth += w;
        }
        float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
        canvas.drawText(message, rect.left + dip30 - textWidth / 2, rect.bottom - dip20 - textHeight / 2 + Math.abs(textPaint.ascent()), textPaint);
    }


    @Override
    public void drawSelectRend(Canvas canvas, RectF markRect, RectF lineRect, int lineType) {
        if (mSelectMode == null) return;
        switch (mSelectMode) {
            case line:
                canvas.drawLine(markRect.left, lineRect.bottom, markRect.right,
                        lineRect.bottom, mPaintHighlightSelect);
                break;
            case rect:
                canvas.drawRect(markRect, mPaintHighlight);
                break;
        }
    }

    // 画选择把手
    public void drawHandVertical(Canvas canvas) {
        boolean isdrawHandTop = (mShowFlag & SHOW_FLAG_BEGIN) == SHOW_FLAG_BEGIN;
        boolean isdrawHandBottom = (mShowFlag & SHOW_FLAG_END) == SHOW_FLAG_END;
        if (mSelectMode == SelectMode.rect) {
            if (isdrawHandTop) {// 上边显示
                // 画把手
                canvas.drawCircle(mLineInfo.topMarkRect.right + mRadius,
                        mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
                canvas.drawLine(
                        mLineInfo.topMarkRect.right,
                        mLineInfo.topMarkRect.top,
                        mLineInfo.topMarkRect.left,
                        mLineInfo.topMarkRect.top,
                        mPaintHighlightSelect);
            }
            if (isdrawHandBottom) {// 下边显示
                // 画把手
                canvas.drawCircle(mLineInfo.bottomMarkRect.left
                        - mRadius, mLineInfo.bottomMarkRect.bottom, mRadius,
                        mPaintHighlightSelect);
                canvas.drawLine(
                        mLineInfo.bottomMarkRect.left,
                        mLineInfo.bottomMarkRect.bottom,
                        mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomMarkRect.bottom,
                        mPaintHighlightSelect);

            }
        } else {
            if (isdrawHandTop) {
                canvas.drawCircle(mLineInfo.topLineRect.left,
                        mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
            }
            if (isdrawHandBottom) {
                canvas.drawCircle(mLineInfo.bottomLineRect.left,
                        mLineInfo.bottomMarkRect.bottom, mRadius, mPaintHighlightSelect);
            }
        }
    }

    /**
     * In horizontal rect mode, the start handle is a circle above the first mark's top-left corner
     * with a bar down its left edge, and the end handle is a circle below the last mark's
     * bottom-right corner with a bar up its right edge. In line mode, circles sit at the line
     * bottoms. Vertical layout goes to drawHandVertical instead.
     */
    public void drawHand(Canvas canvas) {
        if (mIsVerticalLayout) {
            drawHandVertical(canvas);
            return;
        }
        boolean isdrawHandTop = (mShowFlag & SHOW_FLAG_BEGIN) == SHOW_FLAG_BEGIN;
        boolean isdrawHandBottom = (mShowFlag & SHOW_FLAG_END) == SHOW_FLAG_END;
        if (mSelectMode == SelectMode.rect) {
            if (isdrawHandTop) {// 上边显示
                // 画把手
                canvas.drawCircle(mLineInfo.topMarkRect.left,
                        mLineInfo.topMarkRect.top - mRadius, mRadius, mPaintHighlightSelect);
                canvas.drawLine(
                        mLineInfo.topMarkRect.left,
                        mLineInfo.topMarkRect.top,
                        mLineInfo.topMarkRect.left,
                        mLineInfo.topMarkRect.bottom,
                        mPaintHighlightSelect);
            }
            if (isdrawHandBottom) {// 下边显示
                // 画把手
                canvas.drawCircle(mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomMarkRect.bottom + mRadius, mRadius, mPaintHighlightSelect);
                canvas.drawLine(
                        mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomMarkRect.bottom,
                        mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomMarkRect.top,
                        mPaintHighlightSelect);

            }
        } else {
            if (isdrawHandTop) {
                canvas.drawCircle(mLineInfo.topMarkRect.left,
                        mLineInfo.topLineRect.bottom, mRadius, mPaintHighlightSelect);
            }
            if (isdrawHandBottom) {
                canvas.drawCircle(mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomLineRect.bottom, mRadius, mPaintHighlightSelect);
            }
        }
    }

    /**
     * Replays the recorded picture between save and restore, so canvas state changed by the
     * picture is undone.
     */
    public void drawPicture(Canvas canvas) {
        if (mPicture == null)
            return;
        canvas.save();
        mPicture.draw(canvas);
        canvas.restore();
    }


    /**
     * Fills both hot zones in translucent red, but only once setHighlightTurnPagePoints has set
     * them.
     */
    public void drawTurnPageArea(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(0x11FF0000);//第一，二位表示透明度
        paint.setStyle(Paint.Style.FILL_AND_STROKE);//填充和描边
        if (mTurnPagePoints != null) {
            canvas.save();
            canvas.drawRect(mTurnPageAreaPrev, paint);
            canvas.restore();
            canvas.save();
            canvas.drawRect(mTurnPageAreaNext, paint);
            canvas.restore();
        }
    }

    /**
     * Grows the chosen hot zone from its left edge by percent: a prev zone 0..154 at 0.5 gives
     * right = 77. The color is 0x11000000 + 0x00FFFF = 0x1100FFFF. The zone rects are read before
     * the null check, so setHighlightTurnPagePoints must have run first.
     */
    public void drawTurnPageAreaAnim(Canvas canvas, boolean isPrevious, float percent) {
        Paint paint = new Paint();
        int alpha = 0x11000000;
        int color = 0x00FFFF;
        color = alpha + color;
        paint.setColor(color);
        if (isPrevious) {
            mTurnPageAreaAnim.left = mTurnPageAreaPrev.left;
            mTurnPageAreaAnim.top = mTurnPageAreaPrev.top;
            mTurnPageAreaAnim.right = mTurnPageAreaPrev.left + (mTurnPageAreaPrev.right - mTurnPageAreaPrev.left) * percent;
            mTurnPageAreaAnim.bottom = mTurnPageAreaPrev.bottom;
        } else {
            mTurnPageAreaAnim.left = mTurnPageAreaNext.left;
            mTurnPageAreaAnim.top = mTurnPageAreaNext.top;
            mTurnPageAreaAnim.right = mTurnPageAreaNext.left + (mTurnPageAreaNext.right - mTurnPageAreaNext.left) * percent;
            mTurnPageAreaAnim.bottom = mTurnPageAreaNext.bottom;
        }
        if (mTurnPagePoints != null) {
            canvas.save();
            canvas.drawRect(mTurnPageAreaAnim, paint);
            canvas.restore();
        }
    }

    /**
     * 回收资源
     */
    public void recycle() {
        // No setter restores the handler, so after recycle the methods that post messages
        // (setPoints, setDrawVisibility, show/hide, refresh) must not be called.
        mHandler = null;
        mInsertAdListener = null;
    }


    public SelectMode getSelectMode() {
        return mSelectMode;
    }

    public void setSelectMode(SelectMode selectMode) {
        mSelectMode = selectMode;
    }

    /**
     * Stores the base color, then tints both select paints with the current lightness override.
     */
    public void setSelectColor(int color) {
        mSelectColor = color;
        setPaintColorByLight(mPaintHighlightSelect, color, mColorLightPercent);
        setPaintColorByLight(mPaintHighlightDashSelect, color, mColorLightPercent);
    }

    /**
     * Recolors a paint from its own current color, so repeated calls keep the hue and saturation
     * and just reset the lightness.
     */
    private static void setPaintColorByLight(Paint paint, float percent) {
        if (paint == null) return;
        setPaintColorByLight(paint, paint.getColor(), percent);
    }

    private static void setPaintColorByLight(Paint paint, int color, float percent) {
        if (paint == null)
            return;
        paint.setColor(changeColorByLight(color, percent));
    }

    private static void setDrawableColorByLight(GradientDrawable drawable, int color,
                                                float percent) {
        if (percent > 0)
            drawable.setColor(changeColorByLight(color, percent));
        else
            drawable.setColor(color);
    }

    /**
     * With a positive percent, converts to HSL, keeps hue and saturation, and sets lightness from
     * the static mColorLightPercent. Otherwise the color is returned unchanged.
     */
    private static int changeColorByLight(int color, float percent) {
        if (percent > 0) {
            float[] hsl = new float[3];//H代表色相，S代表饱和度，L代表亮度
            Util.rgb2hsl(color, hsl);
            color = Util.hsl2rgb(hsl[0], hsl[1], mColorLightPercent);//保留色相和饱和度，亮度取当前亮度比例
        }
        return color;
    }


    /**
     * Returns true on the first bookmark that the core places on the current page. A null or empty
     * list gives false.
     */
    public boolean currPageIsHasBookMark() {

        if (mBookMarks == null) {
            return false;
        } else {
            for (BookMark bookMark : mBookMarks) {
                if (mCore.isPositionInCurPage(bookMark.mPositon)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must be set before rendering, because correctMarkParargaphAttrBeforeDrawPage, drawAfterRend
     * and both trigger methods call it without a null check.
     */
    public void setIdeaManager(IdeaManager ideaManager) {
        mIdeaDataManager = ideaManager;
    }

}
