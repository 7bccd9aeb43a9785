/*
 * Draws a guide overlay over a bookshelf slot. It dims the whole view except a folder-sized
 * rectangle at (bookLeft, bookTop) and draws a rounded bubble with an arrow pointing up at the
 * slot's centre. The bubble holds a fixed three-colour hint and an icon drawable, and pulsing
 * rings are drawn at the slot's top centre. Setters must run in order and before sizing:
 * setBookLeft before setDrawText, because bubbleLeft uses bookLeft, and setPaddingTop and
 * setDrawText before onSizeChanged builds the bubble rectangles. playAnimation drives progress
 * from 0 to 1 repeatedly, and each frame invalidates the view so onDraw redraws the rings.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;

/**
* @Description:  指引页文件夹效果
*/
public class GuideViewFolder extends ImageView
{
	private Drawable icon;
	
	private String drawText;
	
	private float textWidth;
	
	private Rect bounds;
	
	private Paint maskPaint;
	
	private Paint textPaint;
    
    private Paint circlePaint;
    
    private Paint strokePaint;
	
	private RectF bubbleRect;
	
	private RectF borderRect;
    
    private int iconWidth;
    
    private int iconHeight;
    
    private int paddingTop;
    
    private int bubbleLeft;
    
    private int bubbleTop;
    
    private int bubblePadding;
    
    private int arrowSize;
    
    private int strokeWidth;
    
    private int iconLeft;
    
    private int iconTop;
    
    private int textLeft;
    
    private int textBaseline;
    
    private int textHeight;
    
    private float pressHintWidth;
    
    private float mergeHintWidth;
    
    private int textAscent;
    
    private int bookLeft;
    
    private int bookTop;
    
    private float progress = 0f;
    
    private Path arrowPath;
    
    private FolderAnimation animation = new FolderAnimation();
    
    private Context context;
	
	public GuideViewFolder(Context context)
	{
		super(context);
		initView(context);
	}
	
