package ad.util;

import android.text.TextUtils;

import java.util.Map;

/** Fills the __KEY__ macros of a tracking URL. */
public class TemplateReplacer {

    public static String replacePlaceholders(String url, Map<String, String> values) {
        if (TextUtils.isEmpty(url) || values == null) {
            return url;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            url = url.replace("__" + entry.getKey() + "__", entry.getValue() == null ? "" : entry.getValue());
        }
        return url;
    }
}
