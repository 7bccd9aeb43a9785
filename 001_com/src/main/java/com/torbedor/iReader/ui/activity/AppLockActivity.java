/*
 * Shows the pattern-lock screen that must be passed to unlock the app, and that can also turn the
 * lock off. onCreate reads two intent flags, switches to full screen and wires up the pattern
 * view. The view's completion callback does one of three things: it warns about a too-short
 * pattern, rejects a wrong one, or clears the shared APP.appIsLock flag and finishes. While
 * APP.appIsLock is true, the back key and toolbar navigation share a counter, and two presses
 * within 3 seconds exit the whole app. The forgot-password and set-password screens are reached
 * from here, the latter also through onNewIntent.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

/**
 * 应用锁输入密码界面
 *
 */
public class AppLockActivity extends AppLockActivityBase implements OnClickListener {

    private LocusPassWordView passwordView;
    private TextView remindText;
    private View forgetButton;
    private Animation shakeAnimation;
    private boolean fromSetting; // true表示从设置菜单进入
    /**
     * Counts back or navigation presses while locked; 1 means the exit toast is showing, and it
     * drops back to 0 after 3000 ms or on pause.
     */
    private int backPressCount;
    private boolean closeAppLock; // true表示关闭应用锁

    /**
     * Posted 3000 ms after the first press, so a second press only counts as a double press inside
     * that window.
     */
    private Runnable resetBackCount = new Runnable() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void run() {
            backPressCount = 0;
        }
    };

    public AppLockActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected boolean isAppLockPage() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP.isWeixinOpen = false;
        // The extra "setting_in" marks entry from the settings menu; after a correct pattern the
        // set-password screen is then opened.
        fromSetting = getIntent().getBooleanExtra("setting_in", false);
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);

        // The force-not-fullscreen flag is dropped before FLAG_FULLSCREEN is set, so the two flags
        // do not conflict and the status bar is hidden over the lock screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.app_lock_main);
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.finish is called instead of this.finish so the push-right transition is skipped;
        // the 0,0 transition then closes with no animation.
        if (intent.getBooleanExtra("is_exit2", false)) {
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }

        // Both extras are checked independently, and "is_exit" swaps this screen for the
        // set-password screen without animation.
        if (intent.getBooleanExtra("is_exit", false)) {
            Intent setPasswordIntent = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(setPasswordIntent);
            super.finish();
            Util.overridePendingTransition(this, 0, 0);
        }
    }

    private void initView() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        forgetButton = findViewById(R.id.forgetPassword);

        forgetButton.setVisibility(View.VISIBLE);
        forgetButton.setOnClickListener(this);

        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindText = (TextView) findViewById(R.id.tv_locus_remind);

        // When isPasswordSet() returns true, the set-password screen is started on top, and this
        // activity stays underneath.
        if (passwordView.isPasswordSet()) {
            Intent intent = new Intent(this, AppLockSetPasswordActivity.class);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
        }

        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onComplete(String password) {
                // The view reports "-1" for a pattern that is too short; the pattern is neither
                // checked nor cleared, and only the warning is shown and shaken.
                if ("-1".equals(password)) {
                    remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindText.setText(R.string.app_lock_password_short);
                    remindText.startAnimation(shakeAnimation);
                } else {
                    if (passwordView.checkPassword(password)) {
                        // The global lock flag is cleared first, so the back-key and navigation
                        // handlers treat the page as unlocked from here on.
                        APP.appIsLock = false;
                        if (closeAppLock) {
                            //关闭应用锁
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                            ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
                            try {
                                if (null != APP.receiver) {
                                    getApplicationContext().unregisterReceiver(APP.receiver);
                                }
                                if (null != APP.screenFitlerReceiver) {
                                    getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                                }
                            } catch (Exception e) {
                            }

                        }
                        // finish only schedules the close, so the set-password screen can still be
                        // started below it.
                        finish();

                        if (fromSetting) {
                            Intent intent = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);
                            startActivity(intent);
                            Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {
                        // On a wrong pattern the error is shown, and the drawing is cleared and
                        // reset so the user can draw again.
                        remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        remindText.setText(R.string.app_lock_password_error);
                        remindText.startAnimation(shakeAnimation);
                        passwordView.clearPattern();
                        passwordView.resetPattern();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels a pending first press, so both presses must happen in one
        // visit.
        backPressCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back needs a double press only while the app is locked; once unlocked, the key falls
            // through to normal handling.
            if (APP.appIsLock) {
                backPressCount++;
                if (backPressCount == 1) {
                    APP.showToast(R.string.app_exist);
                    getHandler().postDelayed(resetBackCount, 3000);
                    // The first press is consumed, so the activity stays open.
                    return true;
                } else {
                    getHandler().removeCallbacks(resetBackCount);
                    // On a second press within 3 s the pending reset is dropped, super.finish
                    // skips the slide-out, and the app exits; the event is still passed to super
                    // afterwards.
                    super.finish();
                    APP.onAppExit();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.forgetPassword) {
            Intent intent = new Intent(this, AppLockForgetPasswordActivity.class);
            // The close-lock flag is forwarded unchanged to the forgot-password screen.
            intent.putExtra("close_app_lock", closeAppLock);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onNavigationClick(View v) {
        if (APP.appIsLock) {
            backPressCount++;
            if (backPressCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(resetBackCount, 3000);
            } else {
                getHandler().removeCallbacks(resetBackCount);
                super.finish();
                APP.onAppExit();
            }
        } else {
            finish();
        }
    }
}
