/*
 * Draws a fixed-height card for an inserted book: a shadow backdrop, the cover or a placeholder
 * rectangle, the title and the author. The constructor prepares everything up front. It sizes the
 * shadow to the span and takes the cover from the image cache, or starts an asynchronous load that
 * swaps in the bitmap and notifies the inherited listener. It also builds the paints, fixes the x
 * offsets of cover and text, and shortens the title. drawSpan only reads these fields and draws in
 * the span's own coordinates, starting at 0,0.
 */
package editor.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotEditorUtil;

/* SPAN 的内容绘制需要自己来负责
 * 这个类就返回需要绘制的大小区域
 */
 
public class BookInsertSpan extends EditorSpan
{
    /* * * * * * * * * * * * * * * * * * *
     *   @ 自定义变量
     * * * * * * * * * * * * * * * * * * */
	
	private BookInsertInfo bookInfo;
	
	/**
	 * Stays null until the cache or the async load supplies a bitmap; drawSpan draws a filled
	 * rectangle instead while it is null or recycled.
	 */
	private Bitmap cover;
	/**
	 * Book name as drawn, possibly cut and given a trailing ellipsis by the constructor; null when
	 * the info has no book name, in which case no title is drawn.
	 */
	private String title;
	
	private RectF coverRect;
    private Paint  coverBgPaint;
    
    private Paint titlePaint;
    private Paint authorPaint;
    
    /**
     * Left edges of the cover and of the text column, computed once in the constructor and reused
     * by every draw.
     */
    private int coverX;
    private int textX;
    
    private int height;
    private Drawable shadowDrawable;
    
    /* * * * * * * * * * * * * * * * * * *
     *   @ 自定义常量
     * * * * * * * * * * * * * * * * * * */
	
	private static final int coverWidth  = Util.dipToPixel2(33);
    private static final int coverHeight = Util.dipToPixel2(44);
        
    private static final int coverMarginLeft = Util.dipToPixel2(12);
    private static final int textGap = Util.dipToPixel2(10);
    
    private static final int paddingTop   = Util.dipToPixel2(10);
    private static final int paddingSmall = Util.dipToPixel2(6);
    
    private static final int titleBaseline  = Util.dipToPixel2(16);
    private static final int authorBaseline = Util.dipToPixel2(38);

    /* * * * * * * * * * * * * * * * * * *
     *   @ 构造、初始化
     * * * * * * * * * * * * * * * * * * */
	
	public BookInsertSpan(BookInsertInfo bookInfo)
	{
		this.bookInfo = bookInfo;
		coverRect     = new RectF();
		// Cover height plus 10dp padding above and below plus 6dp twice, i.e. 44 + 20 + 12 = 76dp;
		// drawSpan puts the cover top at 16dp, so 16dp remain below it.
		height        = coverHeight + paddingTop * 2 + paddingSmall * 2;
		shadowDrawable = APP.getResources().getDrawable(R.drawable.zyeditor_span_book_shadow);
		// The shadow is stretched over the whole span, and drawSpan paints it first so cover and
		// text lie on top of it.
		shadowDrawable.setBounds(0, 0, getSpanWidth(), getSpanHeight());
		
		if(this.bookInfo != null && !StringUtil.isEmpty(this.bookInfo.pic))
		{
			String iconPath = PluginRely.getDownloadFullIconPathHashCode(this.bookInfo.pic);
			// Synchronous lookup at cover size; a hit avoids any network load.
			cover = VolleyLoader.getInstance().get(APP.getAppContext(), iconPath, coverWidth, coverHeight);
		    if(cover == null || cover.isRecycled())
		    {
	            // On a miss the cover loads asynchronously; the cache-key check drops bitmaps for
	            // another key, and a hit calls the listener with null so the host redraws.
	            VolleyLoader.getInstance().get(this.bookInfo.pic, iconPath, new ImageListener() {

	                @Override
	                public void onResponse(ImageContainer response, boolean isImmediate)
	                {                    
	                    if(response.mBitmap != null && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(iconPath))
	                    {
	                        BookInsertSpan.this.cover = response.mBitmap;
	                        
	                        if(listener != null)
	                        {
	                            listener.onStateChanged(null);
	                        }
	                    }
	                    
	                }
	    
	                @Override
	                public void onErrorResponse(ErrorVolley error)
	                {
	                    
	                }
	                
	            }, coverWidth, coverHeight);
	        }
		}
        
	    coverBgPaint = new Paint();
	    coverBgPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
	    coverBgPaint.setAntiAlias(true);
	    
	    titlePaint = new Paint();
	    titlePaint.setColor(APP.getResources().getColor(R.color.color_222222));
	    titlePaint.setTextSize(Util.dipToPixel2(14));
	    titlePaint.setFakeBoldText(true);
	    titlePaint.setAntiAlias(true);
	    
	    authorPaint = new Paint();
	    authorPaint.setColor(APP.getResources().getColor(R.color.color_59222222));
	    authorPaint.setTextSize(Util.dipToPixel2(10));
	    authorPaint.setAntiAlias(true);
	    
	    
	    // coverX = 12 + 6 = 18dp and textX = 18 + 33 + 10 = 61dp from the span's left edge.
	    coverX = coverMarginLeft + paddingSmall;
        textX = coverX + coverWidth + textGap;
        
		if(this.bookInfo != null && this.bookInfo.bookName != null)
		{
		    title = this.bookInfo.bookName;
			int bookNameWidth = (int)titlePaint.measureText(this.bookInfo.bookName);
            // Space left for the title: span width minus the text start minus three right margins.
            int titleWidth    = getSpanWidth() - textX - getMarginRight() * 3;
            
            if(bookNameWidth > titleWidth)
            {
            	// Character count is estimated from the width of one CJK glyph, e.g. 200px
            	// available at 20px per glyph keeps 10 characters plus "..."; a name no longer
            	// than that count stays whole even if it measured wider.
            	int shownSize = titleWidth / (int)titlePaint.measureText("阅");
            	if(this.bookInfo.bookName.length() > shownSize)
            	{
            		title = this.bookInfo.bookName.substring(0, shownSize) + "...";
            	}
			}
        }     
    }

