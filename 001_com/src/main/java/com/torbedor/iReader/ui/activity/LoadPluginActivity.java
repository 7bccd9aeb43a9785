/*
 * Hosts a single LoadPluginFragment, built from this activity's intent extras, inside the viewroot
 * container of pluginactivity_layout. replace is used so that the container holds only this
 * fragment.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

@SuppressLint("Registered")
public class LoadPluginActivity extends ActivityBase {

    public LoadPluginActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluginactivity_layout);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The extras are passed to newInstance as they are, which is null when the activity was
        // started without any.
        transaction.replace(R.id.viewroot, LoadPluginFragment.newInstance(getIntent().getExtras()));
        transaction.commit();
    }

}
