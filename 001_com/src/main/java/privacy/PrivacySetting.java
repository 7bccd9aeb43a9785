/*
 * Loads and updates the user's author-notification privacy switch through two server endpoints and
 * pushes the result to the view held by MessageNotificationPresenter. loadPrivacy and setPrivacy
 * each build a signed query with the user name, send it and handle the reply in a listener. A
 * network error shows a toast. A reply is parsed in the listener into the shared authorNotice
 * field, then applied to the view or reported as a toast on the UI thread. Every view access is
 * guarded by isViewAttached, both before posting and again inside the posted runnable.
 */
package privacy;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import notification.MessageNotificationPresenter;
import url.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySetting {

    /**
     * Both URLs end in "?", so the encoded query can be appended directly.
     */
    private final String privacyUrl = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/privacy?";
    private final String setPrivacyUrl = PluginRely.URL_BASE_PHP + "/zyuc/api/homepage/home/setprivacy?";

    /**
     * Values for the kinds parameter of setPrivacy.
     */
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;

    /**
     * Last known notice state, written by the parse methods and read afterwards by the UI
     * runnables; starts at "0".
     */
    private String authorNotice = "0";

    private MessageNotificationPresenter presenter;

    public PrivacySetting(MessageNotificationPresenter presenter) {
        this.presenter = presenter;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void loadPrivacy() {

        Map<String, String> params = new HashMap<>();
        // usr is added before addSignParam, so the signing step sees it in the map.
        params.put("usr", PluginRely.getUserName());
        PluginRely.addSignParam(params);

        String param = QueryBuilder.buildQuery(params, "usr");

        final String url = PluginRely.appendURLParam(privacyUrl + param);

        // A new listener is created on each call. The switch handles only the two event types 0
        // and 5 and ignores all others.
        PluginRely.IPluginHttpListener resultListener = new PluginRely.IPluginHttpListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public <T> void onHttpEvent(int what, Object msgObj, Object... tag) {
                switch (what) {
                    // network error
                    case 0:
                        // Checked here so nothing is posted when the view is gone, and checked
                        // again in run because the view can detach before the runnable executes.
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void run() {
                                    if (isViewAttached())
                                        PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                }
                            });
                        }
                        break;
                    // response received
                    case 5:
                        // Parsed before the hop to the UI thread, so the runnable only reads the
                        // final flag and authorNotice.
                        final boolean success = parsePrivacyResponse(msgObj);
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void run() {
                                    if (isViewAttached()){
                                        // A failed parse shows the same no-network toast as a
                                        // network error.
                                        if (success) {
                                            presenter.getView().applyAuthorPushState(authorNotice);
                                        } else {
                                            PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                        }
                                    }
                                }
                            });
                        }
                        break;
                }

            }
        };

        PluginRely.getUrlString(true, url, resultListener, null);

    }

    /**
     * Both the view and its activity must be present; a view without an activity counts as
     * detached.
     */
    private boolean isViewAttached() {
        return presenter.getView() != null && presenter.getView().getActivity() != null;
    }

    /**
     * Sends kind (for example KIND_ONE) and status to the set endpoint and, on success, applies
     * the returned notice state to the view.
     */
    public void setPrivacy(int kind, String status) {

        Map<String, String> params = new HashMap<>();
        params.put("usr", PluginRely.getUserName());
        PluginRely.addSignParam(params);
        params.put("kinds", kind + "");
        params.put("status", status);

        String param = QueryBuilder.buildQuery(params, "usr");

        final String url = PluginRely.appendURLParam(setPrivacyUrl + param);

        // Same event handling as loadPrivacy, except that parseSetPrivacyResponse decides success.
        PluginRely.IPluginHttpListener resultListener = new PluginRely.IPluginHttpListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public <T> void onHttpEvent(int what, Object msgObj, Object... tag) {
                switch (what) {
                    // network error
                    case 0:
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void run() {
                                    if (isViewAttached())
                                        PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                }
                            });
                        }
                        break;
                    // response received
                    case 5:
                        // Success here requires code 0 in the reply, not just a body.
                        final boolean success = parseSetPrivacyResponse(msgObj);
                        if (isViewAttached()) {
                            PluginRely.runOnUiThread(new Runnable() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void run() {
                                    if (isViewAttached())
                                        if (success){
                                            presenter.getView().applyAuthorPushState(authorNotice);
                                        }else{
                                            PluginRely.showToast(presenter.getView().getResources().getString(R.string.open_book_drm_no_net));
                                        }
                                }
                            });
                        }
                        break;
                }

            }
        };

        PluginRely.getUrlString(true, url, resultListener, null);

    }

    /**
     * Returns true only for a non-empty JSON string that has a body object; code is not checked.
     * author_notice is normalized: missing or empty gives "1", "open" gives "1", and anything else
     * gives "0". Malformed JSON returns false.
     */
    private boolean parsePrivacyResponse(Object msgObj) {
        if (msgObj != null) {
            if (msgObj instanceof String) {
                if (!TextUtils.isEmpty((String) msgObj)) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) msgObj);

                        JSONObject body = jsonObject.optJSONObject("body");
                        if (body != null) {
                            // optString returns an empty string when the key is missing, which
                            // takes the "1" branch.
                            String author_notice = body.optString("author_notice");
                            if (StringUtil.isEmpty(author_notice)) {
                                authorNotice = "1";
                            } else {
                                if (author_notice.equals("open")) {
                                    authorNotice = "1";
                                } else {
                                    authorNotice = "0";
                                }
                            }
                        } else return false;

                    } catch (JSONException e) {
                        LOG.e(e);
                        return false;
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when code is 0. optInt yields 0 when code is absent, so a reply without a code
     * also counts as success. Malformed JSON or any other code returns false.
     */
    private boolean parseSetPrivacyResponse(Object msgObj) {
        if (msgObj != null) {
            if (msgObj instanceof String) {
                if (!TextUtils.isEmpty((String) msgObj)) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) msgObj);

                        int code = jsonObject.optInt("code");
                        JSONObject body = jsonObject.optJSONObject("body");
                        if (code == 0) {
                            if (body != null) {
                                // Stores the raw value without the open/1/0 mapping that
                                // parsePrivacyResponse applies. A missing field becomes the empty
                                // string from optString, and a missing body leaves authorNotice
                                // unchanged.
                                authorNotice = body.optString("author_notice");
                            }
                            return true;

                        }

                    } catch (JSONException e) {
                        LOG.e(e);
                        return false;
                    }
                }
            }
        }
        return false;

    }
}
