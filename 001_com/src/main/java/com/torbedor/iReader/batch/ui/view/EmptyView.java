/*
 * Fills its parent with an empty-list placeholder: a grey caption centred in the layout and a 150
 * by 90 dp icon stacked above it with a 15 dp gap. setText lets callers replace the caption.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

/**
 * 描述：自定义空view
 */
public class EmptyView extends RelativeLayout {
	private TextView emptyTextView;
	private ImageView iconView;



	public EmptyView(Context context) {
		this(context, null);
	}

	public EmptyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		emptyTextView = new TextView(context);
		// The id has to exist before the icon's ABOVE rule is added, because that rule refers to
		// the caption by id.
		emptyTextView.setId(R.id.id_download_empty);
		emptyTextView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams) emptyTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		((RelativeLayout.LayoutParams) emptyTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		emptyTextView.setGravity(Gravity.CENTER);
		emptyTextView.setText(context.getString(R.string.downloading_empty));
		// Size 12 is in scaled pixels, the TextView default unit.
		emptyTextView.setTextSize(12);
		emptyTextView.setTextColor(Color.parseColor("#FF999999"));

		iconView = new ImageView(context);
		// Because ABOVE fixes the icon's bottom edge, RelativeLayout applies CENTER_IN_PARENT to
		// it only horizontally, so the icon sits just over the caption rather than on top of it.
		iconView.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 150), Util.dipToPixel(context, 90)));
		((LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		((LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		((LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.ABOVE, emptyTextView.getId());
		((LayoutParams) iconView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 15);
		iconView.setImageResource(R.drawable.icon_download_empty);

		// Adding order only sets drawing order; positions come from the layout rules.
		this.addView(iconView);
		this.addView(emptyTextView);
	}

	public void setText(String text){
		// Null or empty text is ignored, so the default downloading_empty caption stays.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		emptyTextView.setText(text);
	}
}
