/*
 * Hosts five seek bars that let the reader tune line spacing, paragraph spacing, top and bottom
 * margins and side padding for the style identified by customSummary.thumbPath. The bar values are
 * integer steps: paddings are hundredths and spacings are tenths of the stored float settings.
 * Each drag goes through adjust, which caches the value, writes all five values into the style's
 * LayoutSettings and StyleSettings, and forwards the event. Closing copies the cached values into
 * the user store only when the changed flag is set. Reset reloads the bars from that store.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.LayoutSettings;
import com.torbedor.iReader.read.Config.StyleSettings;
import com.torbedor.iReader.read.Config.SortableItem;
import com.torbedor.iReader.read.Config.UserThemeSettings;
import com.torbedor.iReader.tools.DisplayUtil;

public class WindowReadCustomDistance extends WindowBase implements ListenerSeek {
	/**
	 * Outside listener that receives every onSeek and adjust event after this window has handled
	 * it; it may be null.
	 */
	private ListenerSeek seekListener;
	private Runnable resetListener;
	private ImageView backView;
	private View resetView;
	public  Line_SeekBar    mLineLine_SeekBar;
	public  Line_SeekBar    mDuanLine_SeekBar;
	public  Line_SeekBar    mUpLine_SeekBar;
	public  Line_SeekBar    mBottomLine_SeekBar;
	public  Line_SeekBar    mLRLine_SeekBar;

	private float lineDistance;
	private float duanDistance;
	private float upDistance;
	private float bottomDistance;
	private float lrDistance;

	/**
	 * Until setInited(true) is called, adjust ignores drags, so seek events raised while the bars
	 * are being set up do not overwrite the style.
	 */
	private boolean inited = false;
	/**
	 * Marks that the cached distances must be written to the user store when the window closes.
	 */
	private boolean changed = false;
	/**
	 * Must be set before build when the user store has no top padding, and before any adjust;
	 * isUseStyleDefault and applyDistances read its thumbPath.
	 */
	private SortableItem customSummary;

	public WindowReadCustomDistance(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public WindowReadCustomDistance(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public WindowReadCustomDistance(Context context) {
		super(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void build(int Orientation_Screens) {
		super.build(Orientation_Screens);
		this.enableAnimation();
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.pop_read_distance_custom, null);
		// Indices 0 and 2 of the screen padding are applied to the left and right sides; top and
		// bottom padding are set to zero.
		v.setPadding(DisplayUtil.getScreenPadding()[0],0,DisplayUtil.getScreenPadding()[2],0);
		mLineLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_line);
		mDuanLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_duan);
		mUpLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_up);
		mBottomLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_bottom);
		mLRLine_SeekBar = (Line_SeekBar) v.findViewById(R.id.read_lr);
		backView = (ImageView) v.findViewById(R.id.iv_back);
		resetView = v.findViewById(R.id.tv_reset);

		addButtom(v);

		backView.setOnClickListener(new View.OnClickListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onClick(View v) {
				close();
			}
		});
		resetView.setOnClickListener(new View.OnClickListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onClick(View v) {
				UserThemeSettings userSettings = ConfigMgr.getInstance().getConfig_UserStore();
				// With no saved top padding there is nothing to restore, so reset does nothing;
				// build disables the button in that case.
				if (!userSettings.hasPaddingTop()) return;
				// Stored paddings are fractions, so multiplying by 100 gives bar steps; for
				// example 0.05 becomes step 5.
				float u = userSettings.paddingTop * 100;
				float b = userSettings.paddingTopLast * 100;
				float lr = userSettings.paddingLeft * 100;
				// Math.rint rounds to the nearest step, so a float such as 4.9999 becomes 5 rather
				// than being cut down to 4.
				int up = (int) Math.rint(u);
				int bottom = (int) Math.rint(b);
				int leftright = (int) Math.rint(lr);

				float line = userSettings.lineSpace * 10;
				float sect = userSettings.sectSpace * 10;
				int iline = (int) Math.rint(line);
				int isect = (int) Math.rint(sect);
				// Each bar gets a new maximum derived from the static layout and style scales, a
				// minimum of 0 and a step of 1.
				setLRDistance((int) (LayoutSettings.largePadding * 100), 0, 1, leftright);
				setUpDistance((int) (LayoutSettings.largeMargin * 100), 0, 1, up);
				setBottomDistance((int) (LayoutSettings.largeMargin * 100), 0, 1, bottom);
				setLineDistance((int) (StyleSettings.fontScale * 10), 0, 1, iline);
				setDuanDistance((int) (StyleSettings.lineHeightScale * 10), 0, 1, isect);
				if (resetListener != null) {
					resetListener.run();
				}
				APP.showToast("设置成功");
			}
		});
		mLineLine_SeekBar.setListenerSeek(this);
		mDuanLine_SeekBar.setListenerSeek(this);
		mLRLine_SeekBar.setListenerSeek(this);
		mUpLine_SeekBar.setListenerSeek(this);
		mBottomLine_SeekBar.setListenerSeek(this);
		// Reset is only enabled when the user store already holds saved distances.
		if (ConfigMgr.getInstance().getConfig_UserStore().hasPaddingTop()) {
			resetView.setEnabled(true);
		} else {
			resetView.setEnabled(false);
			// With no saved distances and the custom style in use, changed is set so that closing
			// saves the current values even without a drag.
			if (isUseStyleDefault()) {
				changed = true;
			}
		}
	}

	public void setCustomSummary(SortableItem summary) {
		customSummary = summary;
	}

	public SortableItem getCustomSummary() {
		return customSummary;
	}

	/**
	 * Compares the reader's active style name with the custom summary's thumbPath.
	 */
	private boolean isUseStyleDefault() {
		return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customSummary.thumbPath);
	}

	public void setListenerSeek(ListenerSeek li) {
		seekListener = li;
	}

	/**
	 * Caches the progress value and re-initialises the bar; the other four setters follow the same
	 * steps for their own bar and field.
	 */
	public void setLineDistance(int max, int min, int increase, int mProgress) {
		lineDistance = mProgress;
		Aliquot start = new Aliquot(0, 0, 0);
		Aliquot end = new Aliquot(0, 0, 0);
		// The start and end markers carry -increase and +increase, the step passed to initSeek
		// with the range.
		start.mAliquotValue = -increase;
		end.mAliquotValue = increase;
		mLineLine_SeekBar.initSeek(max, min, mProgress, start, end, false);
	}

	public void setDuanDistance(int max, int min, int increase, int mProgress) {
		duanDistance = mProgress;
		Aliquot start = new Aliquot(0, 0, 0);
		Aliquot end = new Aliquot(0, 0, 0);
		start.mAliquotValue = -increase;
		end.mAliquotValue = increase;
		mDuanLine_SeekBar.initSeek(max, min, mProgress, start, end, false);
	}

	public void setUpDistance(int max, int min, int increase, int mProgress) {
		upDistance = mProgress;
		Aliquot start = new Aliquot(0, 0, 0);
		Aliquot end = new Aliquot(0, 0, 0);
		start.mAliquotValue = -increase;
		end.mAliquotValue = increase;
		mUpLine_SeekBar.initSeek(max, min, mProgress, start, end, false);
	}

	public void setBottomDistance(int max, int min, int increase, int mProgress) {
		bottomDistance = mProgress;
		Aliquot start = new Aliquot(0, 0, 0);
		Aliquot end = new Aliquot(0, 0, 0);
		start.mAliquotValue = -increase;
		end.mAliquotValue = increase;
		mBottomLine_SeekBar.initSeek(max, min, mProgress, start, end, false);
	}

	public void setLRDistance(int max, int min, int increase, int mProgress) {
		lrDistance = mProgress;
		Aliquot start = new Aliquot(0, 0, 0);
		Aliquot end = new Aliquot(0, 0, 0);
		start.mAliquotValue = -increase;
		end.mAliquotValue = increase;
		mLRLine_SeekBar.initSeek(max, min, mProgress, start, end, false);
	}

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	@Override
	public void onSeek(View v, int max, int now) {
		if (seekListener != null)
			seekListener.onSeek(v, max, now);
	}

	@Override
	public void adjust(View v, int max, int now) {
		// Events raised before setInited(true) are dropped, with no caching, applying or
		// forwarding.
		if (!inited) return;
		if (v == mLineLine_SeekBar) {
			lineDistance = mLineLine_SeekBar.getCurrentValue();
		} else if (v == mDuanLine_SeekBar) {
			duanDistance = mDuanLine_SeekBar.getCurrentValue();
		} else if (v == mUpLine_SeekBar) {
			upDistance = mUpLine_SeekBar.getCurrentValue();
		} else if (v == mBottomLine_SeekBar) {
			bottomDistance = mBottomLine_SeekBar.getCurrentValue();
		} else if (v == mLRLine_SeekBar) {
			lrDistance = mLRLine_SeekBar.getCurrentValue();
		}
		// Applies all five cached values, not only the one that moved, to the style's loaded
		// settings.
		applyDistances();
		// changed is only set when an outside listener exists, so without one a drag is not saved
		// on close.
		if (seekListener != null) {
			seekListener.adjust(v, max, now);
			changed = true;
		}
	}

	public void setOnResetListener(Runnable listener) {
		resetListener = listener;
	}

	@Override
	public void onCloseAnimation() {
		// Saving happens before the parent's close handling runs.
		if (changed) {
			saveDistances();
		}
		super.onCloseAnimation();
	}

	private void saveDistances() {
		UserThemeSettings userSettings = ConfigMgr.getInstance().getConfig_UserStore();
		// Divides back to stored units; for example line step 12 becomes 1.2 and top step 5
		// becomes 0.05.
		userSettings.setLineSpace(lineDistance / 10f);
		userSettings.setSectSpace(duanDistance / 10f);
		userSettings.setPaddingTop(upDistance / 100f);
		userSettings.setPaddingTopLast(bottomDistance / 100f);
		userSettings.setPaddingLeft(lrDistance / 100f);
	}

	private void applyDistances() {
		// Layout and style are loaded by the custom summary's thumbPath, with 0 passed as the
		// second argument to loadLayout.
		LayoutSettings layoutSettings = LayoutSettings.loadLayout(customSummary.thumbPath, 0);
		StyleSettings styleSettings = StyleSettings.loadStyle(customSummary.thumbPath);
		layoutSettings.setHorizontalPadding(lrDistance / 100f);
		layoutSettings.setTopPadding(upDistance / 100f);
		layoutSettings.setBottomPadding(bottomDistance / 100f);
		styleSettings.setLineSpace(lineDistance / 10f);
		styleSettings.setSectSpace(duanDistance / 10f);
	}
}
