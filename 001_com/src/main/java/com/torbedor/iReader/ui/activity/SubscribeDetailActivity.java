/*
 * Hosts a plugin page. PageRouter builds a fragment from the "url" extra together with all the
 * intent extras, and that fragment is pushed onto the cover fragment manager inside a frame layout
 * created in code; if no fragment can be built, the activity finishes. A new intent reuses this
 * activity and pushes another fragment, unless the top fragment has the same class and its key
 * equals the url's "id" query parameter. Opened activities push in from the left, and finishing
 * runs a slide-out-right exit.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

/*
 Plugin client activity
 */
public class SubscribeDetailActivity extends ActivityBase {

    public SubscribeDetailActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new WrapNoSaveStateFrameLayout(this));

        BaseFragment fragment = PageRouter.createPluginFragment(this.getIntent().getStringExtra("url"),
                this.getIntent().getExtras());
        // A null fragment means the url could not be routed, so the activity is closed rather than
        // left as an empty frame.
        if (fragment != null) {
            getCoverFragmentManager().startFragment(
                    fragment, this);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            String url = intent.getStringExtra("url");
            BaseFragment fragment = PageRouter.createPluginFragment(url,
                    intent.getExtras());
            if (fragment != null) {
                // The duplicate check needs an "id" query parameter; without one the new fragment
                // is pushed. For example, with ?id=42 and a top fragment of the same class keyed
                // "42", the method returns and nothing is pushed.
                String id = Uri.parse(url).getQueryParameter("id");
                if (!StringUtil.isEmpty(id) && getCoverFragmentManager() != null) {
                    BaseFragment seekFragment = getCoverFragmentManager().getTopFragment();
                    // the same page is already on top
                    if (seekFragment != null && !StringUtil.isEmpty(seekFragment.getFragmentKey()) &&
                            seekFragment.getClass().getName().equals(fragment.getClass().getName()) &&
                            id.equals(seekFragment.getFragmentKey())) {
                        return;
                    }
                }
                getCoverFragmentManager().startFragment(fragment, this);
            } else {
                finish();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // An exit animation of 0 leaves this page still while the new activity slides in over it.
        Util.overridePendingTransition(this, R.anim.push_left_in, 0);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_right_out);
    }
}
