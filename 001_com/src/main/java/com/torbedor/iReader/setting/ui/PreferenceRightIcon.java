/*
 * Shows a plain preference row with a title, summary, right-hand icon, divider line and a red-dot
 * marker. Values come from PreferenceCustom attributes or the setters and are cached in fields.
 * They are copied into the views each time onBindView binds the row, so setters called before
 * binding only update the cache. After binding, an optional BindListener is called so outside code
 * can adjust the freshly bound views.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.ZyCompatTextView;

public class PreferenceRightIcon extends Preference {

	Context context;
	public BindListener listener;
	private View contentView, lineView, redPointView;
	private ZyCompatTextView titleView;
	private TextView summaryView;
	private ImageView iconView;
	private int iconRes;
	private String titleText, summaryText;
	private boolean lineVisible, redPointVisible;

	public PreferenceRightIcon(android.content.Context context) {
		this(context, null);
	}

	public PreferenceRightIcon(android.content.Context context, android.util.AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreferenceRightIcon(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Only attributes present in the XML are visited. When the icon attribute is present but
		// does not resolve to a resource, the right-arrow drawable is used.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, 0);
		int indexCount = a.getIndexCount();
		for (int i = 0; i < indexCount; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
				case 0: // icon
					iconRes = a.getResourceId(attr, R.drawable.setting_right_arrow);
					break;
				case 1: // title
					titleText = a.getString(attr);
					break;
				case 4: // summary
					summaryText = a.getString(attr);
					break;
				case 3: // divider line visibility
					lineVisible = a.getBoolean(attr, false);
					break;
			}
		}
		a.recycle();
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		setLayoutResource(R.layout.preference_right_icon);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		contentView = view.findViewById(R.id.item_content);
		titleView = (ZyCompatTextView) view.findViewById(R.id.item_title);
		summaryView = (TextView) view.findViewById(R.id.item_summary);
		iconView = (ImageView) view.findViewById(R.id.item_icon);
		lineView = view.findViewById(R.id.item_line);
		redPointView = view.findViewById(R.id.item_red_point);

		// Fields are pushed into the new views in a fixed order before the listener runs, so the
		// listener sees the row already in its configured state.
		setTitleText(titleText);
		setSummaryText(summaryText);
		setIconRes(iconRes);
		setLineVisible(lineVisible);
		setRedPointVisible(redPointVisible);
		if (listener != null) {
			listener.onBind();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
	}

	/**
	 * Empty text is ignored and the previous title is kept. The view is updated only once bound.
	 */
	public void setTitleText(String text) {
		if (!TextUtils.isEmpty(text)) {
			titleText = text;
			if (titleView != null)
				titleView.setText(titleText);
		}
	}

	public void setSummaryText(String text) {
		if (!TextUtils.isEmpty(text)) {
			summaryText = text;
			if (summaryView != null)
				summaryView.setText(summaryText);
		}
	}

	public void setIconRes(int resId) {
		iconRes = resId;
		if (iconView != null)
			iconView.setImageResource(iconRes);
	}

	public void setLineVisible(boolean visible) {
		lineVisible = visible;
		if (lineView != null) {
			if (lineVisible)
				lineView.setVisibility(View.VISIBLE);
			else
				lineView.setVisibility(View.GONE);
		}
	}

	/**
	 * Red-dot visibility has no XML attribute, so it stays false until this is called and is
	 * applied as GONE at bind time. GONE also removes the dot from layout.
	 */
	public void setRedPointVisible(boolean visible) {
		redPointVisible = visible;
		if (redPointView != null) {
			if (redPointVisible)
				redPointView.setVisibility(View.VISIBLE);
			else
				redPointView.setVisibility(View.GONE);
		}
	}

	public boolean isRedPointVisible() {
		return redPointVisible;
	}

	/**
	 * Forwards to super and also stores the text through setTitleText, keeping the superclass
	 * title and the custom title view in step.
	 */
	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
		setTitleText(text.toString());
	}

	@Override
	public void setSummary(CharSequence text) {
		super.setSummary(text);
		setSummaryText(text.toString());
	}

	/**
	 * Besides the superclass state, the title view is enabled or disabled too. An unbound row only
	 * updates the superclass.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(titleView != null)
		titleView.setEnabled(enabled);
	}

	/**
	 * Has an effect only after binding. The colour is not cached, so onBindView does not reapply
	 * it.
	 */
	public void setTitleColor(int color){
		if(titleView !=null){
			titleView.setTextColorForce(color);
		}
	}

	/**
	 * Called at the end of each onBindView, once the views are filled.
	 */
	interface BindListener {
		void onBind();
	}

	public void setListener(BindListener listener) {
		this.listener = listener;
	}

}
