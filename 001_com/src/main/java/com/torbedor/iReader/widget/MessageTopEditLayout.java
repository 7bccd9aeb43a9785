/*
 * Edit-mode title bar for messages: a close icon and a fixed title are built at construction, and
 * a subtitle row with a bracketed total count can be added below the bar afterwards.
 * setSubtitleAndCount must run before setTotalCount has any effect, since it creates the count
 * view. The close icon and the bar share one listener set through setBottomClickListener.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

/**
 * 消息管理
 */
public class MessageTopEditLayout extends RelativeLayout {

	public static final int TYPE_SUBTITLE = 1;
	
	private ImageView closeView;
	private TextView subtitleView;
	private TextView totalCountView;
	
	public MessageTopEditLayout(Context context) {
		super(context);
		initView(context);
	}
	
	public MessageTopEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.general_icon_size),
				getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
		// The title's 48dp margin below is measured from the same left edge as this 20dp one.
		params.leftMargin = Util.dipToPixel2(context, 20);
		// 左侧关闭按钮
		closeView = new ImageView(context);
		closeView.setTag(TYPE_SUBTITLE);
		closeView.setImageResource(R.drawable.cloud_edit_close);
		closeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(closeView, params);
		//中间TextView
		TextView textView1 = new TextView(context);
		textView1.setText("编辑状态");
		textView1.setTextSize(16);
		textView1.setGravity(Gravity.CENTER_VERTICAL);
		textView1.setTextColor(0xff222222);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
		params1.leftMargin = Util.dipToPixel2(context, 48);
		addView(textView1, params1);
	}
	
	/*** 消息副标题和副标题消息数量*/
	public void setSubtitleAndCount(String subtitle, int totalCount) {
		// Each call creates and adds a new subtitle and count pair; totalCountView then refers to
		// the latest one.
		subtitleView = createSubtitleView(R.id.message_subtitle);
		RelativeLayout.LayoutParams params = createSubtitleParams();
		params.leftMargin = Util.dipToPixel2(getContext(), 20);
		subtitleView.setText(subtitle);
		addView(subtitleView, params);
		
		totalCountView = createSubtitleView(R.id.message_subtitle_message_totalcount);
		RelativeLayout.LayoutParams params1 = createSubtitleParams();
		// Anchors to the subtitle by the id set in createSubtitleView, so the count sits just
		// right of the subtitle text.
		params1.addRule(RelativeLayout.RIGHT_OF, R.id.message_subtitle);
		params1.leftMargin = getResources().getDimensionPixelSize(R.dimen.message_top_edit_subtitle_totalcount_leftmargin);
		
		// Negative counts show as zero: -2 becomes "(0)" and 7 becomes "(7)".
		totalCountView.setText("(" + (totalCount < 0 ? 0 : totalCount) + ")");
		addView(totalCountView, params1);
	}
	
	public void setTotalCount(int totalCount) {
		// Before setSubtitleAndCount runs there is no count view, so the call is ignored.
		if (totalCountView != null) {
			totalCountView.setText("(" + (totalCount < 0 ? 0 : totalCount) + ")");
		}
	}

	public void setBottomClickListener(OnClickListener listener) {
		// 关闭
		closeView.setOnClickListener(listener);
		this.setOnClickListener(listener);
	}
	
	public TextView createSubtitleView(int id) {
		TextView textView = new TextView(getContext());
		textView.setId(id);
		textView.setTextSize(14);
		textView.setTextColor(0xff4a4a4a);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		return textView;
	}
	
	public LayoutParams createSubtitleParams() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_default_height));
		// A top margin equal to the title bar height puts subtitle rows beneath the bar rather
		// than over it.
		params.topMargin = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
		return params;
	}
	
}
