/*
 * Hosts SdkStartUpManageFragment, which is added to the layout container in onCreate, and passes
 * the fragment's handler to code that asks the activity for one. It also slides out on finish and
 * reapplies status-bar styling when night mode changes.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import app.statusbar.StatusBarStyler;

/**
 * [sdk自启动管理]
 */
public class ActivitySdkStartUpManagement extends ActivityBase {
    public SdkStartUpManageFragment fragment;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.sdk_startup_management);
    }

    @Override
    public void onNavigationClick(View v) {
        super.onNavigationClick(v);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public Handler getHandler() {
        // Until onCreate creates the fragment, this falls back to the base handler; after that it
        // returns the fragment's handler.
        return fragment != null ? fragment.getHandler() : super.getHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_startup_management);

        fragment = new SdkStartUpManageFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace rather than add keeps a single fragment in the container.
        transaction.replace(R.id.activity_fragment, fragment);
        transaction.commit();
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        StatusBarStyler.applyStatusBarStyle(this, true);
        // Any error while redrawing the night shadow is ignored, so the night-mode change still
        // completes.
        try {
            View shadow = (View) getNightShadowView();
            if (shadow != null) {
                shadow.invalidate();
            }
        } catch (Throwable e) {
        }
    }
}
