/*
 * Lets a support Fragment take part in theme switching. On attach it clones the activity's
 * inflater, wraps the existing Factory2 in a ThemeLayoutInflaterFactory and forces that factory
 * onto the clone through reflection, then registers with ThemeManager. onGetLayoutInflater hands
 * the clone to the fragment, so its views are created through the factory. addThemeView records
 * views and listeners on the factory, onThemeChanged reapplies them, and onDetach unregisters and
 * releases it.
 */
package com.torbedor.iReader.theme.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.loader.ThemeLayoutInflaterFactory;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;

public class ThemeFragment extends Fragment implements IAddThemeView, OnThemeChangedListener {

    private ThemeLayoutInflaterFactory mFactory;
    private LayoutInflater mInflater;

    public ThemeFragment() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mInflater == null) {
            // Uses a clone so that setting the factory leaves the activity's own inflater
            // untouched; an inflater set earlier through setLayoutInflater is kept instead.
            mInflater = LayoutInflater.from(activity).cloneInContext(activity);
        }
        if (mFactory == null) {
            mFactory = new ThemeLayoutInflaterFactory(mInflater, mInflater.getFactory2());
        }
        try {
            // Clearing the private flag lets setFactory2 run on an inflater that already has a
            // factory; errors are only logged.
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(mInflater, false);
            mInflater.setFactory2(mFactory);
            Util.setField(mInflater, "mFactory2", mFactory);
        } catch (Exception e) {
            LOG.e(e);
        }

        // Registers only after the factory exists, because onThemeChanged forwards to it.
        ThemeManager.getInstance().attach(this);
    }

    @Override
    public void addThemeView(View view, String attrName, int resId) {
        mFactory.addThemeAttr(getActivity(), view, attrName, resId);
    }

    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        mFactory.registerListener(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ThemeManager.getInstance().detach(this);
        mFactory.release();
        // A later attach builds a new inflater and factory for the new activity.
        mFactory = null;
        mInflater = null;
    }


    @Override
    public void onThemeChanged(boolean isBlackTheme) {
        mFactory.applyTheme(isBlackTheme);
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        //先在setContentView之前执行方法，将mInflater注入到Fragment中
        //并且重新设置mFactory2，因为mFactorySet=true状态下会报错
        return mInflater;
    }

    public void setLayoutInflater(LayoutInflater inflater) {
        // Replaces the inflater that onGetLayoutInflater returns; if it is set before attach,
        // onAttach builds the factory on it instead of cloning.
        mInflater = inflater;
    }

}
