/*
 * Looks up a colour by resource id through the application context's resources.
 */
package app.ui.theme;

import com.torbedor.iReader.app.APP;

import java.util.LinkedHashMap;

public class ThemeColorHelper {

    private static final String THEME_COLOR_KEY = "theme_color";
    private static final String NAME_KEY = "name";
    private static final String COLOR_KEY = "color";
    private static final String VALUE_KEY = "value";

    private LinkedHashMap<String, Integer> colorMap;

    public ThemeColorHelper() {

    }

    public int getThemeColor(String colorName, int id) {
            // getColor without a theme argument returns the colour as defined in the app's
            // resources, so the result depends only on id.
            return APP.getAppContext().getResources().getColor(id);
    }

    public void putColor(String colorName, Integer colorValue) {
    }

    public void removeColor(String colorName) {

    }

    public void applyTheme(String filePath) {

    }

}
