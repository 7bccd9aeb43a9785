/*
 * Defines the host's entry into the business module. It hands out read widgets for an Activity,
 * receives URLs, page finishes and JavaScript actions from web pages, and follows fragment resume,
 * pause, destroy and refresh. It records exposures and clicks keyed by URL, optionally with the
 * view shown, and it can stop tracking a URL or shut the SDK down.
 */
package com.torbedor.iReader.module.idriver.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import org.json.JSONObject;

/**
 * The business module: read widgets, page actions and exposure statistics.
 */
public interface IBusinessBinder extends IBinder {

    IReadWidget getReadWidget(Activity activity, ViewGroup viewGroup);

    boolean processUrl(String url);

    boolean onJSAction(JavascriptAction javascriptAction, String operation, String para);

    void onPageFinish(String url);

    void onFragmentResume(BaseFragment fragment);

    void onFragmentPause(BaseFragment fragment);

    void onFragmentDestroy(BaseFragment fragment);

    void onFragmentRefresh(BaseFragment fragment, String url);

    /**
     * The second argument is named krBid; init takes it together with a Context.
     */
    void init(Context context, String krBid);

    /**
     * onExpose comes in two forms: by URL alone, or by URL with the view that was shown.
     */
    void onExpose(String url);

    void onClick(String url);

    void onExpose(String url, View view);

    /**
     * onVideoExpose adds an int nw to the URL and view; the JS variants take a URL and view
     * without it.
     */
    void onVideoExpose(String url, View view, int nw);

    void stop(String url);

    void onJSExpose(String url, View view);

    void onJSVideoExpose(String url, View view);

    void terminateSDK();

    /**
     * Takes the whole JSONObject as given, rather than a URL and view like the other exposure
     * calls.
     */
    void miaozhenJsExpose(JSONObject allData);

    void setWebViewContainer(View view, Bundle extra);

    void setLogState(boolean log);
}
