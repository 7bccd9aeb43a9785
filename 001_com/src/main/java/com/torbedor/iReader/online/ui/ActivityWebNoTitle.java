/*
 * Shows a web page full screen, with no title bar and only a back image laid over its top-left
 * corner. onCreate turns off pull-to-refresh and hides the toolbar of the top cover fragment, but
 * only when that fragment is a WebFragment. The back image and the hardware back key both call
 * finish(), which sets result code 24576 and plays a slide-right exit animation. A child activity
 * that returns result code 4100 can have its "CallBackMethod" and "CallBackExtra" extras passed to
 * a JavaScript callback in the top WebView.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;

import app.webbridge.WebActionDispatcher;

public class ActivityWebNoTitle extends ActivityWeb {

   private ImageView backIcon;

    public ActivityWebNoTitle() {
        if (false) {
            System.out.println(com.android.internal.util.Predicate.class);
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers do nothing when there is no top fragment or it is not a WebFragment, so the
        // screen still opens without one.
        stopTopWebFragment();
       //设置全屏显示
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideWebToolbar();
        //初始化返回按钮
        backIcon = new ImageView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        backIcon.setImageResource(R.drawable.game_center__html_game_view__back_icon);
        // addContentView lays the image over the existing content instead of replacing it, so the
        // page stays visible underneath.
        addContentView(backIcon, lp);

    }

    /**
     * Disables refresh on the top WebFragment's ProgressWebView so the full-screen page cannot be
     * reloaded by a refresh gesture.
     */
    public void stopTopWebFragment() {
        if (getCoverFragmentManager().getTopFragment() != null && getCoverFragmentManager().getTopFragment() instanceof WebFragment) {
            ProgressWebView webView = ((WebFragment) getCoverFragmentManager().getTopFragment()).getProgressWebView();
            webView.disableRefresh();
        }
    }
    /**
     * 隐藏web页面的ToolBar
     */
    public void hideWebToolbar() {

        if (getCoverFragmentManager().getTopFragment() != null && getCoverFragmentManager().getTopFragment() instanceof WebFragment) {
            Toolbar toolbar = ((WebFragment) getCoverFragmentManager().getTopFragment()).getToolbar();
            if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.GONE);
            }
        }
    }
    public WebView getTopWebView() {
        if (getCoverFragmentManager().getTopFragment() != null && getCoverFragmentManager().getTopFragment() instanceof WebFragment) {
            return ((WebFragment) getCoverFragmentManager().getTopFragment()).getWebView();
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        // backIcon is created in onCreate, which runs before the window is attached, so it is
        // already set when the listener is added here.
        super.onAttachedToWindow();
        //返回按钮的点击事件
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once and returns true, so whatever super does with the back
        // key is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback runs only for result code 4100, only with a non-empty method name and only
        // when the top fragment holds a WebView; any other result passes straight to super.
        if (resultCode == 4100) {
            String jsMethod = data.getStringExtra("CallBackMethod");
            String param = data.getStringExtra("CallBackExtra");
            if (!TextUtils.isEmpty(jsMethod)) {
                WebView webView = getTopWebView();
                if (webView != null) {
                    WebActionDispatcher.invokeJsCallback(webView, jsMethod, param);
                }
            }
        }
        // Super gets every result, whether or not a JavaScript callback was made.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // The result must be set before super.finish() for the caller to receive it.
        setResult(24576);
        super.finish();
        // The transition is overridden after finish() so the exit uses the slide-right animations.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected boolean isEnableGuesture() {
        // Returns false, so this screen reports gestures as disabled.
        return false;
    }
}
