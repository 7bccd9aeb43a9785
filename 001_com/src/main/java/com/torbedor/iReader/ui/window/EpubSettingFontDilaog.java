/*
 * Shows a dialog with one switch that controls whether EPUB books may change font. The switch
 * starts from the saved read config, and each toggle writes the config, notifies global observers,
 * updates the accessibility description and shows a success toast.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ToastManager;

public class EpubSettingFontDilaog extends BaseDialog

{
	private SwitchCompat switchButton;

	public EpubSettingFontDilaog(Context context)
	{
		super(context, R.style.EpubSettingFontDilaog);
		// Window animations are set in the constructor, before the dialog is shown.
		getWindow().setWindowAnimations(R.style.Animation_menuAnim);
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_epub_font_setting);
		switchButton = (SwitchCompat) findViewById(R.id.switch_button);
		// The listener is attached after setChecked, so loading the saved state does not fire it
		// and does not save or notify.
		switchButton.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
		switchButton.setOnCheckedChangeListener(checkedChangeListener);
		// The description reads, for example, "epub_support_change_font/on" when the setting is
		// enabled.
		Util.setContentDesc(switchButton, "epub_support_change_font/" + (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont ? "on" : "off"));
	}

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		{
			if (Boolean.FALSE)
			{
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The new value is saved before observers are notified, so anything reading the config
			// in response already sees it.
			ConfigMgr.getInstance().getReadConfig().changeEpubFont(isChecked);
			GlobalObserver.getInstance().notifyEpubFontSwitchChange(isChecked);
			Util.setContentDesc(switchButton, "epub_support_change_font/" + (isChecked ? "on" : "off"));
			ToastManager.showResource(R.string.set_success);
		}
	};

	@Override
	protected int getDialogWidth()
	{
		// -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
		return -1;
	}

}
