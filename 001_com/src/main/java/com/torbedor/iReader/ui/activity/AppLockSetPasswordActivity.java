/*
 * Lets the user set a lock pattern by drawing it twice. The first valid pattern is kept in
 * firstPassword, and the second must equal it; on a match the pattern is saved through the view,
 * the shared APP.appIsLock flag is cleared and the screen finishes. When the activity is started
 * with "open_app_lock", success also turns the lock switch on and registers a screen receiver on
 * the application context. A reset button discards the first pattern. Back and navigation need a
 * double press to exit the app while it is locked, and entering multi-window mode closes the
 * screen.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

/**
 * 设置密码界面
 */
public class AppLockSetPasswordActivity extends AppLockActivityBase implements OnClickListener {
    private LocusPassWordView passwordView;
    private TextView remindText;
    private View resetButton;

    private Animation shakeAnimation;
    // 第一次输入的密码。如果和第二次相同，则表示设置密码成功
    private String firstPassword;
    private boolean openAppLock; // true表示打开应用锁
    /**
     * Counts back or navigation presses while locked; resetBackCount sets it back to 0 3000 ms
     * after the first press.
     */
    private int backPressCount;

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

    public AppLockSetPasswordActivity() {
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
        // The extra "open_app_lock" means a successful setup should also switch the lock on and
        // start listening for screen events.
        openAppLock = getIntent().getBooleanExtra("open_app_lock", false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_set_password);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindText = (TextView) findViewById(R.id.tv_locus_remind);
        resetButton = findViewById(R.id.tv_reset_password);
        resetButton.setOnClickListener(this);
        // The reset button stays hidden until a first pattern has been taken, because before that
        // there is nothing to reset.
        resetButton.setVisibility(View.INVISIBLE);
        passwordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onComplete(String password) {
                // The confirm event is logged before the too-short check, so in the enable flow
                // every second attempt is counted, including a too-short one.
                if (openAppLock && !TextUtils.isEmpty(firstPassword)) {
                    BEvent.event("affirm_password");
                }
                // A "-1" result means the pattern was too short; firstPassword is left unchanged,
                // so the stage stays the same.
                if ("-1".equals(password)) {
                    remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindText.setText(R.string.app_lock_password_short);
                    remindText.startAnimation(shakeAnimation);
                } else {
                    // An empty firstPassword means this is the first drawing: it is kept, the
                    // board is cleared, the user is asked to repeat it, and the reset button
                    // appears.
                    if (TextUtils.isEmpty(firstPassword)) {
                        firstPassword = password;
                        passwordView.clearPattern();
                        remindText.setTextColor(getResources().getColor(R.color.white));
                        remindText.setText(R.string.app_lock_resetpassword);
                        resetButton.setVisibility(View.VISIBLE);
                    } else {
                        // If the second drawing equals the first, the pattern is stored; otherwise
                        // the first is kept, so only the confirmation has to be redrawn.
                        if (firstPassword.equals(password)) {
                            APP.appIsLock = false;
                            passwordView.setPassword(password);
                            passwordView.clearPattern();
                            APP.showToast(R.string.app_lock_setpassword_ok);
                            // finish only schedules the close, so the application context is still
                            // usable for the registration that follows.
                            finish();
                            if (openAppLock) {
                                ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
                                // The receiver is registered on the application context so it
                                // outlives this activity; it receives the device-unlocked and
                                // screen-off broadcasts.
                                APP.receiver = new ScreenFitlerReceiver();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(Intent.ACTION_USER_PRESENT);
                                filter.addAction(Intent.ACTION_SCREEN_OFF);
                                getApplicationContext().registerReceiver(APP.receiver, filter);
                            }
                        } else {
                            remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                            remindText.setText(R.string.app_lock_resetpassword_error);
                            remindText.startAnimation(shakeAnimation);
                            passwordView.clearPattern();
                        }
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_reset_password) {
            // Dropping firstPassword returns to the first stage, so the next drawing becomes the
            // new first pattern.
            firstPassword = null;
            remindText.setTextColor(getResources().getColor(R.color.white));
            remindText.setText(R.string.app_lock_def_remind);
            resetButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While locked, the first back press is consumed and shows a toast; a second press
            // within 3 s skips the slide-out and exits the app.
            if (APP.appIsLock) {
                backPressCount++;
                if (backPressCount == 1) {
                    APP.showToast(R.string.app_exist);
                    getHandler().postDelayed(resetBackCount, 3000);
                    return true;
                } else {
                    getHandler().removeCallbacks(resetBackCount);
                    super.finish();
                    APP.onAppExit();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Every normal close slides out to the right; paths that call super.finish skip this
        // animation.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onNavigationClick(View v) {
        // Toolbar navigation uses the same double-press exit while locked, and otherwise the
        // screen closes with the usual animation.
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

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Only entering multi-window mode matters: the screen shows a limit notice and closes,
        // while leaving multi-window mode is ignored.
        if (!isInMultiWindowMode) {
            return;
        }
        APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        finish();
    }
}
