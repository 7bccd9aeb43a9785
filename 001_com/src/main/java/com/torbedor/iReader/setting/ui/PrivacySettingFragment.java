/*
 * Builds a privacy settings page from a layout with a title bar, four switch rows and three rows
 * that open ActivityPersonalization. Tapping a switch row does not flip its switch here; it passes
 * an item number and the wanted value to the presenter, and updateSwitches sets the switches from
 * string values. The title bar carries a play-trends menu view that is registered with PluginRely
 * through setAudioPlayEntryHidden(false) and removed in onDestroy. Each row acts only when
 * PluginRely.inQuickClick returns false.
 */
package com.torbedor.iReader.setting.ui;

import privacy.PrivacySettingPresenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

public class PrivacySettingFragment extends BaseFragment<PrivacySettingPresenter> implements View.OnClickListener {

    public View rootView;

    public TitleBar titleBar;
    /**
     * lineLayout and lineSwitch belong to the reading line row, which uses the opposite mapping
     * from the other three switches.
     */
    public RelativeLayout readBookLayout, dynamicLayout, profileLayout, personalRecommendLayout, lineLayout, adLayout, clipboardLayout;
    public SwitchCompat readBookSwitch, dynamicSwitch, profileSwitch, lineSwitch;

    //播放趋势动画
    public Menu<PlayTrendsView> audioPlayMenu;

    public PrivacySettingFragment() {
        // The presenter is set in the constructor, so it exists before onCreateView and any click.
        setPresenter(new PrivacySettingPresenter(this));
    }

    private void initTitleBar() {
        titleBar = (TitleBar) rootView.findViewById(R.id.title_bar);
        titleBar.setNavigationIcon(R.drawable.btn_back_selector);
        titleBar.setTitle(getResources().getString(R.string.privacy_setting_title));
        titleBar.setImmersive(getIsImmersive());
        titleBar.enableDrawStatusCover(true);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the other paddings but sets the right padding to 0.
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop(), 0, titleBar.getPaddingBottom());

