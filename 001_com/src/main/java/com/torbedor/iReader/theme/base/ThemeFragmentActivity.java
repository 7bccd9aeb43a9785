/*
 * Makes an AppCompat activity theme-aware. onCreate registers the activity with ThemeManager and
 * wraps the inflater's current Factory2 in a ThemeLayoutInflaterFactory. It then forces that
 * factory onto the inflater through reflection, so later inflation passes through it. addThemeView
 * records views and listeners on the factory, and onThemeChanged recolors them and restyles the
 * status bar. onDestroy unregisters the activity and releases the factory.
 */
package com.torbedor.iReader.theme.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.loader.ThemeLayoutInflaterFactory;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

import app.statusbar.StatusBarStyler;

@SuppressLint("Registered")
public class ThemeFragmentActivity extends AppCompatActivity implements IAddThemeView, OnThemeChangedListener {

    private ThemeLayoutInflaterFactory themeFactory;
    private LayoutInflater layoutInflater;

    public ThemeFragmentActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.time("ThemeFragmentActivity 1");
        ThemeManager.getInstance().attach(this);

        // Goes through the override below; unless setlayoutInflater ran earlier, the field is
        // still null and the activity's own inflater is returned.
        layoutInflater = getLayoutInflater();
        // Read after super.onCreate, where AppCompatActivity installs its own factory, so the
        // theme factory can wrap it.
        themeFactory = new ThemeLayoutInflaterFactory(layoutInflater, layoutInflater.getFactory2());
        try {
            // Resetting the private flag lets setFactory2 accept a second factory; errors are only
            // logged.
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(layoutInflater, false);
            layoutInflater.setFactory2(themeFactory);
            Util.setField(layoutInflater, "mFactory2", themeFactory);
        } catch (Exception e) {
            LOG.e(e);
        }
        LOG.time("ThemeFragmentActivity 2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        themeFactory.release();
    }

    @Override
    public void addThemeView(View view, String attrName, int resId) {
        themeFactory.addThemeAttr(this, view, attrName, resId);
    }

    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        themeFactory.registerListener(listener);
    }

    @Override
    public void onThemeChanged(boolean isBlackTheme) {
        themeFactory.applyTheme(isBlackTheme);

        // After views are recolored, the status bar style is applied again, and ThemeUtil decides
        // whether a cover is added.
        StatusBarStyler.applyStatusBarStyle(this, ThemeUtil.needAddStatusCover());
    }


    @NonNull
    @Override
    public LayoutInflater getLayoutInflater() {
        // Once the field is set, callers get the inflater that carries the theme factory.
        return layoutInflater != null ? layoutInflater : super.getLayoutInflater();
    }

    public void setlayoutInflater(LayoutInflater inflater) {
        // Must be called before onCreate to change which inflater gets the factory, since onCreate
        // reads the inflater only once.
        layoutInflater = inflater;
    }
}
