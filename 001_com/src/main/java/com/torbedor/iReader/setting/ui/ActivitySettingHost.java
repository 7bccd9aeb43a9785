/*
 * Builds a vertical root with a toolbar over a frame container, and on a fresh start adds the page
 * that the subclass's createSettingFragment returns. The container id links the parts:
 * handleMessage and onActivityResult find the current page by it. Messages therefore reach the
 * page's presenter before the base activity, and activity results reach the page itself. Pages in
 * turn read the toolbar through getToolbar.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.tools.Util;

/**
 * Host of one settings screen: a toolbar over the container activity_setting, which holds the screen
 * that createSettingFragment gives for the intent's "setting_type"; the intent's extras are its arguments.
 */
public abstract class ActivitySettingHost extends ActivityBase {
    /**
     * Holds the last transaction begun in showSettingFragment, already committed once that method
     * returns.
     */
    protected FragmentTransaction mFragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new ZYToolbar(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.activity_setting);
        root.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
        // After a re-creation the fragment manager restores the screen itself.
        if (savedInstanceState == null) {
            showSettingFragment(getIntent().getStringExtra("setting_type"));
        }
    }

    public void showSettingFragment(String tag) {
        Fragment fragment = createSettingFragment(tag);
        fragment.setArguments(getIntent().getExtras());
        mFragmentTransaction = getFragmentManager().beginTransaction();
        // The page is tagged with the setting type; add, not replace, means a second call stacks
        // another page in the same container.
        mFragmentTransaction.add(R.id.activity_setting, fragment, tag);
        mFragmentTransaction.commit();
    }

    /** Messages sent to the screen's handler (APP.sendEmptyMessage) go first to the hosted page's presenter. */
    @Override
    public boolean handleMessage(Message msg) {
        Fragment page = getFragmentManager().findFragmentById(R.id.activity_setting);
        // Only an AbsFragmentSetting page exposes a presenter; any other page, or none yet, falls
        // straight through to the base handling.
        Object presenter = page instanceof AbsFragmentSetting ? ((AbsFragmentSetting<?>) page).presenter : null;
        if (presenter instanceof FragmentPresenter && ((FragmentPresenter) presenter).handleMessage(msg)) {
            return true;
        }
        return super.handleMessage(msg);
    }

    /** What the hosted page starts through the screen (a login, the phone's bind: CODE_LOGIN_ACTIVITY) comes back to the page. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = getFragmentManager().findFragmentById(R.id.activity_setting);
        // Null before the page has been added, and nothing is forwarded then.
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The screen for this setting type (null when the intent names none). */
    protected abstract Fragment createSettingFragment(String settingType);

    public ZYToolbar getToolbar() {
        // Returns the base activity's mToolbar; AbsFragmentSetting reads it in onActivityCreated,
        // after this activity's onCreate has run.
        return mToolbar;
    }

    @Override
    public void finish() {
        super.finish();
        // The animation is set right after super.finish, so it replaces the default exit
        // transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}