        //播放趋势动画
        audioPlayMenu = new Menu<PlayTrendsView>() {
            @Override
            public PlayTrendsView getMenuView() {
                // Creates one PlayTrendsView and caches it in mView. When the context has been
                // collected, the cached view is dropped and null is returned; with no context
                // reference, whatever is cached is returned.
                if (mContextRef != null) {
                    Context mContext = mContextRef.get();
                    if (mContext != null) {
                        if (mView != null) {
                            return mView;
                        } else {
                            mView = new PlayTrendsView(mContext);
                            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mView.setLayoutParams(param);
                            mView.setDefaultPadding();
                            return mView;
                        }
                    } else {
                        if (mView != null) {
                            mView = null;
                        }
                        return mView;
                    }
                }
                return mView;
            }
        };
        titleBar.addMenu(audioPlayMenu);
        titleBar.onThemeChanged(true);
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        // Registers the menu view as an audio play entry; onDestroy removes it again.
        setAudioPlayEntryHidden(false);
    }

    private void initViews() {
        readBookLayout = (RelativeLayout) rootView.findViewById(R.id.privacy_setting_read_book_layout);
        dynamicLayout = (RelativeLayout) rootView.findViewById(R.id.privacy_setting_dynamic_layout);
        profileLayout = (RelativeLayout) rootView.findViewById(R.id.privacy_setting_profile_layout);
        personalRecommendLayout = (RelativeLayout) rootView.findViewById(R.id.setting_key_personal_recommand);
        adLayout = (RelativeLayout) rootView.findViewById(R.id.setting_key_ad);
        clipboardLayout = (RelativeLayout) rootView.findViewById(R.id.setting_key_clipboard);
        lineLayout = (RelativeLayout) rootView.findViewById(R.id.privacy_setting_line_layout);
        readBookSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_button_privacy_setting_read_book);
        dynamicSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_button_privacy_setting_dynamic);
        profileSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_button_privacy_setting_profile);
        lineSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_button_privacy_setting_line);

        readBookLayout.setOnClickListener(this);
        dynamicLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        personalRecommendLayout.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        clipboardLayout.setOnClickListener(this);
        lineLayout.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_* attributes from the XML are ignored.
        rootView = inflater.inflate(R.layout.fragment_privacy_setting, null);

        initTitleBar();
        initViews();

        return rootView;
    }

    public void updateSwitches(String setShowBooks, String setMoment, String setPersonalInfo, String setJoinReadingLine) {
        // Only the first three values are checked for emptiness; if any of them is empty, no
        // switch changes and a network error toast is shown.
        if (!TextUtils.isEmpty(setShowBooks) && !TextUtils.isEmpty(setMoment) && !TextUtils.isEmpty(setPersonalInfo)) {
            // For the first three switches "open" means unchecked; for example setShowBooks
            // "closed", or any value other than "open", leaves readBookSwitch checked.
            if (setShowBooks.equals("open")) {
                readBookSwitch.setChecked(false);
            } else {
                readBookSwitch.setChecked(true);
            }
            if (setMoment.equals("open")) {
                dynamicSwitch.setChecked(false);
            } else {
                dynamicSwitch.setChecked(true);
            }
            if (setPersonalInfo.equals("open")) {
                profileSwitch.setChecked(false);
            } else {
                profileSwitch.setChecked(true);
            }
            // the reading line switch is checked when the setting is open
            if (setJoinReadingLine.equals("open")) {
                lineSwitch.setChecked(true);
            } else {
                lineSwitch.setChecked(false);
            }
        } else {
            PluginRely.showToast(getResources().getString(R.string.net_error));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy_setting_read_book_layout:
                // Sends the value its switch would show after the tap: a checked switch sends
                // "open", which updateSwitches maps to unchecked. Items 1, 2 and 3 follow this
                // rule.
                if (!PluginRely.inQuickClick()) mPresenter.updatePrivacySetting(1, !readBookSwitch.isChecked() ? "closed" : "open");
                break;
            case R.id.privacy_setting_dynamic_layout:
                if (!PluginRely.inQuickClick()) mPresenter.updatePrivacySetting(2, !dynamicSwitch.isChecked() ? "closed" : "open");
                break;
            case R.id.privacy_setting_profile_layout:
                if (!PluginRely.inQuickClick()) mPresenter.updatePrivacySetting(3, !profileSwitch.isChecked() ? "closed" : "open");
                break;
            case R.id.setting_key_personal_recommand:
                if (!PluginRely.inQuickClick()) {
                    // The three personalization rows open the same activity and differ only in
                    // KEY_PERSONAL_TYPE: 0, 1 or 2.
                    Intent personalizationIntent = new Intent(getActivity(), ActivityPersonalization.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_PERSONAL_TYPE", 0);
                    personalizationIntent.putExtras(bundle);
                    startActivity(personalizationIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.anim_none);
                }
                break;
            case R.id.setting_key_ad:
                if (!PluginRely.inQuickClick()) {
                    Intent personalizationIntent = new Intent(getActivity(), ActivityPersonalization.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_PERSONAL_TYPE", 1);
                    personalizationIntent.putExtras(bundle);
                    startActivity(personalizationIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.anim_none);
                }
                break;
            case R.id.setting_key_clipboard:
                if (!PluginRely.inQuickClick()) {
                    Intent personalizationIntent = new Intent(getActivity(), ActivityPersonalization.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_PERSONAL_TYPE", 2);
                    personalizationIntent.putExtras(bundle);
                    startActivity(personalizationIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.anim_none);
                }
                break;
            case R.id.privacy_setting_line_layout:
                // Item 9 uses the reverse mapping, so a checked switch sends "closed" and
                // updateSwitches then leaves it unchecked.
                if (!PluginRely.inQuickClick()) mPresenter.updatePrivacySetting(9, lineSwitch.isChecked() ? "closed" : "open");
            default:
                break;
        }
    }

    /**
     * getMenuView may return null when its context is gone, and that value is passed on to
     * PluginRely as it is.
     */
    public void setAudioPlayEntryHidden(boolean hidden) {
        if (audioPlayMenu != null) {
            if (hidden) {
                PluginRely.removeViewAudioPlayEntry(audioPlayMenu.getMenuView());
            } else {
                PluginRely.addViewAudioPlayEntry(audioPlayMenu.getMenuView());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the play-trends view registered in initTitleBar once the fragment is destroyed.
        setAudioPlayEntryHidden(true);
    }
}
