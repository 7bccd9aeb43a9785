/*
 * Builds its screen in code: a toolbar over a list. The list's adapter is given the auto-order
 * books, which FeeManager returns as JSON, read once when the activity is created. The title comes
 * from assembleToolbar, and leaving the screen plays a slide animation.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;

/** The books that buy their next chapters automatically, each with a switch to turn that off. */
public class ActivitySettingAutoBuy extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The toolbar goes first in the vertical root, so the list sits beneath it and fills the
        // rest of the height.
        root.addView(new ZYToolbar(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView list = new ListView(this);
        // The book list is read only here, in onCreate; it is not read again while the screen
        // stays open.
        list.setAdapter(new AutoBuyAdapter(this, FeeManager.getAutoOrderBooksJson()));
        root.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.setting_read_auto_buy);
    }

    @Override
    public void finish() {
        super.finish();
        // The animation is set right after super.finish, so it replaces the default exit
        // transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}
