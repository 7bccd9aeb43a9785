/*
 * Vertical or horizontal group layout whose background comes from index 3 of the themeBackGround
 * styleable. setGroupTitle can insert a title text view ahead of its existing children.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

public class GroupLinearLayout extends LinearLayout {

	private int backgroundResId;

	public GroupLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBackground(context, attrs);
	}

	private void loadBackground(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround, 0, 0);
		// When the attribute is absent the id is 0, and setBackgroundResource(0) leaves the layout
		// with no background.
		backgroundResId = array.getResourceId(3, 0);
		setBackgroundResource(backgroundResId);
		array.recycle();
	}

	public GroupLinearLayout(Context context) {
		this(context, null);
	}
	
	@SuppressLint("RtlHardcoded")
	public void setGroupTitle(int textId) {
		// A title is added only when the group already has at least one child. Each call inserts
		// another title at index 0, ahead of the others.
		if(getChildAt(0) != null) {
			View view = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.default_text, null);
			((TextView) view.findViewById(R.id.defualt_text)).setText(textId);
			addView(view, 0);
		}
	}

}
