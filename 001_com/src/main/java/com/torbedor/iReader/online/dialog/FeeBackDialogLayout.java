/*
 * Builds the purchase dialog's view tree in code: a rounded background, a full-size top image, a
 * close button, a buy button, and a row with two payment choices. The child views are public
 * fields so an owner can reach them, and no click handling is attached here. The two choices act
 * as a radio pair. Their state lives in paySelected and is shown only through the left compound
 * icon of each label, which setPaySelected swaps.
 */
package com.torbedor.iReader.online.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlpahTextView;
import com.torbedor.iReader.ui.view.AlphaImageView;
import com.torbedor.iReader.ui.view.MultiShapeView;

public class FeeBackDialogLayout extends RelativeLayout
{
	/**
	 * true means the Alipay option is chosen and false the WeChat one; initViews starts with
	 * Alipay.
	 */
	private boolean paySelected = true; // 支付宝
	public MultiShapeView topImage;
	public AlphaImageView closeButton;
	public AlpahTextView buyNowText;
	public LinearLayout payOptions;
	public AlpahTextView alipayText;
	public AlpahTextView weixinText;
	private Drawable selectedIcon;
	private Drawable unselectedIcon;

	public FeeBackDialogLayout(Context context)
	{
		this(context, null);
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	public FeeBackDialogLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	public FeeBackDialogLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Sizes are given in dp and converted with Util.dipToPixel, so p40 is 40dp in pixels on any
	 * screen density. Children are added in drawing order, which places the top image, added
	 * first, beneath everything added after it.
	 */
	private void initViews(Context context)
	{
		int p4 = Util.dipToPixel(context, 4), 
		p6 = Util.dipToPixel(context, 6),
		p10 = Util.dipToPixel(context, 10), 
		p20 = Util.dipToPixel(context, 20), 
		p34 = Util.dipToPixel(context, 34), 
		p40 = Util.dipToPixel(context, 40);
		float cornRadius = Util.dipToPixel(context, 6.67f);

		// The whole dialog gets a rounded background with a 6.67dp corner radius.
		setBackgroundDrawable(Util.getShapeRoundBg(0, 0, cornRadius, context.getResources().getColor(R.color.fcfcfc)));

		topImage = new MultiShapeView(context);
		topImage.setId(R.id.id_fee_back_dialog_top_image);
		topImage.setScaleType(ImageView.ScaleType.FIT_XY);
		topImage.setRoundRadius(cornRadius);
		topImage.setPressEffect(false);
		// The top image fills the whole layout, and the other children overlap it.
		LayoutParams topLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(topImage, topLp);

		closeButton = new AlphaImageView(context);
		closeButton.setId(R.id.id_fee_back_dialog_btn_back);
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeButton.setPadding(p10, p10, p10, p10);
		closeButton.setImageResource(R.drawable.icon_fee_back_dialog_close);
		// A 40dp square pinned to the top-right corner, whose 10dp padding leaves a 20dp area for
		// the icon.
		LayoutParams closeLp = new LayoutParams(p40, p40);
		closeLp.addRule(ALIGN_PARENT_RIGHT);
		addView(closeButton, closeLp);

		buyNowText = new AlpahTextView(context);
		// The id is set here because payOptionLp refers to it through ABOVE further down.
		buyNowText.setId(R.id.id_fee_back_dialog_btn_buy_now);
		buyNowText.setText(R.string.fee_back_dialog_buy_now);
		buyNowText.setTextColor(context.getResources().getColor(R.color.white));
		buyNowText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		buyNowText.setGravity(Gravity.CENTER);
		buyNowText.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel(context, 33.33f), context
				.getResources().getColor(R.color.color_FFE8554D)));
		// The buy button is 34dp tall, inset 40dp on each side and 20dp from the bottom edge.
		LayoutParams buyLp = new LayoutParams(LayoutParams.MATCH_PARENT, p34);
		buyLp.leftMargin = p40;
		buyLp.rightMargin = p40;
		buyLp.bottomMargin = p20;
		buyLp.addRule(ALIGN_PARENT_BOTTOM);
		addView(buyNowText, buyLp);

		payOptions = new LinearLayout(context);
		payOptions.setOrientation(LinearLayout.HORIZONTAL);
		payOptions.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams payOptionLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		payOptionLp.bottomMargin = p10;
		// The row is centred horizontally and sits 10dp above the buy button.
		payOptionLp.addRule(CENTER_HORIZONTAL);
		payOptionLp.addRule(ABOVE, buyNowText.getId());
		addView(payOptions, payOptionLp);

		alipayText = new AlpahTextView(context);
		alipayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
		alipayText.setTextColor(context.getResources().getColor(R.color.color_E8564E));
		alipayText.setGravity(Gravity.CENTER_VERTICAL);
		alipayText.setText(R.string.fee_back_dialog_buy_alipay);
		alipayText.setCompoundDrawablePadding(p4);
		alipayText.setPadding(0, p6, 0, p6);
		LinearLayout.LayoutParams alipayLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		payOptions.addView(alipayText, alipayLp);

		weixinText = new AlpahTextView(context);
		weixinText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
		weixinText.setTextColor(context.getResources().getColor(R.color.color_E8564E));
		weixinText.setGravity(Gravity.CENTER_VERTICAL);
		weixinText.setText(R.string.fee_back_dialog_buy_weixin);
		weixinText.setCompoundDrawablePadding(p4);
		weixinText.setPadding(0, p6, 0, p6);
		LinearLayout.LayoutParams weixinLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// This margin is the gap between the two choices; the first option needs none.
		weixinLp.leftMargin = Util.dipToPixel(context, 33.67f);
		payOptions.addView(weixinText, weixinLp);

		// setCompoundDrawables draws each drawable within its own bounds, so both icons are sized
		// to their intrinsic dimensions here; without bounds they would not show.
		selectedIcon = context.getResources().getDrawable(R.drawable.icon_fee_back_pay_selected);
		selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(), selectedIcon.getIntrinsicHeight());
		unselectedIcon = context.getResources().getDrawable(R.drawable.icon_fee_back_pay_unselected);
		unselectedIcon.setBounds(0, 0, unselectedIcon.getIntrinsicWidth(), unselectedIcon.getIntrinsicHeight());

		// Applies the starting state so both labels show an icon from the first draw.
		setPaySelected(true);
	}

	/**
	 * Exactly one label gets selectedIcon: true gives it to alipayText and false to weixinText.
	 * The same two Drawable objects are shared by both labels.
	 */
	public void setPaySelected(boolean pay)
	{
		paySelected = pay;
		alipayText.setCompoundDrawables(paySelected ? selectedIcon : unselectedIcon, null, null, null);
		weixinText.setCompoundDrawables(paySelected ? unselectedIcon : selectedIcon, null, null, null);
	}

	public boolean isPaySelected()
	{
		return paySelected;
	}
}