	public GuideViewFolder(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context)
	{
		arrowSize = Util.dipToPixel2(getContext(), 10);
        strokeWidth = Util.dipToPixel2(getContext(), 1);
        this.context = context;
        circlePaint = new Paint();
        arrowPath = new Path();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(APP.getResources().getDimension(R.dimen.guide_view_text_size));
        
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        
        maskPaint = new Paint();
        maskPaint.setARGB(200, 0, 0, 0);
        
        iconWidth = Util.dipToPixel2(getContext(), 55);
        iconHeight = Util.dipToPixel2(getContext(), 87);
        
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Full line height from top to bottom, used for the bubble height. textAscent is negative
        // and is used in setPaddingTop to place the baseline.
        textHeight = fontMetrics.bottom - fontMetrics.top;
        textAscent = fontMetrics.ascent;
        // Widths of the leading segments, used as x offsets so the three differently coloured
        // pieces drawn in onDraw sit end to end as one line.
        pressHintWidth = textPaint.measureText("长按");
        mergeHintWidth = textPaint.measureText("长按，两本书叠加可");
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		bounds = new Rect(0, 0, getWidth(), getHeight());
		// Bubble height is two paddings plus the text height, for example 20 + 20 + 30 = 70 px.
		// The rectangles are built only here, so later setter changes show only after the next
		// size change.
		bubbleRect = new RectF(bubbleLeft, bubbleTop, bubbleLeft + textWidth, bubbleTop + (bubblePadding << 1) + textHeight);
		borderRect = new RectF(bubbleLeft, bubbleTop, bubbleLeft + textWidth, bubbleTop + (bubblePadding << 1) + textHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		arrowPath.reset();
		// Two saves: the inner one is restored right after the mask to drop its clip, and the
		// outer one after the icon to drop the clip set for the border.
		canvas.save();
		canvas.save();
        // The DIFFERENCE clip leaves the book rectangle undimmed, so the slot shows through the
        // mask.
        canvas.clipRect(bookLeft, bookTop, bookLeft + BookImageView.folderWidth, bookTop + BookImageView.folderHeight, Region.Op.DIFFERENCE);
        canvas.drawRect(bounds, maskPaint);
        canvas.restore();
        
        circlePaint.setAntiAlias(true);
        circlePaint.setARGB(200, 0, 0, 0);
        // Half the folder width: the slot's horizontal centre relative to bookLeft, where the
        // arrow tip and the rings sit.
        int folderWdith = BookImageView.folderWidth >> 1;
        
        // The triangle's apex is arrowSize above the bubble top and its base lies on the bubble
        // top, so the dark fill joins the bubble.
        arrowPath.moveTo(bookLeft + folderWdith, bubbleTop - arrowSize);
        arrowPath.lineTo(bookLeft + folderWdith - arrowSize, bubbleTop);
        arrowPath.lineTo(bookLeft + folderWdith + arrowSize, bubbleTop);
        canvas.drawPath(arrowPath, circlePaint);
        arrowPath.close();
        // Only the two slanted sides get the white stroke; the base is left open so the arrow and
        // bubble read as one shape.
        canvas.drawLine(bookLeft + folderWdith - arrowSize, bubbleTop, bookLeft + folderWdith, bubbleTop - arrowSize, strokePaint);
        canvas.drawLine(bookLeft + folderWdith + arrowSize, bubbleTop, bookLeft + folderWdith, bubbleTop - arrowSize, strokePaint);
        
        canvas.drawRoundRect(bubbleRect, 20, 20, circlePaint);
        // Cuts a strip over the arrow base out of the clip, so the white bubble border has a gap
        // exactly where the arrow joins it.
        canvas.clipRect(bookLeft + folderWdith - arrowSize, bubbleTop - strokeWidth, bookLeft + folderWdith + arrowSize, bubbleTop + strokeWidth, Region.Op.DIFFERENCE);
		canvas.drawRoundRect(borderRect, 20, 20, strokePaint);
		textPaint.setColor(Color.rgb(232, 85, 77));
		canvas.drawText("长按", textLeft, textBaseline, textPaint);
		textPaint.setColor(Color.WHITE);
		canvas.drawText("，两本书叠加可", textLeft + pressHintWidth, textBaseline, textPaint);
		textPaint.setColor(Color.rgb(232, 85, 77));
		canvas.drawText("创建文件夹", textLeft + mergeHintWidth, textBaseline, textPaint);
		
		canvas.save();
		canvas.translate(iconLeft, iconTop);
		// The icon comes only from setImageDrawable and must be set before the first draw.
		icon.setBounds(0, 0, iconWidth, iconHeight);
		icon.draw(canvas);
		canvas.restore();
		canvas.restore();
        
        canvas.save();
        // The origin moves to the slot's left edge at paddingTop, so the rings are centred at
        // (half folder width, 0).
        canvas.translate(bookLeft, paddingTop);
        float firRadius = 0;
        // The local progress is a percentage from 0 to 100.
        float progress = GuideViewFolder.this.progress * 100;
        // Up to three rings grow outward as the cycle passes 0, a quarter and a half, each capped
        // at 25, 50 or 75 percent. For example, progress 0.6 gives 60: the outer ring is 60/5+12 =
        // 24 dp, the middle ring is capped at 50 for 22 dp, and the inner ring is capped at 25 for
        // 17 dp.
        if (GuideViewFolder.this.progress > 0.5f)
        {
            firRadius = progress > 75 ? 75 : progress;
            circlePaint.setARGB(76, 232, 85, 77);
            canvas.drawCircle(folderWdith, 0, dpToPx(context, (int) firRadius / 5 + 12), circlePaint);
        }
        if (GuideViewFolder.this.progress > 0.25f)
        {
        	firRadius = progress > 50 ? 50 : progress;
        	circlePaint.setARGB(76, 232, 85, 77);
        	canvas.drawCircle(folderWdith, 0, dpToPx(context, (int) firRadius / 5 + 12), circlePaint);
        }
        if (GuideViewFolder.this.progress > 0f)
        {
        	firRadius = progress > 25 ? 25 : progress;
        	circlePaint.setARGB(127, 232, 85, 77);
        	canvas.drawCircle(folderWdith, 0, dpToPx(context, (int) firRadius / 5 + 12), circlePaint);
        }
        // The solid core ring is always 12 dp, whatever the progress.
        circlePaint.setARGB(255, 232, 85, 77);
        canvas.drawCircle(folderWdith, 0, dpToPx(context, 12), circlePaint);
        
        canvas.restore();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// super is not called, so ImageView shows no drawable of its own; the icon appears only
		// where onDraw places it.
		this.icon = drawable;
	}
	
	public void playAnimation()
	{
	    // One cycle per second; initialize makes the animation restart forever.
	    animation.setDuration(1000);
        startAnimation(animation);
	}
	
	public final int dpToPx(Context context, int dp)
    {
        int value = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()) + 1); // 单位换算
        return value;
    }

	public void setDrawText(String drawText)
	{
		this.drawText = drawText;
		// The string only sizes the bubble as its width plus 40 dp; the text actually drawn is
		// fixed in onDraw.
		textWidth = textPaint.measureText(this.drawText) + Util.dipToPixel2(getContext(), 40);
		// Centres the bubble under the slot's centre.
		bubbleLeft = (int) (bookLeft + BookImageView.folderWidth / 2 - textWidth / 2);
		// The icon's left edge sits 25 dp inside the bubble's right edge, so it overlaps the
		// bubble's end.
		iconLeft = (int) (bubbleLeft + textWidth - Util.dipToPixel2(getContext(), 25));
		textLeft = bubbleLeft + Util.dipToPixel2(getContext(), 15); 
	}

	public void setBookLeft(int bookLeft)
	{
		this.bookLeft = bookLeft;
	}

	public void setBookTop(int bookTop)
	{
		this.bookTop = bookTop;
	}

	public void setPaddingTop(int paddingTop)
	{
		this.paddingTop = paddingTop;
		// The icon starts 20 dp below paddingTop, and the bubble top is a third of the icon height
		// lower.
		iconTop = this.paddingTop + Util.dipToPixel2(getContext(), 20);
		bubbleTop = iconTop + iconHeight / 3;
		bubblePadding = Util.dipToPixel2(getContext(), 10);
		// Because ascent is negative, the text's top lands one padding below the bubble top. For
		// example, bubbleTop 100, padding 20 and ascent -28 give a baseline of 148.
		textBaseline = bubbleTop - textAscent + bubblePadding;
	}
	
	private class FolderAnimation extends Animation
    {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(RESTART);
            setRepeatCount(INFINITE);
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Stores the frame's fraction for onDraw and invalidates the view, so each animation
            // step redraws the rings.
            progress = interpolatedTime;
            invalidate();
        }
    }
}
