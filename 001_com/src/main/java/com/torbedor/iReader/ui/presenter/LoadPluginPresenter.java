/*
 * Shows a loading screen while the plugin named in the fragment arguments is updated, then opens
 * the page at url once the plugin reports it is installed. PluginUpdater is asked to update the
 * plugin on activity creation, unless the "isload" argument is false, and again on every resume.
 * Plugin download, install and info broadcasts are received and filtered by pluginId, and their
 * handling is posted to the fragment's handler. A successful install resolves the url into an
 * activity or fragment launcher and starts it at most once, guarded by launched. A failure goes to
 * handleIntent, which falls back to an online or web page or shows an error.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.plugin.dync.PluginUpdater;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {
    /**
     * Argument and intent-extra keys shared with the code that builds this fragment and the plugin
     * broadcasts.
     */
    public static final String URL_KEY = "url";
    public static final String PLUGIN_ID_KEY = "pluginId";
    public static final String PLUGIN_VERSION_KEY = "pluginVersion";
    public static final String ACTION_SUCCESS_KEY = "actionSuccess";

    private String url;
    private String pluginId;
    private double pluginVersion;
    /**
     * Set after the first install broadcast that routes to an activity or fragment, so later
     * install broadcasts do not open the target again.
     */
    private boolean launched;

    public LoadPluginPresenter(LoadPluginFragment loadPluginFragment) {
        super(loadPluginFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_download");
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_info");
        // Paired with the unregister in onDestroy; the receiver stays registered even when the
        // early return below closes the screen.
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);

        // With no arguments the fields keep null and 0.0, so the empty pluginId check below closes
        // the screen.
        if (mView.getArguments() != null) {
            url = mView.getArguments().getString(URL_KEY);
            pluginId = mView.getArguments().getString(PLUGIN_ID_KEY);
            pluginVersion = mView.getArguments().getDouble(PLUGIN_VERSION_KEY);
        }
        // Without a plugin id there is nothing to load: the host LoadPluginActivity is finished,
        // or the fragment is removed through the cover fragment manager.
        if (StringUtil.isEmpty(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else if (mView.getCoverFragmentManager() != null) {
                mView.getCoverFragmentManager().finishFragment(mView);
            }
            return;
        }

        // Arguments are non-null here because pluginId came from them; "isload" defaults to true.
        if (mView.getArguments().getBoolean("isload", true)) {
            PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
        }
        // The progress text starts as the version PluginUpdater reports for this plugin and is
        // refreshed on each download broadcast.
        mView.setProgressText(String.valueOf(PluginUpdater.getInstance().getPluginVersion(pluginId)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume requests the update again, with pluginVersion 0.0 if the argument was
        // absent.
        PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts without extras cannot name a plugin and are ignored.
            if (intent.getExtras() == null) {
                return ;
            }
            // Only broadcasts for this pluginId, compared case-insensitively, are handled.
            if (!intent.getExtras().getString("pluginId").equalsIgnoreCase(pluginId)) {
                return ;
            }

            // The work runs later on the fragment's handler, so the runnable checks mView again
            // before using it.
            mView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) {
                        return ;
                    }
                    // A missing actionSuccess extra counts as success; only an explicit false goes
                    // to failure handling.
                    if (!intent.getBooleanExtra(ACTION_SUCCESS_KEY, true)) {
                        handleIntent(intent);
                        return ;
                    }

                    if ("action_plugin_download".equalsIgnoreCase(intent.getAction())) {
                        mView.setProgressText(String.valueOf(PluginUpdater.getInstance().getPluginVersion(pluginId)));
                    } else if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                        if (launched) {
                            return ;
                        }
                        // The url and the fragment arguments are resolved into a launcher; null
                        // means no route, and nothing happens.
                        PluginLauncher launcher = PageRouter.resolvePluginRoute(url, mView.getArguments());
                        if (launcher == null || mView == null) {
                            return ;
                        }
                        // Type 1 starts an activity, unless the target is LoadPluginActivity
                        // itself; the loader then closes 400 ms later without a transition.
                        if (1 == launcher.type && launcher.targetClass != LoadPluginActivity.class) {
                            mView.startActivity(launcher.createIntent(mView.getActivity()));
                            mView.getActivity().overridePendingTransition(0, 0);
                            mView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mView != null) {
                                        if (mView.getActivity() instanceof LoadPluginActivity) {
                                            mView.getActivity().finish();
                                        } else {
                                            // When the loader is a fragment inside another
                                            // activity, only the fragment is closed.
                                            mView.finishWithoutAnimation();
                                        }
                                    }
                                }
                            }, 400);
                            launched = true;
                        } else if (2 == launcher.type && launcher.targetClass != LoadPluginFragment.class){
                            BaseFragment fragment = launcher.createFragment();
                            if (fragment != null) {
                                fragment.setRequestCode(mView.getRequestCode());
                                mView.getCoverFragmentManager().replaceFragment(mView, fragment);
                            } else {
                                // If no fragment could be created, the plugin is reset, but
                                // launched is still set, so the next install broadcast does not
                                // retry.
                                PluginUpdater.getInstance().resetPlugin(pluginId);
                            }
                            launched = true;
                        }
                    }
                }
            });
        }
    };

    /**
     * Only an info failure flagged "noPlugin" and an install failure fall back online; other
     * failures, or an empty url, show the error for that action. The fallback opens ActivityOnline
     * when hosted by LoadPluginActivity, or a WebFragment when url starts with "http" in any case,
     * which also covers "https".
     */
    private void handleIntent(Intent intent) {
        // 插件加载失败处理
        String action = intent.getAction();
        boolean toOnline = false;
        if ("action_plugin_info".equalsIgnoreCase(action) && intent.getBooleanExtra("noPlugin", false)) {
            toOnline = true;
        } else if ("action_plugin_install".equalsIgnoreCase(action)) {
            toOnline = true;
        }

        if (!toOnline || StringUtil.isEmpty(url)) {
            mView.showError(action);
        } else {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                Intent i = new Intent(mView.getActivity(), ActivityOnline.class);
                i.putExtra(URL_KEY, url);
                mView.startActivity(i);
                Util.overridePendingTransition(mView.getActivity(), 0, 0);
                mView.getActivity().finish();
            } else if (mView.getCoverFragmentManager() != null) {
                if (url.toLowerCase().startsWith("http")) {
                    mView.getCoverFragmentManager().replaceFragment(mView, WebFragment.createWithArgs(mView.getArguments()));
                } else {
                    mView.showError(action);
                }
            } else {
                mView.showError(action);
            }
        }
    }

    /**
     * The info and download actions both retry the plugin update; any other action is ignored.
     */
    public void onPluginAction(String action) {
        if ("action_plugin_info".equalsIgnoreCase(action)) {
            PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
        } else if ("action_plugin_download".equalsIgnoreCase(action)) {
            PluginUpdater.getInstance().updatePlugin(pluginId, pluginVersion, false);
        }
    }


}
