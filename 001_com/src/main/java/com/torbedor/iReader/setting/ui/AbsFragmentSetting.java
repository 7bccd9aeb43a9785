/*
 * Base of the preference-list settings pages. Each lifecycle callback calls super first and then
 * passes on to the presenter when that presenter is a FragmentPresenter. A HandlerMessageHelper
 * made at the first attach supplies the handler whose messages come back to handleMessage. Once
 * the activity exists, the page takes the host's toolbar, wires its back button to
 * onNavigationClick and lets the subclass fill it in through assembleToolbar. Theme views and
 * listeners are handed to the activity when it supports IAddThemeView.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

/**
 * A settings screen: a preference list shown in a settings host activity (ActivitySettingHost), under
 * the host's toolbar. Messages to getHandler go to the presenter first, then to the host, then to the
 * app's common handling; the presenter also hears the lifecycle, as a BaseFragment's does.
 */
public abstract class AbsFragmentSetting<P> extends PreferenceFragment implements BaseView<P>, Handler.Callback {
    /**
     * May be of any type; only a FragmentPresenter receives lifecycle and message calls.
     */
    protected P presenter;
    /** The host's toolbar, set before assembleToolbar is called. */
    protected ZYToolbar toolbar;
    private HandlerMessageHelper helper;

    public void attachPresenter(P presenter) {
        setPresenter(presenter);
    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    /**
     * Checked on every call, so a presenter attached later is picked up; gives null when none is
     * set or when it is another type.
     */
    private FragmentPresenter fragmentPresenter() {
        return presenter instanceof FragmentPresenter ? (FragmentPresenter) presenter : null;
    }

    /**
     * Null before the first onAttach, since the helper is made there.
     */
    public Handler getHandler() {
        return helper == null ? null : helper.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the first chance; only when it declines does the activity's
        // handleMessage run.
        if (fragmentPresenter() != null && fragmentPresenter().handleMessage(msg)) {
            return true;
        }
        // False when the activity does not implement Handler.Callback or is already detached.
        return getActivity() instanceof Handler.Callback && ((Handler.Callback) getActivity()).handleMessage(msg);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The helper is made only once, so a later re-attach keeps the same helper and handler.
        if (helper == null) {
            helper = new HandlerMessageHelper<AbsFragmentSetting>(activity, this, this);
        }
        if (fragmentPresenter() != null) {
            fragmentPresenter().onAttach(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fragmentPresenter() != null) {
            fragmentPresenter().onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only an ActivitySettingHost supplies a toolbar; in any other activity the field keeps
        // its earlier value, and the toolbar setup is skipped while it is null.
        if (getActivity() instanceof ActivitySettingHost) {
            toolbar = ((ActivitySettingHost) getActivity()).getToolbar();
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationClick(v);
                }
            });
            // Runs after the navigation listener is set, so a subclass may replace that listener
            // here.
            assembleToolbar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fragmentPresenter() != null) {
            fragmentPresenter().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fragmentPresenter() != null) {
            fragmentPresenter().onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fragmentPresenter() != null) {
            fragmentPresenter().onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both presenter calls run after super.onDestroy, so the fragment is already destroyed
        // when the presenter hears of it.
        if (fragmentPresenter() != null) {
            fragmentPresenter().onDestroy();
            fragmentPresenter().destroyUI();
        }
    }

    /** Fills the host's toolbar in (its title). */
    public void assembleToolbar() {
    }

    /**
     * By default the back button closes the whole host activity, not just this page.
     */
    public void onNavigationClick(View view) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** Removes the preference of this key, when the screen still holds it. */
    protected void removePreference2(String key) {
        // A missing key is ignored, so removing one key twice, or one the screen never had, does
        // nothing.
        Preference preference = findPreference(key);
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    public void addThemeView(View view, String attrName, int resId) {
        // Without IAddThemeView support the view is not registered and does not follow theme
        // changes.
        if (getActivity() instanceof IAddThemeView) {
            ((IAddThemeView) getActivity()).addThemeView(view, attrName, resId);
        }
    }

    public void addThemeView(OnThemeChangedListener listener) {
        if (getActivity() instanceof IAddThemeView) {
            ((IAddThemeView) getActivity()).addThemeView(listener);
        }
    }

    /** Redraws the list in the new theme. */
    public void onThemeChanged(boolean isNightModeChanged) {
        // Notifying the root adapter makes each preference row redraw in the current theme;
        // nothing happens before a preference screen is set.
        ListAdapter adapter = getPreferenceScreen() == null ? null : getPreferenceScreen().getRootAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
