/*
 * Draws one bottom-navigation tab: a themed icon pair (normal and selected) centered above a text
 * label, with an optional dot on the icon's top-right corner. setSelected starts a
 * ProgressAnimation whose applyTransformation writes animationProgress (0 to 1) and invalidates
 * the view. onDraw reads that value to fade from the normal icon to the selected one and, when the
 * theme enables animation, calls drawTabIcon to draw a moving overlay piece on top, taken from
 * iconDrawable. setTopIconResId must run before the first draw with a label, because onDraw uses
 * both iconDrawables entries without a null check. onThemeChanged reloads drawables, tints, colors
 * and icon size from ThemeManager.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class MainTabItemView extends View implements OnThemeChangedListener {
	private Paint textPaint = new Paint();
	private Paint redPointPaint = new Paint();
	private Paint bgPaint;
	/**
	 * Overlay piece that drawTabIcon animates on top of the selected icon; chosen per tab by
	 * updateIcons.
	 */
	private Drawable iconDrawable;
	/**
	 * Second overlay piece, loaded only for tab 2 in free mode; drawTabIcon draws it in the
	 * lower-left quarter of the icon.
	 */
	private Drawable iconDrawableBottom;
	/**
	 * Index 0 is the normal icon and index 1 the selected icon; onDraw picks by the selected flag.
	 */
	private Drawable[] iconDrawables = new Drawable[2];
	private Rect textRect = new Rect();
	private Rect iconRect = new Rect();
	/**
	 * Same indexing as iconDrawables: element 0 is used for unselected text and tint, element 1
	 * for selected.
	 */
	private int[] iconColors = new int[2];
	private Rect tempRect1 = new Rect();
	private Rect tempRect2 = new Rect();
	private String bottomText;
	private boolean selected;
	private boolean redPointShow;
	private ProgressAnimation progressAnimation;
	/**
	 * Tab kind, 0 to 4; chooses the artwork in updateIcons and setTopIconResId and the overlay
	 * motion in drawTabIcon.
	 */
	private int tabType;
	/**
	 * Only setSelected and ProgressAnimation write this; onDraw and drawTabIcon derive every fade,
	 * scale and offset from it.
	 */
	private float animationProgress = 0;
	/**
	 * Sizes converted once from dp to pixels at construction; drawTabIcon uses them as offsets and
	 * bar sizes measured from iconRect.
	 */
	private int bounceOffset = Util.dipToPixel(getContext(), 2);
	private int textGap = Util.dipToPixel(getContext(), 3);
	private int barTop = Util.dipToPixel(getContext(), 6);
	private int barWidth = Util.dipToPixel(getContext(), 8);
	private int barSlideWidth = Util.dipToPixel(getContext(), 10.6f);
	private int barHeight = Util.dipToPixel(getContext(), 11);
	private int iconInset = Util.dipToPixel(getContext(), 14);
	private int redPointOffsetY = Util.dipToPixel(getContext(), 2.7f);
	private int barGap = Util.dipToPixel(getContext(), 3.7f);
	private int iconOffsetX = Util.dipToPixel(getContext(), 4.3f);
	private int iconOffsetY = Util.dipToPixel(getContext(), 4.7f);
	private int iconBottomInset = Util.dipToPixel(getContext(), 5.7f);
	private int barOffsetX = Util.dipToPixel(getContext(), 6.2f);
	private int iconBottomOffset = Util.dipToPixel(getContext(), 5.0f);
	/**
	 * Comes from the theme's shelf_tab_is_anim flag; when false, no fade alpha is set and
	 * drawTabIcon is skipped.
	 */
	private boolean animEnabled = true;
	private int iconSize;
	/**
	 * Kept so onThemeChanged can rebuild the icon pair without the caller passing the ids again.
	 */
	private int normalIconResId;
	private int selectedIconResId;
	/**
	 * Starts true, so tab 2 gets the two-piece overlay from the first updateIcons call made during
	 * construction.
	 */
	private boolean freeMode = true;

	public MainTabItemView(Context context, int tabType) {
		super(context);
		this.tabType = tabType;
		// tabType is assigned before this call because updateIcons switches on it.
		initViews();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void initViews() {
		setClickable(true);
		
		iconColors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
		// Selected color depends on whether the theme reports itself as wood-style.
		iconColors[1] = ThemeManager.getInstance().getColor(ThemeManager.getInstance().getBoolean(R.bool.is_wood) ? R.color.theme_color_tab_select : R.color.theme_title_color);
		textPaint.setTextSize(Util.dipToPixel2(getContext(), 11));
		textPaint.setAntiAlias(true);
		redPointPaint.setColor(getResources().getColor(R.color.color_common_text_accent));
		redPointPaint.setAntiAlias(true);
		// Icon edge length in pixels; onDraw centers a square of this size horizontally.
		iconSize = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_tab_size);
		bgPaint = new Paint();
		bgPaint.setColor(iconColors[0]);
		animEnabled = ThemeManager.getInstance().getBoolean(R.bool.shelf_tab_is_anim);
		// Loads only the overlay drawables; the icon pair stays null until setTopIconResId.
		updateIcons();
	}

	/**
	 * Picks the overlay drawable that drawTabIcon animates. For tabs 2 and 4, when the theme mode
	 * is 4, a theme path containing one of the listed name substrings swaps in matching artwork,
	 * and the first matching branch wins. A tabType outside 0 to 4 leaves iconDrawable unchanged.
	 */
	private void updateIcons() {
		switch (tabType) {
			case 0:
				iconDrawable = ThemeManager.getInstance().getDrawable(
						R.drawable.book_shelf_main_tab_bookshelf_icon);
				break;
			case 1:
				iconDrawable = ThemeManager.getInstance().getDrawable(
						R.drawable.book_shelf_main_tab_online_icon);
				break;
			case 2:
				// Free mode needs two pieces, a top part and a bottom part, because drawTabIcon
				// scales them as separate quadrants.
				if (freeMode) {
					iconDrawable = ThemeManager.getInstance().getDrawable(
							R.drawable.book_shelf_main_tab_classify_t_icon);
					iconDrawableBottom = ThemeManager.getInstance().getDrawable(
							R.drawable.book_shelf_main_tab_classify_b_icon);
					// An empty path skips all substitutions and keeps the default classify pieces.
					String path = ThemeManager.getInstance().getThemePath();
					if (!TextUtils.isEmpty(path)){
						if (ThemeManager.getInstance().getThemeMode() == 4 && !TextUtils.isEmpty(path)) {
							if (path.contains("经典木纹") || path.contains("原木简约")){
								iconDrawable = ThemeManager.getInstance().getDrawable(
										R.drawable.book_shelf_main_tab_classify_t_icon_mu);
								iconDrawableBottom = ThemeManager.getInstance().getDrawable(
										R.drawable.book_shelf_main_tab_classify_b_icon_mu);
								
							}else if (path.contains("青蓝")){
								iconDrawable = ThemeManager.getInstance().getDrawable(
										R.drawable.book_shelf_main_tab_classify_t_icon_lan);
								iconDrawableBottom = ThemeManager.getInstance().getDrawable(
										R.drawable.book_shelf_main_tab_classify_b_icon_lan);
								
							}else if (path.contains("2018新春")){
								iconDrawable = ThemeManager.getInstance().getDrawable(
										R.drawable.book_shelf_main_tab_classify_t_icon_chun);
								iconDrawableBottom = ThemeManager.getInstance().getDrawable(
										R.drawable.book_shelf_main_tab_classify_b_icon_chun);
								
							}
						}
					}
					} else {
					// Non-free tab 2 uses a single piece, so iconDrawableBottom keeps whatever it
					// held before.
					iconDrawable = ThemeManager.getInstance().getDrawable(
							R.drawable.book_shelf_main_tab_vip_icon);
					String path = ThemeManager.getInstance().getThemePath();
					if (ThemeManager.getInstance().getThemeMode() == 4 && !TextUtils.isEmpty(path)) {
						if (path.contains("经典木纹") || path.contains("原木简约")){
							iconDrawable = ThemeManager.getInstance().getDrawable(
									R.drawable.book_shelf_main_tab_vip_icon_mu);
							
						}else if (path.contains("青蓝")){
							iconDrawable = ThemeManager.getInstance().getDrawable(
									R.drawable.book_shelf_main_tab_vip_icon_lan);
							
						}else if (path.contains("2018新春")){
							iconDrawable = ThemeManager.getInstance().getDrawable(
									R.drawable.book_shelf_main_tab_vip_icon_chun);
							
						}else if (path.contains("2019新春")){
							iconDrawable = ThemeManager.getInstance().getDrawable(
									R.drawable.book_shelf_main_tab_cartoon_icon);
							
						}
					}
				}
				break;
			case 4:
				iconDrawable = ThemeManager.getInstance().getDrawable(
						R.drawable.book_shelf_main_tab_voice_icon);
				String path = ThemeManager.getInstance().getThemePath();
				if (ThemeManager.getInstance().getThemeMode() == 4 && !TextUtils.isEmpty(path)) {
					if (path.contains("经典木纹") || path.contains("原木简约")){
						iconDrawable = ThemeManager.getInstance().getDrawable(
								R.drawable.book_shelf_main_tab_voice_icon_mu);
						
					}else if (path.contains("青蓝")){
						iconDrawable = ThemeManager.getInstance().getDrawable(
								R.drawable.book_shelf_main_tab_voice_icon_lan);
						
					}else if (path.contains("2018新春")){
						iconDrawable = ThemeManager.getInstance().getDrawable(
								R.drawable.book_shelf_main_tab_voice_icon_chun);
						
					}
				}
				break;
			case 3:
				iconDrawable = ThemeManager.getInstance().getDrawable(
						R.drawable.book_shelf_main_tab_mine_icon);
				break;
		}
	}

	/**
	 * Each selection restarts the progress from 0, so reselecting an already selected tab replays
	 * the effect. Durations depend on the tab: 700 ms for tab 0, 1200 ms for non-free tab 2 (its
	 * bounce has four phases), and 500 ms otherwise.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			if (animEnabled) {
				if (progressAnimation == null) {
					progressAnimation = new ProgressAnimation();
				}
				// Cancels any running progress animation so the new one starts cleanly instead of
				// two animations writing animationProgress.
				clearAnimation();
				if (tabType == 0)
					progressAnimation.setDuration(700);
				else if (tabType == 2 && !freeMode)
					progressAnimation.setDuration(1200);
				else
					progressAnimation.setDuration(500);
				startAnimation(progressAnimation);

			} else {
				if (progressAnimation == null) {
					progressAnimation = new ProgressAnimation();
				}
				clearAnimation();
				progressAnimation.setDuration(300);
				startAnimation(progressAnimation);
			}
		} else {
			// Resetting to 0 makes onDraw draw only the normal icon right away rather than waiting
			// for an animation to finish.
			clearAnimation();
			animationProgress = 0;
		}
		this.selected = selected;
		invalidate();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Stores the ids for onThemeChanged, then resolves the icon pair. Free tab 2 in theme mode 4
	 * uses classify artwork. Other tab 2 or tab 4 cases in mode 4 use vip or voice artwork, chosen
	 * by tab. When no name substring matches, the given ids are used as they are.
	 */
	public void setTopIconResId(int resIdNor, int resIdSel) {
		normalIconResId = resIdNor;
		selectedIconResId = resIdSel;
		if (tabType == 4 || tabType == 2){
			String path = ThemeManager.getInstance().getThemePath();
			if (!TextUtils.isEmpty(path) && ThemeManager.getInstance().getThemeMode() == 4 && freeMode && tabType == 2 ) {
				int nor = resIdNor;
				int sel = resIdSel;
				if (path.contains("经典木纹") || path.contains("原木简约")){
					nor = R.drawable.main_tab_icon_classify_n_new_mu;
					sel = R.drawable.main_tab_icon_classify_p_new_mu;
				} else if (path.contains("青蓝")){
					nor = R.drawable.main_tab_icon_classify_n_new_lan;
					sel = R.drawable.main_tab_icon_classify_p_new_lan;
				} else if (path.contains("2018新春")){
					nor = R.drawable.main_tab_icon_classify_n_new_chun;
					sel = R.drawable.main_tab_icon_classify_p_new_chun;
				}
					
					iconDrawables[0] = ThemeManager.getInstance().getDrawable(nor);
					iconDrawables[1] = ThemeManager.getInstance().getDrawable(sel);
			}else {
				if (ThemeManager.getInstance().getThemeMode() == 4 && !TextUtils.isEmpty(path)) {
					int nor = resIdNor;
					int sel = resIdSel;
					if (path.contains("经典木纹") || path.contains("原木简约")){
						nor = tabType == 4?R.drawable.main_tab_icon_voice_n_new_mu:R.drawable.main_tab_icon_vip_n_new_mu;
						sel = tabType == 4?R.drawable.main_tab_icon_voice_p_new_mu:R.drawable.main_tab_icon_vip_p_new_mu;
					} else if (path.contains("青蓝")){
						nor = tabType == 4?R.drawable.main_tab_icon_voice_n_new_lan:R.drawable.main_tab_icon_vip_n_new_lan;
						sel = tabType == 4?R.drawable.main_tab_icon_voice_p_new_lan:R.drawable.main_tab_icon_vip_p_new_lan;
					} else if (path.contains("2018新春")){
						nor = tabType == 4?R.drawable.main_tab_icon_voice_n_new_chun:R.drawable.main_tab_icon_vip_n_new_chun;
						sel = tabType == 4?R.drawable.main_tab_icon_voice_p_new_chun:R.drawable.main_tab_icon_vip_p_new_chun;
					} else if (path.contains("2019新春")) {
						if (tabType == 2){
							nor = R.drawable.main_tab_icon_cartoon_n_new;
							sel = R.drawable.main_tab_icon_cartoon_p_new;
						}
					}
					iconDrawables[0] = ThemeManager.getInstance().getDrawable(nor);
					iconDrawables[1] = ThemeManager.getInstance().getDrawable(sel);
				}else {
					iconDrawables[0] = ThemeManager.getInstance().getDrawable(resIdNor);
					iconDrawables[1] = ThemeManager.getInstance().getDrawable(resIdSel);
				}
			}
		}else {
			iconDrawables[0] = ThemeManager.getInstance().getDrawable(resIdNor);
			iconDrawables[1] = ThemeManager.getInstance().getDrawable(resIdSel);
		}
		// Tints only when the theme is neither wood-style nor default. SRC_ATOP keeps each icon's
		// shape and replaces its color with the normal or selected color.
		if (!ThemeManager.getInstance().getBoolean(R.bool.is_wood) && !ThemeManager.getInstance().isDefaultTheme()) {
			iconDrawables[0].setColorFilter(iconColors[0], PorterDuff.Mode.SRC_ATOP);
			iconDrawables[1].setColorFilter(iconColors[1], PorterDuff.Mode.SRC_ATOP);
		}
		invalidate();
	}

	public void setBottomText(String bottomText) {
		this.bottomText = bottomText;
		invalidate();
	}

	public void setRedPointShow(boolean redPointShow) {
		this.redPointShow = redPointShow;
		invalidate();
	}

	public boolean isRedPointShow() {
		return redPointShow;
	}

	/**
	 * Skips the redraw when the pressed state does not change.
	 */
	@Override
	public void setPressed(boolean pressed) {
		if (isPressed() == pressed) {
			return;
		}
		super.setPressed(pressed);
		invalidate();
	}

	/**
	 * Layout example: width 200, height 100, iconSize 50, label height 12 and textGap 6 give an
	 * iconRect of left 75, top (100-50-12-6)/2=16, right 125 and bottom 66. With a font ascent of
	 * -20, the label baseline is 66+6+20=92.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Returns early until a label has been set.
		if ((iconDrawables.length == 0) || (bottomText == null)) {
			return;
		}
		boolean isFree = freeMode && tabType == 2;
		int textColor = iconColors[selected ? 1 : 0];
		Drawable iconDrawable = iconDrawables[selected ? 1 : 0];
		textPaint.getTextBounds(bottomText, 0, bottomText.length(), textRect);
		iconRect.left = (getWidth() - iconSize) / 2;
		iconRect.top = (getHeight() - iconSize - textRect.height() - textGap) / 2;
		iconRect.right = (getWidth() - iconSize) / 2 + iconSize;
		iconRect.bottom = iconRect.top + iconSize;
		//分类时，底部图标的渐变放在drawTabIcon中
		if ((animEnabled && (animationProgress < 1) && !isFree)
				|| (animationProgress == 0)) {
			Drawable iconDrawableNor = iconDrawables[0];
			iconDrawableNor.setBounds(iconRect);
			iconDrawableNor.setAlpha(255);
			iconDrawableNor.draw(canvas);
		}
		// Tab 2 reaches full alpha much sooner. At progress 0.3, tab 0 gets 0.3*255/0.6=127, while
		// tab 2 passes 0.17 and gets 255.
		float firstHalf = (tabType == 2) ? 0.17f : 0.6f;
		int alpha = 0;
		if ((animationProgress > firstHalf)) {
			alpha = 255;
		} else {
			alpha = (int) (animationProgress * 255 / firstHalf);
			if (alpha > 255) {
				alpha = 255;
			}
		}
		//分类时，底部图标的渐变放在drawTabIcon中
		if (animEnabled && !isFree) {
			iconDrawable.setAlpha(alpha);
		}
		if (animationProgress > 0) {
			if (animEnabled) {
				iconDrawable.setBounds(iconRect);
				iconDrawable.draw(canvas);
			} else {
				canvas.save();
				iconDrawable.setBounds(iconRect);
				iconDrawable.draw(canvas);
				canvas.restore();
			}
		}
		// Drawn after the selected icon so the overlay piece paints on top of it.
		if (animEnabled) {
			drawTabIcon(canvas);
		}
		textRect.left = (getWidth() - textRect.width()) / 2;
		textRect.top = (int) (iconRect.bottom + textGap - textPaint.ascent());
		// Non-free tab 2 in the default theme uses a fixed label color when selected instead of
		// iconColors[1].
		if (selected && tabType == 2 && ThemeManager.getInstance().isDefaultTheme() && !freeMode) {
			textPaint.setColor(Color.parseColor("#FFCCA872"));
		} else {
			textPaint.setColor(textColor);
		}
		LOG.E("mainTabChildLeft","child onDraw getWidth = "+getWidth()+"-------mRectBottonText.left  = "+textRect.left);
		canvas.drawText(bottomText, textRect.left, textRect.top, textPaint);
		if (redPointShow) {
			// The dot is centered on the icon's top-right corner, with a radius of textGap (3 dp).
			canvas.drawCircle(iconRect.right, iconRect.top, textGap, redPointPaint);

		}

	}

	/**
	 * Maps animationProgress to a per-tab local percent, where a value of 0 or below means the
	 * piece is not drawn yet. Each case sets the bounds of the shared overlay drawable and draws
	 * it on top of the icon. Canvas transforms are wrapped in save and restore so they do not
	 * reach the label drawn afterwards.
	 */
	private void drawTabIcon(Canvas canvas) {
		Drawable iconDrawable = this.iconDrawable;
		switch (tabType) {
			case 0:
				// The first bar grows from progress 0.28 to 0.72 and the second from 0.56 to 1.0.
				// At 0.5, the first bar is (0.5-0.28)/0.44=0.5 of barWidth wide, and the second is
				// negative and skipped.
				float copyTextPercent = (animationProgress - 0.28f) / 0.44f;
				float toptextPercent = (animationProgress - 0.56f) / 0.44f;
				if (copyTextPercent > 1) {
					copyTextPercent = 1;
				}
				if (toptextPercent > 1) {
					toptextPercent = 1;
				}
				Rect tempRect = new Rect();
				tempRect.left = iconRect.left + textGap;
				tempRect.top = iconRect.top + barTop;
				tempRect.right = (int) (tempRect.left + barWidth
						* (copyTextPercent));
				tempRect.bottom = tempRect.top + textGap;
				if (copyTextPercent > 0) {
					iconDrawable.setBounds(tempRect);
					iconDrawable.draw(canvas);
				}
				tempRect.right = (int) (tempRect.left + barWidth
						* (toptextPercent));
				// The second bar sits barGap below the first, and both are textGap tall.
				tempRect.top += barGap;
				tempRect.bottom = tempRect.top + textGap;
				if (toptextPercent > 0) {
					iconDrawable.setBounds(tempRect);
					iconDrawable.draw(canvas);
				}
				break;
			case 1:
				// The bar grows downward from progress 0.4. At 0.7 the percent is 0.5, so the bar
				// is half of barHeight.
				float shootingPercent = (animationProgress - 0.4f) / 0.6f;
				Rect tempRect1 = new Rect();
				tempRect1.left = iconRect.left + iconOffsetX;
				tempRect1.right = tempRect1.left + barWidth;
				tempRect1.top = iconRect.top + redPointOffsetY;
				tempRect1.bottom = (int) (tempRect1.top + barHeight
						* shootingPercent);
				if (shootingPercent > 0) {
					iconDrawable.setBounds(tempRect1);
					iconDrawable.draw(canvas);
				}
				break;
			case 2: {
				if (!freeMode) {
					if (animationProgress > 0) {
						// Motion starts at progress 0.17 and spans the remaining 0.83. Before
						// that, the piece is drawn at its resting position.
						float shootingPercent2 = (animationProgress - 0.17f) / 0.83f;
						tempRect1 = new Rect();
						tempRect1.bottom = iconRect.bottom
								- iconBottomOffset;
						tempRect1.left = iconRect.left + barOffsetX;
						tempRect1.top = tempRect1.bottom - barHeight;
						tempRect1.right = tempRect1.left + barSlideWidth;
						Canvas shootingcanvas = canvas;
						shootingcanvas.save();
						if (shootingPercent2 > 0) {
							// The bounce has four phases: rise to bounceOffset by 0.1, fall back
							// by 0.4, rise again by 0.7, settle by 1.0. At 0.25 the offset is
							// bounceOffset*(1-0.15/0.3), which is half the lift.
							if (shootingPercent2 <= 0.1f) {
								shootingcanvas.translate(
										0,
										-bounceOffset * (shootingPercent2 * 10));
							} else if (shootingPercent2 > 0.1f
									&& shootingPercent2 <= 0.4f) {
								shootingcanvas.translate(
										0,
										-bounceOffset
												* (1 - (shootingPercent2 - 0.1f) / 0.3f));
							} else if (shootingPercent2 > 0.4f
									&& shootingPercent2 <= 0.7f) {
								shootingcanvas
										.translate(
												0,
												-bounceOffset
														* ((shootingPercent2 - 0.4f) / 0.3f));
							} else {
								float ratio = (shootingPercent2 - 0.7f) / 0.3f;
								shootingcanvas.translate(0, -bounceOffset
										* (1 - ratio));
							}
						}
						iconDrawable.setBounds(tempRect1);
						iconDrawable.draw(shootingcanvas);
						shootingcanvas.restore();
					}
					break;
				}
				// Two quadrants, iconDrawable top-right and iconDrawableBottom bottom-left, shrink
				// from full size to nothing around the icon center over the first half, then grow
				// back over the second. Alpha follows the scale, so progress 0.25 and 0.75 both
				// give scale 0.5 and alpha 127.
				if (animationProgress > 0) {
					float draw = animationProgress;
					Rect tr1 = new Rect(), tr2 = new Rect();
					tr1.left = iconRect.left + iconRect.width() / 2;
					tr1.top = iconRect.top;
					tr1.right = iconRect.right;
					tr1.bottom = iconRect.top + iconRect.height() / 2;
					canvas.save();
					if (draw <= 0.5f) {
						draw = 1 - draw * 2;
						canvas.scale(draw, draw, iconRect.left + iconRect.width() / 2,
								iconRect.top + iconRect.height() / 2);
						iconDrawable.setAlpha((int) (draw * 255));
						iconDrawableBottom.setAlpha((int) (draw * 255));
					} else {
						draw = (draw - 0.5f) * 2;
						canvas.scale(draw, draw, iconRect.left + iconRect.width() / 2,
								iconRect.top + iconRect.height() / 2);
						iconDrawable.setAlpha((int) (draw * 255));
						iconDrawableBottom.setAlpha((int) (draw * 255));
					}
					iconDrawable.setBounds(tr1);
					iconDrawable.draw(canvas);
					tr2.left = iconRect.left;
					tr2.top = iconRect.top + iconRect.height() / 2;
					tr2.right = iconRect.left + iconRect.width() / 2;
					tr2.bottom = iconRect.bottom;
					iconDrawableBottom.setBounds(tr2);
					iconDrawableBottom.draw(canvas);
					canvas.restore();
				}

				break;
			}
			case 3: {
				// The rectangle's bottom is fixed and its top moves up from progress 0.4, so the
				// piece grows upward. At progress 1 the top rests at iconRect.top plus
				// iconOffsetX.
				float scalePercent = (animationProgress - 0.4f) / 0.6f;
				tempRect1 = new Rect();
				tempRect1.left = iconRect.left + iconOffsetY;
				tempRect1.top = (int) (iconRect.top + iconOffsetX + iconInset
						* (1 - scalePercent));
				tempRect1.right = tempRect1.left + iconInset;
				tempRect1.bottom = iconRect.bottom - iconBottomInset;
				if (scalePercent > 0) {
					iconDrawable.setBounds(tempRect1);
					iconDrawable.draw(canvas);
				}
				break;
			}
			case 4: {
				// A square iconInset on each side scales about its own center from 0 to 1 between
				// progress 0.4 and 1.0; at 0.7 it is drawn at half size.
				float scalePercent = (animationProgress - 0.4f) / 0.6f;
				tempRect1 = new Rect();
				tempRect1.left = iconRect.left + iconOffsetY;
				tempRect1.top = iconRect.top + iconOffsetX;
				tempRect1.right = tempRect1.left + iconInset;
				tempRect1.bottom = tempRect1.top + iconInset;
				if (scalePercent > 0) {
					canvas.save();
					canvas.scale(scalePercent, scalePercent, tempRect1.left
							+ tempRect1.width() / 2, tempRect1.top
							+ tempRect1.height() / 2);
					iconDrawable.setBounds(tempRect1);
					iconDrawable.draw(canvas);
					canvas.restore();
				}
				break;
			}
		}
	}

	/**
	 * Drives only animationProgress and changes no view transform. Animation's default
	 * accelerate-decelerate interpolator shapes the timing. The last value, 1 at the end, stays in
	 * the field until the next setSelected.
	 */
	private class ProgressAnimation extends Animation {

		ProgressAnimation() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
							   int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
										   Transformation t) {
			animationProgress = interpolatedTime;
			// Each frame's invalidate triggers onDraw, which re-reads the new progress.
			invalidate();
		}
	}

	/**
	 * Rebuilds the icon pair from the stored ids with the same theme rules as setTopIconResId,
	 * except that the substring checks are separate ifs, so a later match overrides an earlier
	 * one. In the free tab-2 branch, a path containing the last substring restores the stored ids.
	 * Colors are reloaded before tinting so new drawables get the current theme's colors.
	 */
	@Override
	public void onThemeChanged(boolean fromNight) {
		// Read once and used both for the selected color and to decide whether to tint.
		boolean isWood = ThemeManager.getInstance().getBoolean(R.bool.is_wood);
		if (tabType == 4 || tabType == 2){
			String path = ThemeManager.getInstance().getThemePath();
			if (!TextUtils.isEmpty(path) && ThemeManager.getInstance().getThemeMode() == 4 && freeMode && tabType == 2 ) {
				int nor = this.normalIconResId;
				int sel = this.selectedIconResId;
				if (path.contains("经典木纹") || path.contains("原木简约")){
					nor = R.drawable.main_tab_icon_classify_n_new_mu;
					sel = R.drawable.main_tab_icon_classify_p_new_mu;
				}
				if (path.contains("青蓝")){
					nor = R.drawable.main_tab_icon_classify_n_new_lan;
					sel = R.drawable.main_tab_icon_classify_p_new_lan;
				}
				if (path.contains("2018新春")){
					nor = R.drawable.main_tab_icon_classify_n_new_chun;
					sel = R.drawable.main_tab_icon_classify_p_new_chun;
				}
				if (path.contains("2019新春")){
					nor = this.normalIconResId;
					sel = this.selectedIconResId;
				}
					
					iconDrawables[0] = ThemeManager.getInstance().getDrawable(nor);
					iconDrawables[1] = ThemeManager.getInstance().getDrawable(sel);
			}else {
				if (ThemeManager.getInstance().getThemeMode() == 4 && !TextUtils.isEmpty(path)) {
					int nor = this.normalIconResId;
					int sel = this.selectedIconResId;
					if (path.contains("经典木纹") || path.contains("原木简约")){
						nor = tabType == 4?R.drawable.main_tab_icon_voice_n_new_mu:R.drawable.main_tab_icon_vip_n_new_mu;
						sel = tabType == 4?R.drawable.main_tab_icon_voice_p_new_mu:R.drawable.main_tab_icon_vip_p_new_mu;
					}
					if (path.contains("青蓝")){
						nor = tabType == 4?R.drawable.main_tab_icon_voice_n_new_lan:R.drawable.main_tab_icon_vip_n_new_lan;
						sel = tabType == 4?R.drawable.main_tab_icon_voice_p_new_lan:R.drawable.main_tab_icon_vip_p_new_lan;
					}
					if (path.contains("2018新春")){
						nor = tabType == 4?R.drawable.main_tab_icon_voice_n_new_chun:R.drawable.main_tab_icon_vip_n_new_chun;
						sel = tabType == 4?R.drawable.main_tab_icon_voice_p_new_chun:R.drawable.main_tab_icon_vip_p_new_chun;
					} else if (path.contains("2019新春")) {
						if (tabType == 2){
							nor = R.drawable.main_tab_icon_cartoon_n_new;
							sel = R.drawable.main_tab_icon_cartoon_p_new;
						}
					}
					iconDrawables[0] = ThemeManager.getInstance().getDrawable(nor);
					iconDrawables[1] = ThemeManager.getInstance().getDrawable(sel);
				}else {
					iconDrawables[0] = ThemeManager.getInstance().getDrawable(this.normalIconResId);
					iconDrawables[1] = ThemeManager.getInstance().getDrawable(this.selectedIconResId);
				}
			}
		}else {
			iconDrawables[0] = ThemeManager.getInstance().getDrawable(this.normalIconResId);
			iconDrawables[1] = ThemeManager.getInstance().getDrawable(this.selectedIconResId);
		}
		animEnabled = ThemeManager.getInstance().getBoolean(R.bool.shelf_tab_is_anim);
		// Called before the tint below so the freshly loaded overlay pieces are the ones tinted.
		updateIcons();
		iconColors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
		iconColors[1] = ThemeManager.getInstance().getColor(isWood ? R.color.theme_color_tab_select : R.color.theme_title_color);
		iconSize = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_tab_size);
		if (!isWood) {
			if (ThemeManager.getInstance().isDefaultTheme()) {
				// A transparent SRC_ATOP filter leaves the pixels unchanged, so default-theme
				// icons show their own artwork colors.
				iconDrawables[0].setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
				iconDrawables[1].setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
			} else {
				iconDrawables[0].setColorFilter(iconColors[0], PorterDuff.Mode.SRC_ATOP);
				iconDrawables[1].setColorFilter(iconColors[1], PorterDuff.Mode.SRC_ATOP);
			}
			// The free tab-2 overlay pieces always take the selected color, since they only show
			// while the tab animates into its selected state.
			if (freeMode && tabType == 2) {
				if (iconDrawable != null)
					iconDrawable.setColorFilter(iconColors[1], PorterDuff.Mode.SRC_ATOP);
				if (iconDrawableBottom != null) {
					iconDrawableBottom.setColorFilter(iconColors[1], PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		invalidate();
	}

	/**
	 * Does not redraw or reload. onDraw and setSelected see the new value immediately, while
	 * artwork follows on the next setTopIconResId or onThemeChanged call.
	 */
	public void setIsFreeMode(boolean isFreeMode) {
		this.freeMode = isFreeMode;
	}
}
