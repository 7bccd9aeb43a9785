/*
 * Shows a full-screen overlay window that tints the display with a warm color and can add a black
 * dimming layer. show and showWithParams add the view to the WindowManager using layout parameters
 * built once and cached; calls made while it is already added update the window instead.
 * Temperature, strength and dim level are plain fields read in onDraw, so a change only shows
 * after an invalidate. attached records whether the window is added and visible records whether it
 * is shown. conceal and reveal toggle visibility without removing the window, while hide removes
 * it.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

@SuppressLint("ViewConstructor")
public class ScreenFilterView extends View {

	private int temperature = 1500;//色温，范围：1000~4500
	private float strength = 25;//强度，会转成alpha，范围： 0 ~ 100
	private int dimLevel = 5;//暗度，范围： 0 ~ 100
	
	private Paint paint;
	private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
	/**
	 * Set true only after addView and cleared by hide, so the show methods do not add the same
	 * view twice.
	 */
	private boolean attached=false;
	private boolean visible=false;
	
	public ScreenFilterView(Context context, int temperatureVal, int strengthVal, int dimLevelVal) {
		super(context);
		temperature = temperatureVal;
		strength = strengthVal;
		dimLevel = dimLevelVal;
		paint = new Paint();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        // 越黄色温度越高，反之则色温越低
        // 色温调整
        int alpha = Math.round(strength * 0.6f); // 将强度值映射为透明度
        int red = 255;
        // Green rises linearly with temperature. 1000 gives 0 (pure red), 4500 gives 255 (yellow),
        // and the default 1500 gives round(36.43) = 36.
        int green = Math.round(((temperature - 1000) / 3500.0f) * 255);
        int blue = 0;
        canvas.drawColor(Color.argb(alpha, red, green, blue));
        
        // 暗度调整
        int darknessAlpha = Math.round(dimLevel / 100.0f * 255);
        // At zero the dark rectangle is not drawn at all.
        if (dimLevel > 0) {
            paint.setColor(Color.argb(darknessAlpha, 0, 0, 0));
            canvas.drawRect(0, 0, getWidth(), this.getHeight(), paint); // 覆盖整个屏幕的暗色遮罩
        }
    }

	/**
	 * Fetches the WindowManager from the application context and builds the parameters once; later
	 * calls reuse both. API 26 and above use the application overlay window type, and older
	 * releases use the system overlay type.
	 */
	@SuppressWarnings("deprecation")
	private void initLayoutParams() {
		if (windowManager==null) {
			windowManager = (WindowManager)super.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		}
		if (layoutParams==null) {
			// The brand is used only to choose between the two flag sets below.
			String brandName=Build.BRAND;//获取手机厂商
			int version = Build.VERSION.SDK_INT;
			boolean isAndroid8 = version >= Build.VERSION_CODES.O;
			int type;
			if (isAndroid8) {
				type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			}

			// The brands matched here get FLAG_FULLSCREEN instead of FLAG_LAYOUT_INSET_DECOR. Both
			// variants are MATCH_PARENT and not focusable or touchable, so input reaches the
			// windows below.
			if (!TextUtils.isEmpty(brandName) && ("Meizu".equalsIgnoreCase(brandName) || "HUAWEI".equalsIgnoreCase(brandName) || ( "HONOR".equalsIgnoreCase(brandName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))) {
				layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						type,
				        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						       (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
				        PixelFormat.TRANSLUCENT);
			} else {
				layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						type,
				        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				             (
						      		 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
				        PixelFormat.TRANSLUCENT);
			}
		}
	}
	
	public void show() {
		initLayoutParams();
		
		//如果已在显示，刷新layoutParams
		if (!attached && this.getParent()==null) {
			windowManager.addView(this, layoutParams);
			attached=true;
		} else {
			windowManager.updateViewLayout(this, layoutParams);
		}
		this.setVisibility(View.VISIBLE);
		visible=true;
		this.invalidate();
	}
	
	public void showWithParams(int temperatureVal, int strengthVal, int dimLevelVal) {
		initLayoutParams();
		// The new values are stored before the add or update, so the first onDraw already uses
		// them.
		this.temperature=temperatureVal;
		this.strength=strengthVal;
		this.dimLevel=dimLevelVal;
		if (!attached && this.getParent()==null) {
			windowManager.addView(this, layoutParams);
			attached=true;
		} else {
			this.setLayoutParams(layoutParams); 
			windowManager.updateViewLayout(this, layoutParams);
		}
		this.setVisibility(View.VISIBLE);
    	visible=true;
		this.invalidate();
	}
	
	/**
	 * Removes the window but keeps the cached parameters and manager, so a later show adds it
	 * again with the same configuration. Both flags end up false even if the window was never
	 * added.
	 */
	public void hide() {
		if (attached) {
			windowManager.removeView(this);
		}
		attached=false;
		visible=false;
	}
	
	/**
	 * Keeps the window added but makes it invisible; reveal restores it. Has no effect when the
	 * window is not attached.
	 */
	public void conceal() {
		if (attached) {
			this.setVisibility(View.INVISIBLE);
			visible=false;
		}
	}
	
	public void reveal() {
		if (attached && !visible) {
			this.setVisibility(View.VISIBLE);
			visible=true;
		}
	}

	/**
	 * True only while the window is added and not concealed.
	 */
	public boolean isShowing() {
		return attached && visible;
	}
	
	/**
	 * Redraws with the new values without touching the window, so the change appears only while
	 * the view is showing.
	 */
	public void updateParams(int temperatureVal, int strengthVal, int dimLevelVal) {
		this.temperature=temperatureVal;
		this.strength=strengthVal;
		this.dimLevel=dimLevelVal;
		this.invalidate();
	}
	
	/**
	 * Applies the cached parameters to the window again, and only while it is showing.
	 */
	public void refreshLayout() {
		if (isShowing()) {
			this.setLayoutParams(layoutParams);
			windowManager.updateViewLayout(this, layoutParams);
			this.invalidate();
		}
	}
}
