/*
 * Presenter for the main tab fragment: it listens for account changes and fetches search keywords
 * and a VIP URL over HTTP. Parsed results go into shared static fields (APP.mSearchKeys,
 * MainTabConfig.vipUrl), which the view then reads when refreshed. UI work from callbacks is
 * posted to a handler and guarded by isViewAttached, because the view may detach before the
 * runnable runs. The account listener is registered in onCreate, so account changes are reported
 * to this presenter only after that call.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {
    /**
     * Account listener: only onAfterAccountChange does any work, and both callbacks return false.
     */
    private IAccountChangeCallback accountListener = new IAccountChangeCallback() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onBeforeAccountChange(String tokenBefore, String tokenAfter) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String tokenBefore, String tokenAfter) {
            // A detached view skips the whole reaction, including clearing the recommended book
            // below.
            if (!isViewAttached()) {
                return false;
            }

            // The red point is updated through the handler, and attachment is checked again inside
            // run() because the view can detach between post and execution.
            APP.getCurrHandler().post(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().updateRedPoint();
                    }
                }
            });

            // Runs on every account change that reaches this point, independent of the posted UI
            // update.
            ApkAutoDownloadHelper.clearRecommendBook();
            return false;
        }
    };

    public MainTabPresenter(MainTabFragment view) {
        super(view);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration ties later login and logout events to the red point refresh and the book
        // clearing above.
        Account.getInstance().addAccountChangeListener(accountListener);
    }

    /**
     * 网络加载搜索关键词
     */
    public void loadSearchKeys() {
        // The keywords are fetched at most once per process: after a parse succeeds, the list is
        // non-null and later calls return at once. After a failed request it stays null, so the
        // next call retries.
        if (APP.mSearchKeys == null) {
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setListener(new HttpEventListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onHttpEvent(HttpRequestTask task, int msg, Object obj) {
                    // Only events with msg 5 and a String payload are parsed; every other event is
                    // ignored.
                    if (msg == 5) {
                        if (obj != null && (obj instanceof String)) {
                            try {
                                JSONObject json = new JSONObject((String) obj);
                                // If "body" is absent, optJSONObject yields null and the chained
                                // call throws, which is caught below, leaving mSearchKeys null.
                                JSONArray array = json.optJSONObject("body")
                                        .optJSONArray("keywords");
                                // The list is created before filling, so even a missing or empty
                                // array leaves a non-null empty list and stops further fetches.
                                // For ["a","","b"] the list becomes [a, b].
                                APP.mSearchKeys = new ArrayList<String>();
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        String key = array.optString(i);
                                        if (!TextUtils.isEmpty(key)) {
                                            APP.mSearchKeys.add(key);
                                        }
                                    }
                                }
                                getView().refreshLibrary();
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                    }
                }
            });
            httpChannel.get2(URL.appendURLParam(URL.URL_GET_SEARCH_KEYS));
        }
    }

    /**
     * 网络加载会员URL
     */
    public void loadVipUrl() {
        // Unlike the keywords, nothing is cached here, so every call sends a new request.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int msg, Object obj) {
                if (msg == 5) {
                    if (obj != null && obj instanceof String) {
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            JSONObject body = json.optJSONObject("body");
                            // optString gives an empty string when "vipUrl" is missing, which
                            // still counts as a change if the stored value differs.
                            String newUrl = body.optString("vipUrl");
                            // The tab is rebuilt only when the URL actually changes; an identical
                            // URL leaves the config and the view untouched.
                            if (!TextUtils.equals(newUrl, MainTabConfig.vipUrl)) {
                                MainTabConfig.vipUrl = newUrl;
                                if (isViewAttached()) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        {
                                            if (Boolean.FALSE) {
                                                System.out.println(Predicate.class);
                                            }
                                        }

                                        @Override
                                        public void run() {
                                            if (isViewAttached()) {
                                                // Tab index 2 is reattached once the new URL has
                                                // been stored in MainTabConfig.
                                                getView().reattachTab(2);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            }
        });
        // The query appends "usr=" plus the current account's user name to the properties URL.
        httpChannel.get2(URL.appendURLParam(URL.URL_PROTERTIES + "usr=" + Account.getInstance().getUserName()));
    }
}
