/*
 * Drives the discover tab: it loads the index list over HTTP with a cache, parses it into
 * DiscoverItems, hands it to the fragment on the UI thread, and tracks per-item red-point badges
 * in SPHelper. requestData is the one way a load starts, and the dataLoaded and requesting flags
 * make it a no-op once a network reply has been parsed or while a request is in flight. Cached
 * content reaches parseResponse through the cache validator callback isCacheAvailable, and the
 * network reply reaches it through onHttpEvent. The two paths differ only in whether the data is
 * marked loaded and whether errors are toasted. An account change clears dataLoaded and rebinds an
 * empty list, so the next resume or refresh fetches again.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.DiscoverUrls;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.Map;

import org.json.JSONException;

public class DiscoverPresenter extends FragmentPresenter<DiscoverFragment> implements
        CacheAvailabilityListener, HttpEventListener {
    public static final String TAG = "DiscoverPresenter";

    /**
     * Replaced with a new channel on every request that requestData actually starts.
     */
    private HttpChannel httpChannel;
    /**
     * Set only by a successful network parse, never by a cache parse, and cleared on account
     * change.
     */
    private boolean dataLoaded;
    private Activity activity;
    /**
     * True from the moment requestData starts a load until onHttpEvent sees event 0 or 5, so
     * overlapping calls are dropped.
     */
    private boolean requesting;
    /**
     * Kept as a field so the UI-thread runnable shows whatever parse ran last.
     */
    private DiscoverItems discoverData;

    public DiscoverPresenter(DiscoverFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity captured once here and used later by openUrl to start pages.
        activity = getView().getActivity();
        // Paired with the removal in onDestroy so the singleton Account does not keep calling into
        // a destroyed presenter.
        Account.getInstance().addAccountChangeListener(accountListener);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeListener(accountListener);
        super.onDestroy();
    }

    private IAccountChangeCallback accountListener = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            // no handled
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            // Clearing the flag lets the next requestData call fetch again for the new account.
            dataLoaded = false;
            // Rebinding touches views, so it is posted to the UI thread, and it is skipped if the
            // fragment detached in the meantime.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        bindDiscoverData();
                    }
                }
            });
            return false;
        }
    };

    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        // An empty list is shown first; the cache or network parse replaces it once a non-empty
        // list arrives.
        bindDiscoverData();
        requestData();
    }

    private void bindDiscoverData() {
        getView().showData(new DiscoverItems());
    }

    @Override
    public void onResume() {
        // Each resume retries the load, which returns at once if data is already loaded or a
        // request is pending.
        requestData();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            // Message 910030 scrolls to the top, retries the load and logs a click event, but only
            // while the view is attached; otherwise it falls through to the parent handler.
            case 910030:
                if (isViewAttached()) {
                    result = true;
                    getView().scrollToTop();
                    requestData();
                    {
                        Map<String, String> params = new ArrayMap<>();
                        params.put("page_type", "tab_bar");
                        params.put("cli_res_type", "fn_tab");
                        params.put("cli_res_id", "2");
                        params.put("act_type", "top");
                        BEvent.clickEvent(params, true,null);
                    }
                }
                break;
        }
        // Messages not handled here, or code 910030 with no view attached, are passed to the
        // parent presenter.
        if (result) {
            return result;
        } else {
            return super.handleMessage(msg);
        }
    }

    public void onItemClicked(LineItemData item) {
        // Items with no url do nothing, and their red point is left unchanged.
        if (TextUtils.isEmpty(item.url)) {
            return;
        }
        // The url gets the "pca=discovery" parameter before routing.
        openUrl(Util.pinUrlParam(item.url, "pca=discovery"));
        if (item.focus.show) {
            // Storing the current focusId makes shouldShowRedPoint false for this item until the
            // server sends a different focusId.
            SPHelper.getInstance().setInt(getRedPointKey(item), item.focus.focusId);
        }
    }

    public void openUrl(String url) {
        PageRouter.startPage(activity, URL.appendURLParamNoSign(url), null);
    }

    public boolean shouldShowRedPoint(String key, LineItemData.FocusStyle data) {
        // Example: nothing stored gives the default 0, so focusId 7 shows the dot; after a click 7
        // is stored and the dot hides; if the server later sends 8, it shows again.
        return data.show && SPHelper.getInstance().getInt(key, 0) != data.focusId;
    }

    public String getRedPointKey(LineItemData data) {
        // One key per item id, e.g. id 12 gives "discover_red_point_12".
        return "discover_red_point_" + data.id;
    }

    public void requestData() {
        if (dataLoaded) {
            return;
        } else if (requesting) {
            return;
        }

        requesting = true;

        httpChannel = new HttpChannel();
        httpChannel.setListener(this);
        httpChannel.setCacheValidator(this);

        String url = DiscoverUrls.DISCOVER_INDEX_URL;
        url = URL.appendURLParamNoSign(url);
        httpChannel.loadWithCache(url, 11, 1);
    }

    @Override
    public void onHttpEvent(HttpRequestTask httpRequestTask, int event, Object obj) {
        switch (event) {
            case 0:
                requesting = false;
                break;

            case 5:
                requesting = false;
                String res = (String) obj;
                parseResponse(res, false);
                break;
        }
    }

    @Override
    public boolean isCacheAvailable(String response) {
        // A cached response is accepted only if it parses into a non-empty item list.
        return parseResponse(response, true);
    }

    private boolean parseResponse(String response, boolean isCache) {
        boolean result = false;
        try {
            // The constructor throws JSONException or JSONCodeException on bad input, which skips
            // the flag and the UI update.
            discoverData = new DiscoverItems(response);

            if (!isCache) {
                dataLoaded = true;
            }

            // An empty list shows nothing and returns false, so an empty cached response is
            // rejected.
            if (discoverData.items.size() != 0) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showData(discoverData);
                        }
                    }
                });
                result = true;
            }

        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        } catch (JSONCodeException e) {
            LOG.E("log", e.getMessage());
            // Server error messages are toasted only for network replies, not for cache checks.
            if (!isCache) {
                APP.showToast(e.getMessage());
            }
        }
        return result;
    }

}
