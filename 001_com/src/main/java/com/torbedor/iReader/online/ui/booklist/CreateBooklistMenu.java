/*
 * Shows a full-screen overlay with two panels, one to create a book list and one to seek one,
 * added on top of the activity's content. show inflates the layout only when rootView is null,
 * adds it only when it has no parent, and slides the create panel in, then the seek panel 100 ms
 * later. hide slides the seek panel out, then the create panel 100 ms later; when the create
 * panel's animation ends, the overlay is removed and rootView is set to null, so the next show
 * inflates a new layout. A click on the view with id create_all_rl hides the overlay, and a click
 * on the create panel opens ActivityBookListCreater.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/**
 * 新建书单面板
 */
public class CreateBooklistMenu implements View.OnClickListener {

	/**
	 * Null before the first show and again after hide removes the overlay.
	 */
	private View rootView = null;
	private View createPanel = null;
	private View seekPanel = null;
	/**
	 * Used for the 100 ms stagger between panels and to post the removal of the overlay.
	 */
	private Handler handler = new Handler();
	private Animation createPanelIn = null;
	private Animation seekPanelIn = null;
	private Animation createPanelOut = null;
	private Animation seekPanelOut = null;
	private Activity activity;

	public CreateBooklistMenu(Activity context) {
		activity = context;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void show() {
		// 创建布局
		if (rootView == null) {
			rootView = View.inflate(activity, R.layout.create_booklist_view, null);
			rootView.setOnClickListener(this);
		}

		// Calling show while the overlay is already attached does nothing.
		if (rootView.getParent() == null) {
			createPanel = rootView.findViewById(R.id.create_booklist_ll);
			seekPanel = rootView.findViewById(R.id.seek_booklist_ll);
			createPanel.setOnClickListener(this);
			seekPanel.setOnClickListener(this);
			// Both panels start invisible so they do not show in their final place before their
			// slide-in starts.
			createPanel.setVisibility(View.INVISIBLE);
			seekPanel.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			activity.addContentView(rootView, fl);
			animateIn();
		}
	}

	// 用于新建书单和搜索书单--滑入的动画
	private void animateIn() {
		// Animations are built once and reused on later shows.
		if (createPanelIn == null) {
			// Moves from 150 dp below to the final position; the overshoot interpolator with
			// tension 1.5 passes the target slightly and settles back.
			createPanelIn = new TranslateAnimation(0, 0, Util.dipToPixel(activity, 150), 0);
			createPanelIn.setInterpolator(new OvershootInterpolator(1.5f));
			createPanelIn.setDuration(400);
		}
		if (seekPanelIn == null) {
			seekPanelIn = new TranslateAnimation(0, 0, Util.dipToPixel(activity, 150), 0);
			seekPanelIn.setInterpolator(new OvershootInterpolator(1.5f));
			seekPanelIn.setDuration(400);
		}

		if (createPanel != null) {
			createPanel.startAnimation(createPanelIn);
			createPanel.setVisibility(View.VISIBLE);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (seekPanel != null) {
					seekPanel.startAnimation(seekPanelIn);
					seekPanel.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}

	/**
	 * Showing means the layout exists and is attached to a parent.
	 */
	public boolean isShowing() {
		return rootView != null && rootView.getParent() != null;
	}

	/**
	 * Must follow show, because seekPanel and createPanel are used as set there.
	 */
	public void hide() {
		if (createPanelOut == null) {
			// Distance is half the display height plus 80 dp, e.g. a 1920 px display at density 3
			// gives 960 + 240 = 1200 px.
			createPanelOut = new TranslateAnimation(0, 0, 0, DeviceInfor.DisplayHeight() / 2 + Util.dipToPixel(activity, 80));
			createPanelOut.setDuration(200);
			// Fill-after keeps each panel at its slid-out position until the overlay is removed,
			// instead of snapping back.
			createPanelOut.setFillAfter(true);
		}
		if (seekPanelOut == null) {
			seekPanelOut = new TranslateAnimation(0, 0, 0, DeviceInfor.DisplayHeight() / 2 + Util.dipToPixel(activity, 80));
			seekPanelOut.setDuration(200);
			seekPanelOut.setFillAfter(true);
		}
		seekPanel.startAnimation(seekPanelOut);
		seekPanel.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (seekPanel != null && createPanel != null) {
					createPanel.startAnimation(createPanelOut);
					// Only the create panel's animation has a listener, because it starts last and
					// its end marks the point when both panels are out.
					createPanelOut.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The removal is posted to run after the animation callback instead of
							// changing the view tree inside it.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (rootView != null) {
										ViewParent tempView = rootView.getParent();
										if (tempView != null) {
											ViewGroup vParent = (ViewGroup) tempView;
											vParent.removeView(rootView);
											rootView = null;
										}
									}

								}
							});
						}
					});
					createPanel.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.create_all_rl) {
			hide();
		} else if (v.getId() == R.id.create_booklist_ll) {
			Intent intent = new Intent(activity, ActivityBookListCreater.class);
			// CreateType 0 is the value this menu passes to the creator activity.
			intent.putExtra("CreateType", 0);
			activity.startActivity(intent);
			Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
		} else if (v.getId() == R.id.seek_booklist_ll) {
		}
	}
}
