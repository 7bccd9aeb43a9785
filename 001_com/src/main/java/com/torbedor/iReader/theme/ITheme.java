/*
 * Declares the theme contract: a flag key, two skin names read from string resources when the
 * interface is initialized, and operations to check, apply, update, add and delete themes by name.
 */
package com.torbedor.iReader.theme;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

public interface ITheme {

	String FLAG_APPLY_SKIN = "apply_skin_flag";
	String DEFAULT_SKIN_NAME = APP.getString(R.string.theme_default_title);
	String WHITE_SKIN_NAME = APP.getString(R.string.theme_default_title);

	public boolean loadThemeCheckXML(int themeType);

	public void doSkin(String toModel);

	public boolean isCurrDefaultSkin(String themePath);

	public void updateThemeByThemeName(String themeName);

	public void deleteThemeByThemeName(String themeName);

	public void addThemeByThemeName(String themeName);
}
