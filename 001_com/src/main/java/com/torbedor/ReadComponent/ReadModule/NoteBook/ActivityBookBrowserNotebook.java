/*
 * Shows a notebook file in a reading-style activity. onCreate may switch the window to fullscreen
 * according to the read config, then initView layers a page container and a loading overlay onto
 * the window content and, if the path passed in the intent exists, starts a
 * NotebookBrowserFragment inside the container. Focus loss, bottom-view queries, content refresh
 * and two message codes are forwarded to the top fragment when it is a NotebookBrowserFragment.
 * Callers open the activity through start, which supplies the path.
 */
package com.torbedor.ReadComponent.ReadModule.NoteBook;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;

import widget.NotebookContainerView;

import host.ReaderHost;

public class ActivityBookBrowserNotebook extends ActivityBase implements ReaderHost {

    /**
     * Intent extra key for the notebook path; start writes it and initView reads it back, so both
     * must use this same key.
     */
    public static String EXTRA_FILE_PATH = "FilePath";

    public ViewGroup contentView;//原始界面
    public FrameLayout pageContainer;//笔记内容显示布局
    /**
     * Inflated overlay holding the loading container; it is added after pageContainer, so it draws
     * above the notebook pages.
     */
    public View preLayout;
    public View loadingView;
    public NotebookBrowserFragment browserFragment;//内容界面

    private void initView() {
        Window window = getWindow();
        // The decor view's android.R.id.content is the parent both new views are attached to.
        contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);

        pageContainer = new NotebookContainerView(this);
        pageContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        pageContainer.setBackgroundResource(R.color.cartoon_page_bg);
        // The insets listener needs API 20, so on older devices the Config_Read inset fields are
        // not set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            pageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Insets go into static Config_Read fields shared with other reading code; a
                    // null insets object is stored as zero on all three sides.
                    if (insets != null) {
                        Config_Read.mSystemWindowInsetRight = insets.getSystemWindowInsetRight();
                        Config_Read.mSystemWindowInsetLeft = insets.getSystemWindowInsetLeft();
                        Config_Read.mSystemWindowInsetBottom = insets.getSystemWindowInsetBottom();
                    } else {
                        Config_Read.mSystemWindowInsetRight = 0;
                        Config_Read.mSystemWindowInsetLeft = 0;
                        Config_Read.mSystemWindowInsetBottom = 0;
                    }
                    return insets;
                }
            });
        }

        preLayout = View.inflate(this, R.layout.read_pre_layout, null);
        loadingView = preLayout.findViewById(R.id.loading_container);
        // Adding order sets z-order: pageContainer first, preLayout on top of it.
        contentView.addView(pageContainer);
        contentView.addView(preLayout);

        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // When the file is missing, the loading view stays visible, browserFragment stays null and
        // message 110002 is posted through APP instead.
        if (FILE.isExist(path)) {
            loadingView.setVisibility(View.GONE);
            browserFragment = NotebookBrowserFragment.newInstance(path);
            // The fragment is hosted by the cover fragment manager inside pageContainer rather
            // than in a layout resource.
            getCoverFragmentManager().startFragment(browserFragment, pageContainer);
        } else {
            APP.sendEmptyMessage(110002);
        }
    }

    public static void start(Activity activity, String path) {
        Intent it = new Intent();
        it.setClass(activity, ActivityBookBrowserNotebook.class);
        it.putExtra(EXTRA_FILE_PATH, path);
        // Uses startActivityForResult, so the launching activity receives onActivityResult with
        // this request code when this one finishes.
        activity.startActivityForResult(it, 37120);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is set right after super.finish(): no enter animation and
        // anim_book_read_out for this activity.
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        restScreenOn();
        // Fullscreen flags are changed before super.onCreate and before any view is built, and
        // only when the read config hides the system bar.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setGuestureEnable(false);
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reading progress is saved only when focus is lost and the notebook browser is on top;
        // regaining focus does nothing.
        BaseFragment fragment = getCoverFragmentManager().getTopFragment();
        if (fragment != null && fragment instanceof NotebookBrowserFragment && !hasFocus) {
            ((NotebookBrowserFragment) fragment).saveProgress();
        }
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Returns the notebook fragment's bottom views; without a fragment manager, or with
        // another fragment on top, the result is null.
        super.getBottomView();
        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager().getTopFragment();
            if (fragment != null && fragment instanceof NotebookBrowserFragment)
                return ((NotebookBrowserFragment) fragment).getBottomViews();
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case 110001:
            case 110002:
                // With no fragment (the missing-file case), codes 110001 and 110002 count as
                // handled and never reach super; with a fragment, super.handleMessage runs only if
                // the fragment returns false. Other codes always go to super.
                ret = (browserFragment != null) ? browserFragment.handleMessage(msg) : true;
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    public void refreshContent() {
        // Only a notebook browser on top is asked to close its navigation bar when idle; otherwise
        // nothing happens.
        if (getCoverFragmentManager() != null) {
            BaseFragment fragment = getCoverFragmentManager().getTopFragment();
            if (fragment != null && fragment instanceof NotebookBrowserFragment) {
                ((NotebookBrowserFragment) fragment).closeNavBarIfIdle();
            }
        }
    }
}
