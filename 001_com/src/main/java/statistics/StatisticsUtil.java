/*
 * Turns app actions into statistics points: each helper fills a fresh JSONObject through
 * putString, which drops a value it can't store, and trackEvent turns the object into its JSON
 * text for BEvent.event. The Bundle overload writes every extra into the same object it is given,
 * so a caller's data object is changed and its keys can be overwritten by extras. reportEvent adds
 * page_key before the extras are merged, so an extra named page_key wins.
 */
package statistics;

import android.os.Bundle;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.chapFooterAd.ChapFooterCPSAdData;

import org.json.JSONObject;

/** Builds statistics points as JSON and hands them to the event collector (BEvent). */
public class StatisticsUtil {

    /** Puts the value under the key; a failure leaves the object as it was. */
    public static void putString(JSONObject object, String key, String value) {
        // JSONObject.put throws for a null key, and a null value removes the key instead of
        // storing JSON null, so an absent argument such as a null book name leaves that field out.
        try {
            object.put(key, value);
        } catch (Exception e) {
            // the point goes without this value
        }
    }

    public static void trackEvent(String eventId, JSONObject data) {
        // A null object reaches BEvent as a null string, not as "{}".
        BEvent.event(eventId, data == null ? null : data.toString());
    }

    /** Tracks the event with each extra put into the data as a string value. */
    public static void trackEvent(String eventId, JSONObject data, Bundle extras) {
        // Without data a new object is made, so extras alone still form a point.
        JSONObject object = data == null ? new JSONObject() : data;
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Every extra becomes text through String.valueOf: an Integer 3 goes in as "3" and
                // a null value as the string "null".
                putString(object, key, String.valueOf(extras.get(key)));
            }
        }
        trackEvent(eventId, object);
    }

    /** Tracks a page's event: the page's id goes in as page_key. */
    public static void reportEvent(String eventId, JSONObject data, String pageKey, Bundle extras) {
        JSONObject object = data == null ? new JSONObject() : data;
        putString(object, "page_key", pageKey);
        trackEvent(eventId, object, extras);
    }

    /** The "continue reading" bar was shown. */
    public static void onExposure() {
        trackEvent("read_more_show", null);
    }

    /** A button of the "continue reading" bar was clicked; its text goes in as button. */
    public static void onClickEvent(String button) {
        JSONObject object = new JSONObject();
        putString(object, "button", button);
        trackEvent("read_more_click", object);
    }

    /** A book recommendation card on the shelf was shown; its book name and description go in. */
    public static void showShelfRecInfoEvent(String name, String desc) {
        JSONObject object = new JSONObject();
        putString(object, "name", name);
        putString(object, "desc", desc);
        trackEvent("shelf_rec_info_show", object);
    }

    /** A streamer card on the shelf was shown; the exposure type, id and extra go in. */
    public static void onStreamerExpose(String expoType, String expoId, String expoExt) {
        JSONObject object = new JSONObject();
        putString(object, "expo_type", expoType);
        putString(object, "expo_id", expoId);
        putString(object, "expo_ext", expoExt);
        trackEvent("shelf_rec_streamer_show", object);
    }

    /** The text link under a chapter was clicked; the page's source, its id and type, and the link go in. */
    public static void onTextLinkClick(String source, String sourceId, String sourceType,
                                       ChapFooterCPSAdData.ChapFooterAdText adText) {
        JSONObject object = new JSONObject();
        putString(object, "source", source);
        putString(object, "source_id", sourceId);
        putString(object, "source_type", sourceType);
        // Without the link, the click is still sent with its source fields only.
        if (adText != null) {
            putString(object, "content", adText.getContent());
            putString(object, "url", adText.getUrl());
        }
        trackEvent("chap_footer_text_link_click", object);
    }
}
