/*
 * Bottom bar for batch management that inflates a shared layout with a count label and a
 * select-all button. Subclasses add their own buttons and override setBottomClickListener, calling
 * super. In this way one listener serves every button and tells them apart by the TYPE_ tag each
 * view carries.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

/**
 * 文件件管理底部状态
 */
public class BottomNavigationBaseLayout extends RelativeLayout {
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_EDIT = 2;
	public static final int TYPE_DELETE = 3;
	/**
	 * 底部统计信息
	 */
	private TextView countView;
	private TextView selectAllView;
	private OnClickListener clickListener;
	
	public BottomNavigationBaseLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public BottomNavigationBaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Being clickable makes the bar consume touches instead of passing them to views
		// underneath.
		setClickable(true);
		setLongClickable(true);
		inflate(context, R.layout.bottom_navi_common, this);

		countView = (TextView) findViewById(R.id.tv_count);
		selectAllView = (TextView) findViewById(R.id.tv_bottom_select_all);
		selectAllView.setTag(TYPE_NORMAL);
		// This runs during construction, when clickListener is still null; setBottomClickListener
		// attaches the real listener.
		selectAllView.setOnClickListener(clickListener);
		
		int color = getResources().getColor(R.color.theme_color_font);
		countView.setTextColor(color);
		setBackgroundResource(R.color.color_fffcfcfc);
	}
	
	public void setCountText(CharSequence text) {
		countView.setText(text);
	}

	public void setSelectText(CharSequence text) {
		selectAllView.setText(text);
	}

	public void setBottomClickListener(OnClickListener listener) {
    	this.clickListener = listener;
    	selectAllView.setOnClickListener(listener);
    }
    
	public TextView getSelectAllView() {
    	return selectAllView;
    }
}
