/*
 * Shows a scrolling list of loaded diff plug-ins. onCreateView builds the empty list and then asks
 * the presenter to show the plug-ins, and addPlugin appends one name-and-version line per plug-in.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DiffPluginPresenter;

/**
 * The debug page of the about screen that lists the diff plug-ins now loaded: one line each with
 * the plug-in's name and version.
 */
public class DgViewFragment extends BaseFragment<DiffPluginPresenter> {

    private LinearLayout mList;

    public DgViewFragment() {
        setPresenter(new DiffPluginPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView root = new ScrollView(context);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        root.addView(mList);
        // Runs only after mList exists, since addPlugin appends to it.
        mPresenter.showDiffPlugins();
        return root;
    }

    public void addPlugin(Plug_Manifest plugin) {
        // Lines are only appended, never cleared, so each call adds another line.
        TextView line = new TextView(getActivity());
        line.setText(plugin.name + "  " + plugin.version);
        mList.addView(line);
    }
}
