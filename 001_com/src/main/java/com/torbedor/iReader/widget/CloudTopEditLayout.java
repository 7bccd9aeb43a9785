/*
 * Top bar for cloud batch management, built entirely in code: a select-all label on the left, a
 * centered title and a cancel label on the right. Each label carries a TYPE_ tag, so the single
 * listener passed to setTopClickListener can tell which one was tapped.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

/**
 * 云端管理
 */
public class CloudTopEditLayout extends RelativeLayout {

	public static final int TYPE_CANCEL = 1;
	public static final int TYPE_SELECT_ALL = 2;
	private TextView cancelView;
	private TextView selectAllView;
	
	public CloudTopEditLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public CloudTopEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// 左侧全选 
		selectAllView = new TextView(getContext());
		selectAllView.setText("全选");
		selectAllView.setTextSize(14);
		selectAllView.setTag(TYPE_SELECT_ALL);
		selectAllView.setTextColor(getResources().getColor(R.color.bookshelf_icon_selector));
		selectAllView.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = Util.dipToPixel2(getContext(), 10);
		params.addRule(CENTER_VERTICAL);
		// Padding equal to the 10dp margin on every side enlarges the tap area beyond the text.
		selectAllView.setPadding(params.leftMargin, params.leftMargin, params.leftMargin, params.leftMargin);
		addView(selectAllView, params);
		
		//中间TextView
		TextView textView1 = new TextView(context);
		textView1.setText("批量管理");
		textView1.setTextSize(16);
		textView1.setGravity(Gravity.CENTER_VERTICAL);
		textView1.setTextColor(getResources().getColor(R.color.color_common_text_primary));
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT keeps the title centered whatever the widths of the side labels.
		params1.addRule(CENTER_IN_PARENT);
		addView(textView1, params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(ALIGN_PARENT_RIGHT);
		params2.addRule(CENTER_VERTICAL);
		// The same pixel value serves as the right margin and, below, as padding on all sides of
		// the cancel label.
		params2.rightMargin = Util.dipToPixel2(context, 10);
		//右侧按钮
		cancelView = new TextView(context);
		cancelView.setText("取消");
		cancelView.setTag(TYPE_CANCEL);
		cancelView.setTextSize(14);
		cancelView.setPadding(params2.rightMargin, params2.rightMargin, params2.rightMargin, params2.rightMargin);
		cancelView.setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
		addView(cancelView, params2);
	}
	public void setSelectText(CharSequence text) {
		selectAllView.setText(text);
	}
	
	public void setTopClickListener(OnClickListener listener) {
		// 全选
		selectAllView.setOnClickListener(listener);
		//取消
		cancelView.setOnClickListener(listener);
		// The bar itself also gets the listener but has no tag, so getTag() on it returns null,
		// and listeners should expect that case. Setting a listener also makes the bar clickable,
		// so taps on it do not reach views beneath.
		this.setOnClickListener(listener);
	}
	
}
