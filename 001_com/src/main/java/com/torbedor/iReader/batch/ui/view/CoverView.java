/*
 * An ImageView for book covers that carries an image-loading target, created in every constructor.
 * When that target receives a bitmap it hands it back through setImageBitmap(Bitmap, boolean), so
 * each route to showing a cover ends in the plain ImageView setter. The reset and default-image
 * hooks do nothing here.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;

public class CoverView extends ImageView {
	/**
	 * Typed as Object, so callers cast it; every constructor fills it before the view can be used.
	 */
	public Object imageTarget;
	protected boolean pressEffect = true;
	
	public CoverView(Context context) {
		super(context);
		initImageTarget(context);
	}
	
	public CoverView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initImageTarget(context);
	}
	
	public CoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initImageTarget(context);
	}
	
	public Object getImageTarget() {
		return imageTarget;
	}

	private void initImageTarget(Context cptx) {
		imageTarget = new ZyImageTargetView(cptx) {
			@Override
			public void setImageBitmap(Bitmap bitmap, String k, boolean b) {
				// The target's boolean is inverted before it is passed on as b.
				CoverView.this.setImageBitmap(bitmap, !b);
			}
		};
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// The standard setter goes through the two-argument form with false, so a subclass
		// overriding that form sees every bitmap.
		setImageBitmap(bm, false);
	}
	
	public void reset() {
		
	}
	
	public void setCoverDefault() {
		
	}
	
	public void setImageDefault(BitmapDrawable defaultDrawable) {
		
	}

	public void setImageDefault(Bitmap defaultDrawable) {
		
	}
	/** Shows the cover; this plain view ignores b (BookCoverView fades a fresh cover in with it). */
	public void setImageBitmap(Bitmap bitmap, boolean b) {
		super.setImageBitmap(bitmap);
	}
	
	public boolean isPressEffect() {
		return pressEffect;
	}
	
	public void setPressEffect(boolean pressEffect) {
		this.pressEffect = pressEffect;
	}
}