    /* * * * * * * * * * * * * * * * * * *
	 *  @ get\set 函数
	 * * * * * * * * * * * * * * * * * * */

	public BookInsertInfo getBookInfo()
	{
		return bookInfo;
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *  @ 接口函数
	 * * * * * * * * * * * * * * * * * * */
	
	@Override
	public void drawSpan(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint)
	{
	    /* * * 绘制阴影 * * */
	    
	    shadowDrawable.draw(canvas);
		
		/* * * 绘制书本封面 * * */
	    int coverY = paddingTop + paddingSmall;
	    // coverRect is reused on every draw instead of allocating a new rectangle.
	    coverRect.set(coverX, coverY, coverX + coverWidth, coverY + coverHeight);
	    if(cover != null && !cover.isRecycled())
	    {
	        // A null source rect scales the whole bitmap into the 33x44dp cover box.
	        canvas.drawBitmap(cover, null, coverRect, paint);
	    }
	    else
	    {
	        canvas.drawRect(coverX, coverY, coverX + coverWidth, coverY + coverHeight, coverBgPaint);
	    }
	    
	    if(bookInfo != null)
	    {
	        /* * * 绘制书名 * * */
	        
	        if(title != null)
	        {
	            // Title and author baselines sit 16dp and 38dp below the cover top, so both lines
	            // fit beside the 44dp cover.
	            canvas.drawText(title, textX, coverY + titleBaseline, titlePaint);
	        }
	        
	        /* * * 绘制作者 * * */
	        
	        if(bookInfo.author != null)
	        {
	            canvas.drawText(bookInfo.author, textX, coverY + authorBaseline, authorPaint);
	        }
	    }
	}
	
	/* * * * * * * * * * * * * * * * * * *
	 *   @ 重写父类函数
	 * * * * * * * * * * * * * * * * * * */

	@Override
	public int getSpanHeight()
	{
		return height;
	}
	
	@Override
	public int getSpanWidth()
	{
		// Width is the screen span less the inherited horizontal margin and inner padding on each
		// side; the constructor calls this before the shadow bounds and the title width are set.
		return EmotEditorUtil.getScreenSpan() - (horizontalMargin + innerPadding) * 2;
	}
	
	@Override
	public int getMarginLeft()
	{
		// Left and right margins are the same inherited gap plus 6dp, and the title width uses
		// three right margins.
		return smallGap + paddingSmall;
	}
	
	@Override
	public int getMarginRight()
	{
		return smallGap + paddingSmall;
	}
	
}
