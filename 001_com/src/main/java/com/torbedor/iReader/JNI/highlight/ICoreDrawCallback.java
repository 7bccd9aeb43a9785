/*
 * Callbacks the engine drives while drawing one page. drawPageBegin and drawPageEnd enclose the
 * work, and in between come decoration calls for each marked piece, trigger drawing that returns a
 * RectF, and image effects. Selection handling sets the handle points and the turn-page points and
 * shows or hides the highlight view. getPicture hands the engine a Picture to use.
 */
package com.torbedor.iReader.JNI.highlight;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * What the layout engine calls while it draws a page, so that the app draws selections, marks,
 * idea badges and image effects around the text.
 */
public interface ICoreDrawCallback {
    Picture getPicture();

    void drawPageBegin();

    void drawPageEnd();

    void setDrawVisibility(boolean isShow);

    /**
     * showFlag comes with the point and the selection's line info, and tells which parts of the
     * selection to show.
     */
    void setPoints(PointF point, MarkLineInfo markLineInfo, int showFlag);

    void setHighlightTurnPagePoints(float p1x, float p1y, float p2x, float p2y);

    void showHighLightView();

    void hideHighLightView();

    void requestRefreshView();

    void drawDecorationAfterDrawPage(Canvas canvas);

    void correctMarkParargaphAttrBeforeDrawPage(int drawDsIndex, long markId, int chapterIdx, int paragraphIdx, int paragraphSrcOffset);

    /**
     * drawBeforeRend and drawAfterRend receive the same kind of param, around the engine's
     * rendering of a marked piece.
     */
    void drawBeforeRend(Canvas canvas, MarkRenderDrawParam markRenderParam);

    void drawAfterRend(Canvas canvas, MarkRenderDrawParam markRenderParam);

    RectF drawActionTrigger(Canvas canvas, MarkRenderDrawParam markRenderParam);

    RectF drawParagraphTrigger(Canvas canvas, MarkRenderDrawParam renderDrawParam);

    void drawActiveImageEffect(Canvas canvas, RectF rect);

    /**
     * position and count place the current image within a gallery of count images.
     */
    void drawGalleryImageEffect(Canvas canvas, RectF rect, int position, int count);

    void drawSelectRend(Canvas canvas, RectF markRect, RectF lineRect, int lineType);
}
