/*
 * Backs a config screen: the constructor copies the live URL type, config ID, device info, app
 * version and base URL into public fields the fragment can edit. saveConfig writes the edited
 * values into the com.torbedor.iReader.dg.SP preferences and resetConfig clears that file, and
 * both then call AppFlags.reload so the flags are read again.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppFlags;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

	public int		urlType;
	public int		configId;
	public String	deviceInfo;
	public String	appVersion;
	public String	baseUrl;
	public int		topicId;

	/**
	 * Labels for modes 1 to 3, filled in onCreate.
	 */
	public SparseArray<String> modeNames;

	public DgConfigPresenter(DgConfigFragment view) {
		super(view);
		urlType = AppFlags.urlType;
		configId = AppFlags.configId;
		deviceInfo = Device.deviceInfo;
		appVersion = Device.APP_UPDATE_VERSION;
		baseUrl = URL.URL_BASE_PHP;
		topicId = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initModeNames();
	}

	private void initModeNames() {
		modeNames = new SparseArray<>();
		modeNames.put(1, "灰度");
		modeNames.put(2, "仿真");
		modeNames.put(3, "正式");
	}

	public void saveConfig(String configId, String channel, String innerVersion, String custom_host) {
		SharedPreferences.Editor editor = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP",
				APP.getPreferenceMode()).edit();
		editor.putInt("com.torbedor.iReader.UrlType", urlType);
		// The config ID is saved only for URL type 2; a non-numeric string makes Integer.parseInt
		// throw NumberFormatException before apply runs.
		if (urlType == 2) {
			if (TextUtils.isEmpty(configId) == false) {
				this.configId = Integer.parseInt(configId);
				editor.putInt("com.torbedor.iReader.configure", this.configId);
			}
		}
		// Empty strings leave the stored channel, inner version and host untouched, and a topicId
		// of -1 writes no topic.
		if (TextUtils.isEmpty(channel) == false) {
			editor.putString("com.torbedor.iReader.channel", channel);
		}
		if (TextUtils.isEmpty(innerVersion) == false) {
			editor.putString("com.torbedor.iReader.innerversion", innerVersion);
		}
		if (TextUtils.isEmpty(custom_host) == false) {
			editor.putString("com.torbedor.iReader.custom_host", custom_host);
		}
		if (topicId != -1) {
			editor.putInt("com.torbedor.iReader.topic", topicId);
		}
		editor.apply();

		AppFlags.reload();
	}

	public void resetConfig() {
		SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP",
				APP.getPreferenceMode());
		sp.edit().clear().apply();

		AppFlags.reload();
	}

}
