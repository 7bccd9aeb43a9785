/*
 * Bottom bar that adds an add button at the right edge, with a delete button to its left, on top
 * of the base bar's count and select-all views. The base constructor inflates its layout first,
 * and then this class's own private initView appends the two buttons. Both buttons start disabled;
 * callers enable them through the getters. setBottomClickListener wires one listener to all three
 * tagged buttons.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

/**
 * 文件件管理底部状态
 */
public class BottomNavigationLayout extends BottomNavigationBaseLayout{

	private TextView addButton;
	private TextView deleteButton;

	public BottomNavigationLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public BottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		addButton = new TextView(context);
		// The id lets the delete button's LEFT_OF rule find this view; without it that rule has
		// nothing to anchor to.
		addButton.setId(R.id.local_bottom_addbk);
		addButton.setText(getResources().getString(R.string.file_add2shelf_gray));
		addButton.setTextSize(16);
		addButton.setTag(TYPE_EDIT);
		addButton.setGravity(Gravity.CENTER);
		addButton.setEnabled(false);
		addButton.setTextColor(getResources().getColor(R.color.white));
		addButton.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);

		// 低密度屏幕缩小按钮宽度
		int width =  Util.dipToPixel2(context, 100);
		// Example: if the conversion gives 150 pixels at density 1.5, the width becomes 150*3/4 =
		// 112 after integer division.
		if (context.getResources().getDisplayMetrics().density <= 1.5) {
			width = width * 3 / 4;
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(addButton, params);
		
		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.high_line_delete));
		deleteButton.setTextSize(16);
		deleteButton.setTag(TYPE_DELETE);
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setPadding(Util.dipToPixel2(context, 5), 0, Util.dipToPixel2(context, 5), 0);
		
		int primaryColor = getResources().getColor(R.color.colorPrimaryDark);
		int colorNormal = primaryColor;
		// The delete text colors are the primary color, a copy with alpha factor 0.5 for the
		// pressed state, and the disabled text color.
		int colorPressed = ThemeColorHelper.withAlpha(primaryColor, 0.5f);
		int color = getResources().getColor(R.color.color_common_text_disable);
		ColorStateList colorStateList = Util.createColorStateList(colorNormal, colorPressed, color);
		deleteButton.setTextColor(colorStateList);
		
		deleteButton.setEnabled(false);
		addButton.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.LEFT_OF, addButton.getId());
		params1.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
		addView(deleteButton, params1);
	}

	@Override
	public void setBottomClickListener(OnClickListener listener) {
		super.setBottomClickListener(listener);
		// The tags TYPE_EDIT for add and TYPE_DELETE for delete let the shared listener branch.
		addButton.setOnClickListener(listener);
		deleteButton.setOnClickListener(listener);
	}
	
	public TextView getAddButton() {
		return addButton;
	}

	public TextView getDeleteButton() {
		return deleteButton;
	}
}
