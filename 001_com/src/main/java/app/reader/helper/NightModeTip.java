/*
 * Shows a one-off tip at the bottom of the reading screen, suggesting the night-mode setting,
 * unless automatic night mode is already on. A shared-preferences counter limits how many times it
 * can appear, and the count goes up before the tip is built. The tip is a plain RelativeLayout
 * added straight to the activity's WindowManager. It is removed by a handler runnable after five
 * seconds, or when its action text is tapped, which also opens the reader settings screen.
 * isNightTime() separately reports whether the local hour lies in the night window.
 */
package app.reader.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;

/**
 * 夜间模式提示
 */

public class NightModeTip {

	public static boolean enabled = true;

	/**
	 * Number of times the tip may appear in total; with 1, only the first qualifying call shows
	 * it.
	 */
	public static final int MAX_SHOW_COUNT = 1;

	/**
	 * Shared-preferences key holding how many times the tip has already been shown.
	 */
	public static final String KEY_SNACKBAR_COUNT = "night_mode_snackbar_key";

	/**
	 * 显示夜间模式提示
	 *
	 * @param activity
	 */
	public static void showNightModeTip(final Activity activity) {
		// Without an activity there is no WindowManager to add the tip to.
		if (activity == null) {
			return;
		}

		/**
		 * 如果开启自动夜间，则不再弹提示
		 */
		if (ConfigMgr.getInstance().getGeneralConfig().mAutoNightSwitch) {
			return;
		}
		/**
		 * 已经显示了MAX_SHOW_COUNT次，则不再提示
		 */
		int count = SPHelperTemp.getInstance().getInt(KEY_SNACKBAR_COUNT, 0);
		// For example, with a stored count of 0 the tip shows and 1 is written; every later call
		// reads 1 and returns here.
		if (count >= MAX_SHOW_COUNT) {
			return;
		}
		// The count is stored before the views are built, so a call that gets past the checks uses
		// up a showing even if adding the view later fails.
		SPHelperTemp.getInstance().setInt(KEY_SNACKBAR_COUNT, count + 1);

		final RelativeLayout relativeLayout = new RelativeLayout(APP.getAppContext());
		relativeLayout.setBackgroundColor(Color.GRAY);

		final TextView messageTextView = new TextView(APP.getAppContext());
		messageTextView.setGravity(Gravity.CENTER);
		messageTextView.setText(APP.getString(R.string.night_snackbar_message));
		messageTextView.setTextSize(16);
		messageTextView.setTextColor(activity.getResources().getColor(R.color.color_dark_text_primary));
		// Both text views are 50dp tall and centred vertically, with the message pinned left and
		// the action pinned right, each with a 20dp margin.
		RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(APP.getAppContext(), 50));
		messageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		messageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		messageLayoutParams.leftMargin = Util.dipToPixel(APP.getAppContext(), 20);
		relativeLayout.addView(messageTextView, messageLayoutParams);

		final TextView actionTextView = new TextView(APP.getAppContext());
		actionTextView.setGravity(Gravity.CENTER);
		actionTextView.setText(APP.getString(R.string.night_snackbar_action));
		actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		actionTextView.setTextColor(Color.BLUE);
		RelativeLayout.LayoutParams actionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(APP.getAppContext(), 50));
		actionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		actionLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		actionLayoutParams.rightMargin = Util.dipToPixel(APP.getAppContext(), 20);
		relativeLayout.addView(actionTextView, actionLayoutParams);

		// 设置浮层参数
		final WindowManager windowManager = activity.getWindowManager();//获取windowManager
		// The tip is added as a TYPE_APPLICATION window tied to this activity's WindowManager,
		// spanning the full width at the bottom.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();//获取参数设置对象
		params.gravity = Gravity.BOTTOM;                                    //对齐方式
		params.width = WindowManager.LayoutParams.MATCH_PARENT;             //宽高
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;            //
		params.format = PixelFormat.TRANSLUCENT;                            //透明级别
		params.windowAnimations = R.style.autoNightAnim;                    // 显示与消失动画
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;          // 应用窗口
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;       // 不获取焦点
		params.alpha = 1.0f; //可见度
		windowManager.addView(relativeLayout, params);//设置参数并且显示出来

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A null window token means the view has already been removed, for example by the
				// action tap, so removeView is not called a second time.
				if (relativeLayout.getWindowToken() != null) {
					windowManager.removeView(relativeLayout); // 去除View
				}
			}
		};

		// 五秒后自动消失
		IreaderApplication.getInstance().getHandler().postDelayed(runnable, 5000);

		// 点击事件
		actionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending auto-dismiss is cancelled before removing the view here, so the
				// timed runnable does not run against a view already removed.
				IreaderApplication.getInstance().getHandler().removeCallbacks(runnable);
				windowManager.removeView(relativeLayout);
				Intent intent = new Intent(activity, ActivityReaderSetting.class);
				intent.putExtra("setting_type", "default");
				activity.startActivity(intent);
				Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	public static void reset() {
	}

	/**
	 * 当前是否是夜间时间 22:00-7:00
	 *
	 * @return
	 */
	public static boolean isNightTime() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		LOG.I("isNightTime", "isNightTime hour:" + hour);
		// The hour is 0-23 local time, so 22:00 through 06:59 counts as night; for example, hour 6
		// returns true and hour 7 returns false.
		return hour >= 22 || hour < 7;
	}

}
