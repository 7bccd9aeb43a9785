/*
 * Builds the bottom bar for batch deletion in code: a vertical LinearLayout holding a 6 dp shadow
 * strip above a 50 dp centred text button. The button's background and text colour react to
 * pressed and disabled states. setDeleteCount keeps the label and enabled state in step with the
 * number selected.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

/**
 * 批量删除选择
 */
public class DeleteView extends LinearLayout {

	/**
	 * Kept for the string lookups in setDeleteCount.
	 */
	private Context context;
	private View divider;
	private TextView deleteButton;

	public DeleteView(Context context) {
		this(context, null);
	}

	public DeleteView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;
		this.setOrientation(VERTICAL);
		this.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// divider
		divider = new View(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 6));
		divider.setLayoutParams(layoutParams);
		divider.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.local_book_bottom_layer));

		//Bottom Delete TextView
		deleteButton = new TextView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 50));
		deleteButton.setLayoutParams(params);
		deleteButton.setGravity(Gravity.CENTER);
		// This label stays until setDeleteCount is first called.
		deleteButton.setText("删除（6）");
		deleteButton.setTextSize(16);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// A StateListDrawable uses the first matching entry, so the pressed entry has to precede
		// the empty-state default, which matches every state.
		stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3"))); //Press
		stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#FCFCFC"))); //Default
		deleteButton.setBackgroundDrawable(stateListDrawable);

		final int textColorNormal = getResources().getColor(R.color.colorAccent);
        // The pressed and disabled text colours are the accent colour passed through withAlpha
        // with factors 0.5 and 0.35.
        int textColorPress = ThemeColorHelper.withAlpha(textColorNormal, 0.5f);
        int textColorDisable = ThemeColorHelper.withAlpha(textColorNormal, 0.35f);
		deleteButton.setTextColor(Util.createColorStateList(textColorNormal, textColorPress, textColorDisable));

		// The order of the addView calls stacks the divider above the button.
		this.addView(divider);
		this.addView(deleteButton);
	}

	public void setDeleteCount(int count) {
		// Negative counts leave the label and enabled state unchanged.
		if (count < 0) {
			return;
		}
		String text;
		// Zero shows the plain delete label and disables the button, which also switches it to the
		// disabled text colour. Any positive count is formatted into the download_delete string;
		// for example, 3 fills that string's placeholder with 3.
		if (count == 0){
			text = context.getString(R.string.download_menu_delete);
			deleteButton.setEnabled(false);
		} else {
			deleteButton.setEnabled(true);
			text = String.format(context.getString(R.string.download_delete), count);
		}
		deleteButton.setText(text);
	}
}
