/*
 * Hosts the new-user preference screen. The constructor attaches a presenter, onCreate caches the
 * context and asks the presenter to load data, and onCreateView builds the content view.
 * applyPreference takes a PreferenceInfo, sets the content view's check state from the info's flag
 * or from a stored setting, and then hands the info on to the content view.
 */
package com.torbedor.iReader.ui.view.newuserundertake;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import ue.NewUserPreferenceContentView;
import ue.NewUserPreferencePresenter;

import xe.PreferenceInfo;

public class NewUserPreferenceFragment extends BaseFragment<NewUserPreferencePresenter> {

    public Context context;
    public NewUserPreferenceContentView contentView;

    public void applyPreference(PreferenceInfo info){
        // context is set in onCreate and contentView in onCreateView, so a call made before both
        // have run is dropped, not queued.
        if(info == null || context == null || contentView == null)
            return;
        // allChecked takes precedence. Otherwise the stored "new_user_preference_check_group"
        // string (default "0") decides: "1" gives (true, true), "2" gives (true, false), and any
        // other value makes no call and leaves the current state.
        if (info.allChecked) {
            contentView.setCheckState(true, true);
        }else if(PluginRely.getSPString("new_user_preference_check_group","0").equals("1")){
            contentView.setCheckState(true, true);
        }else if(PluginRely.getSPString("new_user_preference_check_group","0").equals("2")){
            contentView.setCheckState(true, false);
        }

        contentView.setData(info);
    }

    public NewUserPreferenceFragment(){
        // The presenter is set here so that mPresenter already exists when onCreate asks it to
        // load.
        setPresenter(new NewUserPreferencePresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        if (mPresenter != null) {
            ((NewUserPreferencePresenter) mPresenter).loadData();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = new NewUserPreferenceContentView(getContext(), this);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
