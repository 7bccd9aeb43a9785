package app.diagnostics;

import org.json.JSONObject;

/** The monitor's configuration, read from the config file's JSON text. */
public class BookshelfManager {
    private JSONObject config = new JSONObject();

    public void loadFromStream(String text) throws Exception {
        config = new JSONObject(text);
    }

    public JSONObject getConfig() {
        return config;
    }
}
