/*
 * Shows the backup settings screen with two items, local backup/restore and shelf backup/restore,
 * and forwards their clicks to a BackupSettingPresenter. That presenter also receives
 * configuration changes while the app is in multi-window mode.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.Util;

public class FragmentSettingBackup extends AbsFragmentSetting<BackupSettingPresenter> implements
        Preference.OnPreferenceClickListener, IAddThemeView, OnThemeChangedListener, IToolbar {

    private Preference localBackupPref;
    private Preference backupRestorePref;

    public FragmentSettingBackup() {
        // The presenter is attached in the constructor, so it exists before onCreate and before
        // any click.
        attachPresenter(new BackupSettingPresenter(this));
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_backup);
        setupPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupPreferences() {
        findPreferences();
        bindPreferenceListeners();
    }

    private void findPreferences() {
        backupRestorePref = findPreference(getString(R.string.setting_key_shelf_backup_restore));
        localBackupPref = findPreference(getString(R.string.setting_key_local_backup_restore));
    }

    private void bindPreferenceListeners() {
        backupRestorePref.setOnPreferenceClickListener(this);
        localBackupPref.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A quick repeat click, as reported by Util.inQuickClick(200L), is dropped but still
        // returns true, so one tap cannot open two dialogs.
        if (Util.inQuickClick(200L)) return true;
        if (preference == localBackupPref) {
            presenter.showMainDialog();
        } else if (preference == backupRestorePref) {
            presenter.showShelfDialog();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration is forwarded only in multi-window mode and only when a presenter
        // is attached.
        if (APP.isInMultiWindowMode && presenter != null) {
            presenter.handleConfigChange(newConfig);
        }
    }
}
