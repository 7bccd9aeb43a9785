/*
 * Both requests go through request, which adds the user name, the sign parameters and the common
 * URL parameters, then fetches the URL. Every answer, a network error included, ends in
 * showSwitches on the UI thread, which passes the four switch states to the fragment, or four
 * empty strings when body finds no usable body.
 */
package privacy;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.ui.PrivacySettingFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import url.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Presenter of the privacy settings: reads the user's privacy switches from the server when the
 * screen is shown and sends each change; every answer's body gives the switches' new states.
 */
public class PrivacySettingPresenter extends FragmentPresenter<PrivacySettingFragment> {
    private static final String PRIVACY_URL = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/privacy?";
    private static final String SET_PRIVACY_URL = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/setprivacy?";

    public PrivacySettingPresenter(PrivacySettingFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh mutable map, since request adds to it.
        request(PRIVACY_URL, new HashMap<String, String>());
    }

    /** Sends the new state ("open" or "closed") of the switch of this kind. */
    public void updatePrivacySetting(int kind, String status) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kinds", String.valueOf(kind));
        params.put("status", status);
        request(SET_PRIVACY_URL, params);
    }

    private void request(String baseUrl, Map<String, String> params) {
        // usr goes in before addSignParam, which then gets the completed map.
        params.put("usr", PluginRely.getUserName());
        PluginRely.addSignParam(params);
        // Both base URLs end in "?", so the query string is appended directly.
        String url = PluginRely.appendURLParam(baseUrl + QueryBuilder.buildQuery(params, "usr"));
        PluginRely.getUrlString(true, url, new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object obj, Object... optionalParams) {
                // 0: network error, 5: answer; a failed or unreadable answer shows the error toast.
                if (type == 0 || type == 5) {
                    showSwitches(type == 5 ? body(obj) : null);
                }
            }
        }, null);
    }

    private static JSONObject body(Object answer) {
        try {
            // A non-String answer (ClassCastException) or bad JSON (JSONException) is caught and
            // gives null. optInt gives 0 when "code" is missing, so an answer with only a body
            // object counts as success, while a code of 1 gives null; a body that is not an object
            // also gives null.
            JSONObject json = new JSONObject((String) answer);
            return json.optInt("code") == 0 ? json.optJSONObject("body") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void showSwitches(final JSONObject body) {
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The answer may come after the fragment is gone or detached.
                if (getView() == null || getView().getActivity() == null) {
                    return;
                }
                // updateSwitches shows the network error itself when the states are missing.
                getView().updateSwitches(body == null ? "" : body.optString("setShowBooks"),
                        body == null ? "" : body.optString("setMoment"),
                        body == null ? "" : body.optString("setPersonalInfo"),
                        body == null ? "" : body.optString("setJoinReadingLine"));
            }
        });
    }
}
