/*
 * Common base for the lock screens that gives them a see-through toolbar. Each resume makes the
 * toolbar background transparent and the title grey. The navigation icon is white at alpha 120 of
 * 255, and the themed toolbar and the translucent bar are both switched off.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;

@SuppressLint("Registered")
public class AppLockActivityBase extends ActivityBase {

    public AppLockActivityBase() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void setCurrAcvitity() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setTitleTextColor(Color.parseColor("#ff999999"));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        mToolbar.getNavigationIcon().setAlpha(120);
    }

    @Override
    protected boolean isThemeToolbar() {
        return false;
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }
}
