package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

import java.util.HashMap;
import java.util.Set;

public class DiffPluginPresenter extends FragmentPresenter<DgViewFragment> {

	public DiffPluginPresenter(DgViewFragment view) {
		super(view);
	}
	
	/**
	 * Adds each loaded diff plugin to the view in HashMap iteration order, which is unspecified.
	 */
	public void showDiffPlugins() {
		HashMap<String, Plug_Manifest> plugins = PluginManager.getLoadedDiffPlugin();
		// PluginManager makes the map with the first plug-in it loads: before that, none is listed.
		if (plugins == null) {
			return;
		}
		Set<String> keys = plugins.keySet();
		for (String key : keys) {
			Plug_Manifest pm = plugins.get(key);
			getView().addPlugin(pm);
		}
	}

}
