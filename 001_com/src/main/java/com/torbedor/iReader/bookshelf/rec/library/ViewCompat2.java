/*
 * Runs View calls whose API differs by Android version. Each static method checks SDK_INT and
 * either calls a nested helper that uses the newer API or falls back to an older call. The helpers
 * carry @TargetApi so the newer calls pass lint, and they are reached only behind the matching
 * version check.
 */
package com.torbedor.iReader.bookshelf.rec.library;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewCompat2 {
	public static void postOnAnimation(View view, Runnable action) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			ViewApi16.postOnAnimation(view, action);
		} else {
			// Fallback for API < 16
			view.postDelayed(action, 16);
		}
	}	
	
    /**
     * Change the background of this view.
     *
     * @param background A Drawable to use as the background, or null to remove the background
     */
	public static void setBackground(View view, Drawable background) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			ViewApi16.setBackground(view, background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}
	
	
	/**
	 * Below API 11 this does nothing, because layer types do not exist there, and the caller gets
	 * no sign that the call was skipped.
	 */
	public static void setLayerType(View view, int layerType) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ViewApi11.setLayerType(view, layerType);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static class ViewApi16 {
		
		public static void postOnAnimation(View view, Runnable action) {
			view.postOnAnimation(action);
		}
		
		public static void setBackground(View view, Drawable background) {
			view.setBackground(background);
		}
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class ViewApi11 {
		
		public static void setLayerType(View view, int layerType) {
			// A null Paint gives the layer default paint settings.
			view.setLayerType(layerType, null);
		}
    }
	
}
