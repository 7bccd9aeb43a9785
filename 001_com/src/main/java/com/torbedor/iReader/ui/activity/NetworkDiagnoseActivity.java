/*
 * Hosts the network diagnose screen: onCreate inflates a container and adds a
 * NetworkDiagnoseFragment to it, finish plays a right-push exit animation, and assembleToolbar
 * sets the toolbar title.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

public class NetworkDiagnoseActivity extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A new diagnose fragment is added only on a fresh create.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragment_container,NetworkDiagnoseFragment.newInstance());
            transaction.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that these animations replace the default exit
        // transition.
        Util.overridePendingTransition(NetworkDiagnoseActivity.this,R.anim.push_right_in,R.anim.push_right_out);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.diagnose_network_button);
    }
}
