/*
 * FrameLayout that keeps a reference to a BookBrowserFragment given through setFragment and leaves
 * layout to FrameLayout.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;

public class AdFrameLayout extends FrameLayout {

	private BookBrowserFragment fragment;

	public AdFrameLayout(@NonNull Context context) {
		// The one- and two-argument constructors chain to the three-argument one, which passes
		// defStyleAttr -1 to FrameLayout when no style is given.
		this(context, null);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public AdFrameLayout(@NonNull Context context,
						 @Nullable AttributeSet attrs) {
		this(context, attrs, -1);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public AdFrameLayout(@NonNull Context context,
						 @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}


	/**
	 * Replaces any fragment set before; passing null clears it.
	 */
	public void setFragment(BookBrowserFragment fragment) {
		this.fragment = fragment;
	}



	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
