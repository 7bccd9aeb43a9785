/*
 * Shows a notebook file inside a NotebookBrowserFragment. setupFragment adds a fragment container
 * straight into the window's content view, then adds a preloaded layout holding a loading view on
 * top of it; the file path comes from the intent extra that open() fills in. When the file exists,
 * the loading view is hidden and the fragment is started through the cover fragment manager;
 * otherwise message 110002 is sent through APP and browserFragment stays null. Messages, the Menu
 * key, focus loss, navigation-bar updates and bottom views are then passed on to the fragment,
 * behind null or top-fragment checks.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.MenuHost;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import java.util.ArrayList;

public class ActivityBookBrowserNotebook extends ActivityBase implements MenuHost {
    /**
     * Intent extra key that open() writes and setupFragment reads.
     */
    public static String EXTRA_FILE_PATH = "FilePath";

    private NotebookBrowserFragment browserFragment;
    private ViewGroup contentContainer;
    private FrameLayout fragmentContainer;

    private View preLayoutView;
    private View loadingContainer;

    public ActivityBookBrowserNotebook() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /** 阅读页自己画夜间 (主题色或自己的遮罩), 不再加整窗遮罩 */
    @Override
    protected boolean isSupportNight() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;

        // Messages 110001 and 110002 go to the fragment; when there is no fragment they are
        // reported as handled, so super.handleMessage never sees them. Any message not handled
        // here falls through to super through the || at the return.
        switch (msg.what) {
            case 110001:
            case 110002:

                if (browserFragment != null)
                result = browserFragment.handleMessage(msg);
                else
                result = true;

                break;
        }

        return result || super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        restScreenOn();

        // Window flags are changed before super.onCreate runs. When the system bar is off, the
        // force-not-fullscreen flag is cleared first, because it would otherwise override
        // FLAG_FULLSCREEN.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setGuestureEnable(false);
        super.onCreate(savedInstanceState);

        setupFragment();
    }

    private void setupFragment() {
        contentContainer = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);

        fragmentContainer = new WrapNoSaveStateFrameLayout(this);
        fragmentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fragmentContainer.setBackgroundResource(R.color.cartoon_page_bg);

        preLayoutView = View.inflate(ActivityBookBrowserNotebook.this, R.layout.read_pre_layout,
                null);
        loadingContainer = preLayoutView.findViewById(R.id.loading_container);

        // Order matters: preLayoutView is added last, so it is drawn above the fragment container.
        contentContainer.addView(fragmentContainer);
        contentContainer.addView(preLayoutView);

        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // With a missing file, the loading view stays visible and browserFragment stays null,
        // which the message and key handlers check.
        if (!FILE.isExist(path)) {
            APP.sendEmptyMessage(110002);
        } else {
            loadingContainer.setVisibility(View.GONE);
            browserFragment = NotebookBrowserFragment.newInstance(path);
            getCoverFragmentManager().startFragment(browserFragment, fragmentContainer);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Progress is saved only when focus is lost and the top fragment is a
        // NotebookBrowserFragment.
        BaseFragment fragment = getCoverFragmentManager().getTopFragment();

        if (fragment != null && fragment instanceof NotebookBrowserFragment) {
            if (!hasFocus)
                ((NotebookBrowserFragment)fragment).saveReadingProgress();
        }
    }

    @Override
    public void updateNavigationBar() {
        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager().getTopFragment();
            if (fragment != null && fragment instanceof NotebookBrowserFragment) {
                ((NotebookBrowserFragment)fragment).updateNavigationBar();
            }
        }
    }

    @Override
    public ArrayList<View> getBottomView() {
        // The base result is discarded; callers get the fragment's bottom views, or null when the
        // top fragment is of another type.
        super.getBottomView();
        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager().getTopFragment();
            if (fragment != null && fragment instanceof NotebookBrowserFragment) {
                return ((NotebookBrowserFragment)fragment).getBottomViews();
            }
        }
        return null;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    /**
     * The Menu key opens or closes the menu, as a tap on the page's middle does (the tap detector's 910023).
     * An open menu closes on the key's down (BaseFragment.dispatchKeyEvent, before this; it stays in the
     * window control until its close animation ends), so a closed one opens here on the down, and the up does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && browserFragment != null) {
            // A menu that is already shown makes this return true without sending anything;
            // otherwise the fragment's handling of message 910021 (arg1 910023) decides whether
            // the key is consumed.
            return browserFragment.getWindowControl().hasShowMenu() || browserFragment.handleMessage(Message.obtain(getHandler(), 910021, 910023));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu key ups are always consumed while a fragment exists, to match the down handling;
        // other keys go to super.
        return keyCode == KeyEvent.KEYCODE_MENU && browserFragment != null || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void open(Activity activity, String path) {
        Intent intent = new Intent();
        intent.setClass(activity, ActivityBookBrowserNotebook.class);
        intent.putExtra(EXTRA_FILE_PATH, path);
        // Started for a result with request code 37120, which the caller's onActivityResult
        // receives.
        activity.startActivityForResult(intent, 37120);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that this exit animation replaces the default one; 0 means
        // no enter animation.
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

}
