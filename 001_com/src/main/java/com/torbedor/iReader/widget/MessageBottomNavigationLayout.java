/*
 * Bottom bar for message management that adds a single delete button, 120dp wide at the right
 * edge, to the base bar's count and select-all views. The button starts disabled and is reached
 * through getDeleteButton. setBottomClickListener shares one listener with the base buttons.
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
 * 我的消息底部状态
 */
public class MessageBottomNavigationLayout extends BottomNavigationBaseLayout{

	private TextView deleteButton;

	public MessageBottomNavigationLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public MessageBottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.message_checked_delete));
		deleteButton.setTextSize(16);
		// Tagged TYPE_EDIT, not TYPE_DELETE, so a shared listener sees this delete button under
		// the edit tag.
		deleteButton.setTag(TYPE_EDIT);
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setPadding(Util.dipToPixel2(context, 5), 0, Util.dipToPixel2(context, 5), 0);
		deleteButton.setEnabled(false);
		deleteButton.setTextColor(getResources().getColor(R.color.white));
		deleteButton.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dipToPixel2(
				context, 120), LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(deleteButton, params);
	}

	@Override
	public  void setBottomClickListener(OnClickListener listener) {
		super.setBottomClickListener(listener);
		// Super attaches the listener to select-all first, and the delete button then gets the
		// same instance.
		deleteButton.setOnClickListener(listener);
	}
	
	public TextView getDeleteButton() {
		return deleteButton;
	}
}
