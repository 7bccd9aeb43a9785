/*
 * Header image that lays out up to four covers in an overlapping row above a coloured background,
 * plus a slot 4 drawable that fills the view and fades over that background. All sizes derive from
 * the display width in init, and setPosition centres the row for one, two or three covers.
 * setDrawable stores a drawable and restarts HeadAnimation, which moves progress from 0 to 1 over
 * 500 ms and redraws the view. Each slot is drawn with the alpha progress plus its offset in
 * alphas, capped at 255. reset clears all slots, offsets and tags.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ViewHeadDetail extends AppCompatImageView {
    private Paint paint;
    private HeadAnimation animation = new HeadAnimation();
    /**
     * Per-slot fade offset: -1 means the slot's fade has not begun, 0 means it began with the
     * current animation, and 1 or more means it is fully shown.
     */
    private float[] alphas = new float[] { -1.0f, -1.0f, -1.0f, -1.0f, -1.0f };
    /**
     * Interpolated time of the running HeadAnimation, from 0 to 1; reset sets it to 1.
     */
    private float progress;
    private BitmapDrawable drawable0;
    private BitmapDrawable drawable1;
    private BitmapDrawable drawable2;
    private BitmapDrawable drawable3;
    private BitmapDrawable drawable4;
    private int xOffset;
    private float width0, width1, baseWidth;
    private float height0, height1, baseHeight;
    private float width1Scaled;
    private float height1Scaled;
    private float spacing;
    private float halfSpacing;
    private float unit;
    private static final int SIDE_PADDING = Util.dipToPixel2(APP.getAppContext(), 20);
    private Bitmap backgroundBitmap;
    private Rect bounds;
    private float top0, top1, top2, top3;
    public float contentHeight;
    private Map<Integer, String> tags = new HashMap<Integer, String>();
    private float screenWidth;

    public ViewHeadDetail(Context context) {
        super(context);
        init(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewHeadDetail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    

    private void init(Context context) {
        paint = new Paint();
        screenWidth = DeviceInfor.DisplayWidth();
        // Splits the width inside both side paddings into 4.125 units; with a 1080 px display and
        // 60 px padding this gives 960 / 4.125 ≈ 232.7.
        unit = (screenWidth - (SIDE_PADDING << 1)) / 4.125f;
        // Slots 0 and 2 are 1.125 units wide with a 1.33 aspect ratio, and slots 1 and 3 are 1.16
        // times larger; for the example this gives about 261.8 × 348.2 and 303.7 × 403.9.
        baseWidth = width0 = unit * 1.125f;
        baseHeight = height0 = baseWidth * 1.33f;
        spacing = unit * 44 / 160;
        halfSpacing = spacing * 5 / 11f;
        width1Scaled = width1 = baseWidth * 1.16f;
        height1Scaled = height1 = baseHeight * 1.16f;
        // The tops put the bottoms of all covers on contentHeight; for the example, contentHeight
        // ≈ 572.2, top0 ≈ 224 and top1 ≈ 168.3.
        contentHeight = height1Scaled * 8.5f / 6;
        top0 = top2 = contentHeight - height0;
        top1 = top3 = contentHeight - height1Scaled;
        backgroundBitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_detail_head_bg);
        if(backgroundBitmap != null){
        	// Centres the background horizontally; if the bitmap is missing, backgroundX keeps its
        	// default of 0.
        	backgroundX = (screenWidth - backgroundBitmap.getWidth()) / 2;
        }
    }
    /**
     * 平移开始绘制的TOP数值
     * @param distance 移动距离
     */
    public void shiftTop(int distance) {
    	// Moves every cover top and contentHeight by the same distance, so the cover bottoms stay
    	// aligned; onMeasure reports contentHeight, so the view's height follows on the next
    	// measure.
    	top0 += distance;
    	top1 += distance;
    	top2 += distance;
    	top3 += distance;
    	contentHeight += distance;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Size is known only here, so the rectangle for the background fill is built here.
    	bounds = new Rect(0, 0, getWidth(), getHeight());
    }
    
    private float backgroundX;

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill colour and bitmap are drawn only while slot 4 is not yet fully opaque; the
        // bitmap's top sits 1.5 bitmap heights above contentHeight.
        if (backgroundBitmap != null && progress + alphas[4] < 1) {
            paint.setARGB(255, 238, 110, 89);
            canvas.drawRect(bounds, paint);
            canvas.drawBitmap(backgroundBitmap, backgroundX, contentHeight - backgroundBitmap.getHeight() * 3 / 2, paint);
        }
        
        if (drawable4 != null) {
            if (progress + alphas[4] > 1) {
                drawable4.setAlpha(255);
            } else {
                drawable4.setAlpha((int) ((progress + alphas[4]) * 255));
            }
            drawable4.setBounds(0, 0, getWidth(), getHeight());
            drawable4.draw(canvas);
        }
        
        // Shifts the whole row by the side padding and the centring offset from setPosition; the
        // outer save is matched by the final restore.
        canvas.translate(SIDE_PADDING + xOffset, 0);
        canvas.save();
        // Slots are drawn from 3 down to 0, so each lower slot overlaps the one to its right and
        // slot 0 ends up on top. Each slot starts spacing (or halfSpacing) before the previous
        // slot's right edge.
        if (drawable3 != null) {
            canvas.save();
            canvas.translate(baseWidth + width1 + width0 - halfSpacing - spacing * 2, top3);
            drawable3.setBounds(0, 0, (int) width1Scaled, (int) height1Scaled);
            if (progress + alphas[3] > 1) {
                drawable3.setAlpha(255);
            } else {
                drawable3.setAlpha((int) ((progress + alphas[3]) * 255));
            }
            drawable3.draw(canvas);
            canvas.restore();
        }
        if (drawable2 != null) {
            canvas.save();
            canvas.translate(baseWidth + width1 - halfSpacing - spacing, top2);
            drawable2.setBounds(0, 0, (int) width0, (int) height0);
            if (progress + alphas[2] > 1) {
                drawable2.setAlpha(255);
            } else {
                drawable2.setAlpha((int) ((progress + alphas[2]) * 255));
            }
            drawable2.draw(canvas);
            canvas.restore();
        }
        if (drawable1 != null) {
            canvas.save();
            canvas.translate(baseWidth - spacing, top1);
            drawable1.setBounds(0, 0, (int) width1, (int) height1);
            if (progress + alphas[1] > 1) {
                drawable1.setAlpha(255);
            } else {
                drawable1.setAlpha((int) ((progress + alphas[1]) * 255));
            }
            drawable1.draw(canvas);
            canvas.restore();
        }
        if (drawable0 != null) {
            canvas.save();
            canvas.translate(0, top0);
            drawable0.setBounds(0, 0, (int) baseWidth, (int) baseHeight);
            if (progress + alphas[0] > 1) {
                drawable0.setAlpha(255);
            } else {
                drawable0.setAlpha((int) ((progress + alphas[0]) * 255));
            }
            drawable0.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Each call restarts the fade animation, even when the drawable is null.
     */
    public void setDrawable(int position, BitmapDrawable drawable) {
        switch (position) {
        case 0:
            drawable0 = drawable;
            break;
        case 1:
            drawable1 = drawable;
            break;
        case 2:
            drawable2 = drawable;
            break;
        case 3:
            drawable3 = drawable;
            break;
        case 4:
            drawable4 = drawable;
            break;
        }
        startDrawAnimation(animation, position);
    }

    /**
     * With progress at 1 and every offset at -1, the fade sum for every slot starts at 0.
     */
    public void reset() {
        drawable4 = drawable0 = drawable1 = drawable2 = drawable3 = null;
        Arrays.fill(alphas, -1.0f);
        progress = 1.0f;
        xOffset = 0;
        tags.clear();
        invalidate();
    }

    /**
     * The canvas is already shifted by SIDE_PADDING, so it is subtracted here; one cover with the
     * example sizes gives (1080 - 261.8) / 2 - 60 ≈ 349. Other values leave xOffset unchanged,
     * which keeps four covers at the side padding.
     */
    public void setPosition(int pos) {
        switch (pos) {
        case 1:
            xOffset = (int) ((screenWidth - baseWidth) / 2 - SIDE_PADDING);
            break;
        case 2:
            xOffset = (int) ((screenWidth - baseWidth - width1 + spacing) / 2 - SIDE_PADDING);
            break;
        case 3:
            xOffset = (int) ((screenWidth - baseWidth - width1 - width0 + halfSpacing + spacing) / 2 - SIDE_PADDING);
            break;
        }
    }

    /**
     * Before restarting, the current progress is added to each slot still fading, so its alpha
     * carries over. Example: a slot with offset 0 at progress 0.6 gets offset 0.6, draws at 0.6 +
     * t and becomes opaque once t reaches 0.4. The new slot then starts at 0 unless it is already
     * fully shown.
     */
    public void startDrawAnimation(Animation animation, int position) {
        for (int i = 0; i < alphas.length; i++) {
            if (alphas[i] != -1f && alphas[i] < 1) {
                alphas[i] += progress;
            }
        }
        if (alphas[position] < 1) {
            alphas[position] = 0f;
        }
        super.startAnimation(animation);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Ignores the parent's constraints and always measures to the display width and
    	// contentHeight.
    	setMeasuredDimension((int)screenWidth, (int)contentHeight);
    }
    
    public float getContentHeight(){
    	return contentHeight;
    }
    
    public void setDrawableTag(int position, String tagObj){
    	tags.put(position, tagObj);
    }
    
    public String getDrawableTag(int position){
    	// Returns an empty string for a position with no tag.
    	return tags.containsKey(position) ? tags.get(position) : "";
    }

    private class HeadAnimation extends Animation {
    	
    	@Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
    		super.initialize(width, height, parentWidth, parentHeight);
    		// Duration is set again on each initialize.
    		setDuration(500);
    	}
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
        	// Storing the time and posting an invalidate is what drives the fades in onDraw.
        	progress = interpolatedTime;
        	postInvalidate();
        }
    }
}
