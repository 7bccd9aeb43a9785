/*
 * Container layout that draws a nine-patch bubble with a small triangle pointer on its top or
 * bottom edge. setTriangle chooses the edge and horizontal position, and setPadding then reserves
 * room for the triangle on that edge. onDraw shrinks the drawing rect by the triangle's height,
 * paints the background and children, and then places the triangle bitmap at a clamped offset.
 * Call recycle once the layout is no longer drawn, because it frees the bitmaps that onDraw uses.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;

public class TaggingLayout extends LinearLayout {
    
    private NinePatch background;
    private Rect drawingRect;
    
    private int triangleHeight;
    private int triangleWidth;
    
    private int triangleOffset;
    private boolean triangleAtBottom;
    
    private Bitmap triangleDownBitmap;
    private Bitmap triangleOnBitmap;
    
    private int triangleMargin;

    public TaggingLayout(Context context) {
        super(context);
        initBitmaps(context);
    }
    
    private void initBitmaps(Context context) {
        // Both triangle bitmaps and the nine-patch come from VolleyLoader by resource id, and the
        // nine-patch uses the bitmap's own chunk.
        triangleDownBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_triangle_down);
        
        triangleOnBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_triangle_on);
        
        Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.tagging);
        byte[] chunk = bitmap.getNinePatchChunk();
        
        drawingRect = new Rect();
        background = new NinePatch(bitmap, chunk, null);
        
        triangleMargin = Util.dipToPixel(context, 10);
        
        // The triangle size is taken from the down bitmap only and is used for both edges.
        triangleWidth = triangleDownBitmap.getWidth();
        triangleHeight = triangleDownBitmap.getHeight();
    }
    
    /**
     * setPadding reads triangleAtBottom, so call this first for the padding to match the chosen
     * edge.
     */
    public void setTriangle(int offset, boolean atBottom) {
        triangleOffset = offset;
        triangleAtBottom = atBottom;
    }

    /**
     * Replaces the top or bottom padding so that it leaves room for the triangle.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (!triangleAtBottom) {
            // The caller's top value is replaced by triangleHeight plus the bottom argument; in
            // the else branch, bottom becomes triangleHeight plus top.
            top = triangleHeight + bottom;
        } else {
            bottom = triangleHeight + top;
        }
        
        super.setPadding(left, top, right, bottom);
    }
    
    public int getTriangleWidth() {
        return triangleWidth;
    }
    
    public int getTriangleHeight() {
        return triangleHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(drawingRect);
        
        if (!triangleAtBottom) {
            drawingRect.top += triangleHeight;
        } else {
            drawingRect.bottom -= triangleHeight;
        }
        
        background.draw(canvas, drawingRect);
        
        super.onDraw(canvas);
        
        // Example: width 300, triangleMargin 30 and triangle width 40; an offset of 250 gives 290,
        // which exceeds 270, so the offset becomes 230. A negative offset becomes 30. The clamped
        // value is written back into the field.
        int width = drawingRect.width();
        if(triangleOffset + triangleDownBitmap.getWidth() > width - triangleMargin) {
            triangleOffset = width - triangleMargin - triangleDownBitmap.getWidth();
        } else if(triangleOffset < 0) {
            triangleOffset = triangleMargin;
        }
        
        if (triangleAtBottom) {
            // The triangle overlaps the bubble edge by 4 pixels at the bottom and by 3 at the top,
            // so no gap shows between them.
            canvas.drawBitmap(
                    triangleDownBitmap, 
                    triangleOffset, 
                    drawingRect.bottom - 4,
                    null);
        } else {
            canvas.drawBitmap(
                    triangleOnBitmap, 
                    triangleOffset, 
                    drawingRect.top - triangleHeight + 3,
                    null);
        }
    }
    
    /**
     * After this call onDraw would draw recycled bitmaps.
     */
    public void recycle(){
        if(!BitmapUtil2.isRecycled(triangleDownBitmap)){
            triangleDownBitmap.recycle();
        }
        if(!BitmapUtil2.isRecycled(triangleOnBitmap)){
            triangleOnBitmap.recycle();
        }
    }
}
