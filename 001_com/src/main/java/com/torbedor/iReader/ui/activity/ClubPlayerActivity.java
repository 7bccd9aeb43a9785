/*
 * Opens a full-screen plugin fragment for the bookstore plugin's club player page. The target URL
 * is the plugin URL plus "/ClubPlayerFragment", with the query string of any "url" extra copied
 * onto it. The incoming extras, or a new Bundle, carry that URL to the fragment, and the activity
 * closes if no fragment can be created. The window is made translucent while resumed and turned
 * back to opaque on stop, and closing slides down.
 */
package com.torbedor.iReader.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

public class ClubPlayerActivity extends ActivityBase {

    public final String idKey = "id";

    public ClubPlayerActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new WrapNoSaveStateFrameLayout(this));
        ActivityFee.reset();
        Bundle bundle = getIntent().getExtras();
        String url = PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment";
        if (bundle != null) {
            String parentUrl = bundle.getString("url");
            if (!TextUtils.isEmpty(parentUrl)) {
                Uri parentUri = Uri.parse(parentUrl);
                String parentQuery = parentUri.getQuery();
                url += "?" + parentQuery;
            }
        } else {
            bundle = new Bundle();
        }
        // This overwrites the caller's "url" with the built one, so the fragment receives the
        // plugin URL rather than the parent URL.
        bundle.putString("url", url);
        BaseFragment frag = PageRouter.createPluginFragment(url, bundle);
        // Without a fragment there is nothing to show, so the empty activity is closed at once.
        if (frag != null) {
            getCoverFragmentManager().startFragment(frag, this);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.convertActivityFromTranslucent(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.convertActivityToTranslucent(this);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_bottom_out);
    }
}
