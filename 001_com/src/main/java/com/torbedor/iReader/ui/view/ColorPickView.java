/*
 * Draws two horizontal bars with circular thumbs: a full-spectrum hue bar on top and a brightness
 * bar below it. Horizontal drags on either bar become a hue in whole degrees or a brightness
 * fraction. onLayout places both bar rectangles from the measured height. onMeasure reloads the
 * stored theme colour into the thumb positions whenever the measured width changes, and onDraw
 * builds both gradients lazily on its first pass. Each touch move that hits or continues a bar
 * updates the value, repaints and reports {hue, 1, brightness} to the registered listener.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;

public class ColorPickView extends View {
	
	private static final int BAR_HEIGHT = 20;
	/**
	 * Vertical distance used by both onLayout and the touch hit bands in onTouchEvent, so changing
	 * it moves the bars and their touch zones together.
	 */
	private static final int GAP_HEIGHT = 100;
	private static final int THUMB_RADIUS = 30;
	private static final int CORNER_RADIUS = THUMB_RADIUS/2;
	
	private OnHuvChangedListener listener;

	private Paint huePaint;
	private Paint brightnessPaint;
	private Paint selectedColorPaint;
	private LinearGradient hueGradient;
	private RectF hueRect = new RectF();
	
	/**
	 * X coordinate of the hue thumb centre in view pixels; it starts at THUMB_RADIUS, the left end
	 * of the bar.
	 */
	private float huePos = THUMB_RADIUS;
	private int hueBarTop;
	private int hue;
	
	private float brightnessPos = THUMB_RADIUS;
	private LinearGradient brightnessGradient;
	private RectF brightnessRect = new RectF();
	private Paint thumbPaint;
	
	private float brightness;
	private final int MODE_HUE = 1;
	private final int MODE_BRIGHTNESS = 2;
	/**
	 * Bar chosen by the current drag (MODE_HUE or MODE_BRIGHTNESS), so a finger that drifts out of
	 * that bar's band keeps adjusting it; 0 means none and is restored on up or cancel.
	 */
	private int touchMode;
	
	public ColorPickView(Context context) {
		this(context, null);
	}
	
	public ColorPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaints();
	}

	private void initPaints() {
		huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		brightnessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		thumbPaint.setColor(Color.BLACK);
		thumbPaint.setStrokeWidth(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Thumb positions are derived from the width, so only a width change reloads them; on the
		// first measure oldWidth is 0, so any non-zero width triggers the load.
		if(oldWidth != getMeasuredWidth()){
			loadThemeColor();
		}
	}

	private void loadThemeColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(SPHelperTemp.getInstance().getInt("themeColor", 0x00), hsv);
		hue = (int)hsv[0];
		// Integer arithmetic because hue and the width are ints: hue 90 with width 720 gives
		// 90*720/360 = 180.
		huePos = hue * getMeasuredWidth() /360;
		brightness = hsv[2];
		// The brightness thumb sits at value times width, e.g. 0.5 * 720 = 360.
		brightnessPos= brightness * getMeasuredWidth();
		// The paint always holds the fully saturated, full-value colour of the hue; the brightness
		// bar darkens it by drawing a gradient over it.
		selectedColorPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//360度色环
		if(null == hueGradient){
			hueGradient = new LinearGradient(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, buildHueColors(), null, Shader.TileMode.MIRROR);
			huePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			huePaint.setShader(hueGradient);
		}
		canvas.drawRoundRect(hueRect, CORNER_RADIUS, CORNER_RADIUS, huePaint);
		
		//上方游标
		canvas.drawCircle(huePos, hueRect.top + BAR_HEIGHT/2, THUMB_RADIUS, thumbPaint);
		
		//亮度变化
		if(null == brightnessGradient){
			// Black at the left fading to transparent at the right, so over the hue colour the
			// left end shows black and the right end the pure hue.
			brightnessGradient = new LinearGradient(brightnessRect.left, brightnessRect.top, brightnessRect.right, brightnessRect.bottom, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
			brightnessPaint.setShader(brightnessGradient);
		}
		// Order matters: the plain hue colour first, then the darkening gradient on top of it.
		canvas.drawRoundRect(brightnessRect, CORNER_RADIUS, CORNER_RADIUS, selectedColorPaint);
		canvas.drawRoundRect(brightnessRect, CORNER_RADIUS, CORNER_RADIUS, brightnessPaint);
		
		//下方游标
		canvas.drawCircle(brightnessPos, brightnessRect.top + BAR_HEIGHT/2, THUMB_RADIUS, thumbPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centres a block of two thumb diameters plus the gap vertically; with height 300,
		// hueBarTop = (300-60-100)/2 = 70, the hue bar spans 75..95 and the brightness bar
		// 205..225.
		hueBarTop = (getMeasuredHeight() - THUMB_RADIUS *2 - GAP_HEIGHT) / 2;
		hueRect.set(THUMB_RADIUS, hueBarTop + BAR_HEIGHT/4, right-left-THUMB_RADIUS, hueBarTop + BAR_HEIGHT/4 + BAR_HEIGHT);
		
		int brightnessBarTop = hueBarTop + THUMB_RADIUS + GAP_HEIGHT + BAR_HEIGHT/4;
		brightnessRect.set(THUMB_RADIUS, brightnessBarTop, right-left-THUMB_RADIUS, brightnessBarTop + BAR_HEIGHT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		// Down does nothing, so a tap without movement never changes the colour.
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			// Hue band is hueBarTop to hueBarTop+60; the brightness band is height/2+50 to
			// height/2+110, i.e. 200..260 for height 300.
			if(y > hueBarTop && y < hueBarTop + THUMB_RADIUS*2){
				huePos = event.getX();
				updateHue(huePos);
				touchMode = MODE_HUE;
			}else if(y > getHeight()/2 +GAP_HEIGHT/2 && y < getHeight()/2 +GAP_HEIGHT/2 + THUMB_RADIUS*2){
				brightnessPos = event.getX();
				updateBrightness(brightnessPos);
				touchMode = MODE_BRIGHTNESS;
				if(hueBarTop < y && y <hueBarTop + THUMB_RADIUS*2){
					huePos = event.getX();
					updateHue(huePos);
					touchMode = MODE_HUE;
				}else if(getHeight()/2 +GAP_HEIGHT/2 < y && y < getHeight()/2 +GAP_HEIGHT/2 + THUMB_RADIUS*2){
					brightnessPos = event.getX();
					updateBrightness(brightnessPos);
					touchMode = MODE_BRIGHTNESS;
				}
			}else if(touchMode == MODE_HUE){
				huePos = event.getX();
				updateHue(huePos);
			}else if(touchMode == MODE_BRIGHTNESS){
				brightnessPos = event.getX();
				updateBrightness(brightnessPos);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchMode = 0;
			break;
		default:
			break;
		}
		// Returning true for every event keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}
	
	private void updateHue(float hueX) {
		// Hue is x over the full view width, e.g. x 180 with width 720 gives 90 degrees.
		hue = (int) (hueX * 360 / getWidth());
		selectedColorPaint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
		
		invalidate();
		if(null != listener){
			listener.onHsvChanged(new float[]{hue, 1f, brightness});
		}
	}

	private void updateBrightness(float hueX) {
		// Brightness is x over the view width, e.g. 360 / 720 = 0.5.
		brightness = hueX / getWidth();
		
		invalidate();
		if(null != listener){
			listener.onHsvChanged(new float[]{hue, 1f, brightness});
		}
	}

	private int[] buildHueColors() {
		// 361 entries cover degrees 0 through 360 inclusive, so the gradient ends on the same red
		// it starts with.
		int[] hue = new int[361];

		int count = 0;
		for (int i = 0; i < hue.length; i++, count++) {
			hue[count] = Color.HSVToColor(new float[]{i, 1f, 1f});
		}
		return hue;
	}
	
	/**
	 * Receives {hue in degrees, saturation 1, brightness} as a new array on every update.
	 */
	public interface OnHuvChangedListener{
		void onHsvChanged(float[] huv);
	}
	public void setOnHuvChangedListener(OnHuvChangedListener listener){
		this.listener = listener;
	}
	
}
