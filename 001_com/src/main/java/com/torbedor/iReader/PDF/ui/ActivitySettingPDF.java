/*
 * Opens the PDF settings screen: whatever tag is passed, it adds a new FragmentSettingPDF under
 * the tag "pdf" into the activity_setting container and commits the transaction at once.
 */
package com.torbedor.iReader.PDF.ui;

import android.app.FragmentManager;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.FragmentSettingPDF;

public class ActivitySettingPDF extends ActivityReaderSetting
{
	@Override
	public void showSettingFragment(String tag)
	{
		FragmentManager fm = getFragmentManager();
		mFragmentTransaction = fm.beginTransaction();
		mFragmentTransaction.add(R.id.activity_setting, new FragmentSettingPDF(), "pdf");
		mFragmentTransaction.commit();
	}
}
