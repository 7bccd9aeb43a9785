/*
 * Builds a padded row entirely in code: a vertical LinearLayout whose first child is a
 * RelativeLayout row with a left label at one side and, at the right edge, either a right label
 * with an arrow or wechatTextView with wechatIconView, followed by an optional hint line under the
 * row. The three-argument constructor reads four values from the AutoPayment styleable. initViews
 * then creates the children and applies those values, so the attribute reads have to come first.
 * setWeChatIconVisable swaps the two right-side groups, and setPressed fades the row while it is
 * pressed.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class AutoPaymentItem extends LinearLayout {

	public TextView leftNameView;
	public TextView rightNameView;
	public TextView hintNameView;
	public TextView wechatTextView;
	public ImageView arrowView;
	public ImageView wechatIconView;
	private RelativeLayout contentLayout;
	private int horizontalPadding;
	private int verticalPadding;

	/**
	 * The constructor fills these from the styleable. getBoolean defaults them to false for both
	 * visibility flags and true for dimOnPress, and leftText is null when the attribute is absent.
	 */
	private boolean weChatIconVisible;
	private boolean hintNameVisible;
	private boolean dimOnPress;
	private String leftText;

	public AutoPaymentItem(Context context) {
		this(context, null);
		if ( Boolean.FALSE ) {
			System.out.println( Predicate.class );
		}
	}

	public AutoPaymentItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		if ( Boolean.FALSE ) {
			System.out.println( Predicate.class );
		}
	}

	public AutoPaymentItem(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.AutoPayment );
		if ( typedArray != null ) {
			// The indices are positions in R.styleable.AutoPayment as read here: 0 is dimOnPress,
			// 1 is hint visibility, 2 is the left text and 3 is icon visibility.
			hintNameVisible = typedArray.getBoolean( 1, false );
			weChatIconVisible = typedArray.getBoolean( 3, false );
			dimOnPress = typedArray.getBoolean( 0, true );
			leftText = typedArray.getString( 2 );
		}
		// initViews must come after the reads because it puts leftText into the label and applies
		// both visibility flags at its end.
		initViews( context );
		if ( Boolean.FALSE ) {
			System.out.println( Predicate.class );
		}
	}

	private void initViews(Context context) {
		horizontalPadding = Util.dipToPixel2( context, 20 );
		verticalPadding = Util.dipToPixel2( context, 16 );
		setOrientation( VERTICAL );
		// The padding is set on this outer layout, so it wraps both the row and the hint line.
		setPadding( horizontalPadding, verticalPadding, horizontalPadding, verticalPadding );
		setBackgroundColor( getResources().getColor( R.color.fcfcfc ) );

		contentLayout = new RelativeLayout( context );
		LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		addView( contentLayout, layoutParams );

		leftNameView = new TextView( context );
		leftNameView.setId( R.id.id_auto_payment_leftname );
		leftNameView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
		leftNameView.setTextColor( getResources().getColor( R.color.color_222222 ) );
		RelativeLayout.LayoutParams leftNameViewParmas = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		leftNameViewParmas.addRule( RelativeLayout.CENTER_VERTICAL );
		contentLayout.addView( leftNameView, leftNameViewParmas );
		leftNameView.setText( leftText );

		arrowView = new ImageView( context );
		// The id is assigned before rightNameView's LEFT_OF rule reads arrowView.getId(). Without
		// it, that rule would point at no view.
		arrowView.setId( R.id.id_auto_payment_rightarrow );
		arrowView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		arrowView.setImageResource( R.drawable.arrow_next_auto_payment );
		RelativeLayout.LayoutParams arrowViewParmas = new RelativeLayout.LayoutParams( Util.dipToPixel2( context, 5 ), Util.dipToPixel2( context, 10 ) );
		arrowViewParmas.addRule( RelativeLayout.CENTER_VERTICAL );
		arrowViewParmas.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		arrowViewParmas.leftMargin = Util.dipToPixel2( context, 8 );
		contentLayout.addView( arrowView, arrowViewParmas );

		rightNameView = new TextView( context );
		rightNameView.setId( R.id.id_auto_payment_rightname );
		rightNameView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );
		rightNameView.setTextColor( getResources().getColor( R.color.color_A6222222 ) );
		RelativeLayout.LayoutParams rightNameViewParmas = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		rightNameViewParmas.addRule( RelativeLayout.CENTER_VERTICAL );
		rightNameViewParmas.addRule( RelativeLayout.LEFT_OF, arrowView.getId() );
		contentLayout.addView( rightNameView, rightNameViewParmas );

		hintNameView = new TextView( context );
		hintNameView.setId( R.id.id_auto_payment_hintname );
		hintNameView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 );
		hintNameView.setTextColor( getResources().getColor( R.color.color_A6222222 ) );
		hintNameView.setPadding( 0, Util.dipToPixel2( context, 6 ), 0, 0 );
		RelativeLayout.LayoutParams hintNameParmas = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// This is added to the outer vertical layout, not to contentLayout, so it sits under the
		// row at full width.
		addView( hintNameView, hintNameParmas );

		wechatTextView = new TextView( context );
		wechatTextView.setId( R.id.id_auto_payment_wechat_text );
		wechatTextView.setText( R.string.auto_payment_wechat );
		wechatTextView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12 );
		wechatTextView.setTextColor( getResources().getColor( R.color.color_222222 ) );
		RelativeLayout.LayoutParams chatTextParmas = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// This shares the parent's right edge with arrowView. setWeChatIconVisable never shows
		// both at once.
		chatTextParmas.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		chatTextParmas.addRule( RelativeLayout.CENTER_VERTICAL );
		chatTextParmas.leftMargin = Util.dipToPixel2( context, 8 );
		contentLayout.addView( wechatTextView, chatTextParmas );

		wechatIconView = new ImageView( context );
		wechatIconView.setId( R.id.id_auto_payment_wechat_icon );
		wechatIconView.setImageResource( R.drawable.auto_payment_wechat );
		int wechatIconSize = Util.dipToPixel2( context, 20 );
		RelativeLayout.LayoutParams chatIconViewParmas = new RelativeLayout.LayoutParams( wechatIconSize, wechatIconSize );
		chatIconViewParmas.addRule( RelativeLayout.CENTER_VERTICAL );
		chatIconViewParmas.addRule( RelativeLayout.LEFT_OF, wechatTextView.getId() );
		contentLayout.addView( wechatIconView, chatIconViewParmas );

		// The flags are applied last, once all four toggled views exist.
		setHintNameVisable( hintNameVisible );
		setWeChatIconVisable( weChatIconVisible );
	}

	/**
	 * Hidden uses GONE, so the row shrinks to the RelativeLayout row plus padding.
	 */
	public void setHintNameVisable(boolean visable) {
		hintNameView.setVisibility( visable ? VISIBLE : GONE );
	}

	/**
	 * true shows wechatTextView and wechatIconView and hides arrowView and rightNameView, and
	 * false does the reverse. For example, with the attribute absent the flag is false, leaving
	 * the arrow and right label visible.
	 */
	public void setWeChatIconVisable(boolean visable) {
		wechatTextView.setVisibility( visable ? VISIBLE : GONE );
		wechatIconView.setVisibility( visable ? VISIBLE : GONE );
		arrowView.setVisibility( visable ? GONE : VISIBLE );
		rightNameView.setVisibility( visable ? GONE : VISIBLE );
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed( pressed );
		// Alpha drops to 0.5 only while pressed and dimOnPress is true, so with dimOnPress false
		// the row never fades.
		setAlpha( pressed && dimOnPress ? 0.5f : 1f );
	}
}
