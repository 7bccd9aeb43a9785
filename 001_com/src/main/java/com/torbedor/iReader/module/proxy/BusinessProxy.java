/*
 * Forwards business-module calls to the binder registered under "pluginwebdiff_business", but
 * nearly every method first asks ActivityHelper to run the group
 * "group_id_before_using_businessproxy" and only then checks whether a binder is bound. That group
 * call happens even when no binder is bound, so its work is not skipped for an absent module. init
 * is the one method that skips the group call, and onClick and the two-argument onExpose also
 * require SdkInitializer to report initialized before they forward.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.ui.ActivityHelper;
import com.torbedor.iReader.module.idriver.business.IBusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import sdk.SdkInitializer;

import org.json.JSONObject;

public class BusinessProxy extends Proxy<IBusinessBinder> implements IBusinessBinder {

    public BusinessProxy() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String getModuleId() {
        // Read from the Proxy base constructor to register with ModuleManager, before any field of
        // this class is set.
        return "pluginwebdiff_business";
    }

    @Override
    public IReadWidget getReadWidget(Activity activity, ViewGroup viewGroup) {
        // Runs first so the group's work is done before the binder is touched; an unbound module
        // then yields a null widget.
        ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
        return mBinder != null ? mBinder.getReadWidget(activity, viewGroup) : null;
    }

    @Override
    public boolean processUrl(String url) {
        ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
        // False when unbound, meaning the URL is reported as not handled.
        return mBinder != null ? mBinder.processUrl(url) : false;
    }

    @Override
    public boolean onJSAction(JavascriptAction javascriptAction, String operation, String para) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		return mBinder != null ? mBinder.onJSAction(javascriptAction, operation, para) : false;
	}

	@Override
	public void onPageFinish(String url) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onPageFinish(url);
		}
	}

	@Override
	public void onFragmentResume(BaseFragment fragment) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onFragmentResume(fragment);
		}
	}

	@Override
	public void onFragmentPause(BaseFragment fragment) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onFragmentPause(fragment);
		}
	}

	@Override
	public void onFragmentDestroy(BaseFragment fragment) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onFragmentDestroy(fragment);
		}
	}

	@Override
	public void onFragmentRefresh(BaseFragment fragment, String url) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onFragmentRefresh(fragment, url);
		}
	}

	@Override
	public void init(Context context, String krBid) {
		// Unlike its neighbours, init does not run the group before forwarding; the context and id
		// go straight to the binder.
		if (mBinder != null) {
			mBinder.init(context, krBid);
		}
	}

	@Override
	public void onExpose(String url) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			// This single-argument form forwards without checking SDK initialization, unlike the
			// View-taking overload further down.
			mBinder.onExpose(url);
		}
	}

	@Override
	public void onClick(String url) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		// Both a bound binder and an initialized SDK are required; if either is missing the click
		// is dropped silently.
		if (mBinder != null && SdkInitializer.isInitialized()) {
			mBinder.onClick(url);
		}
	}

	@Override
	public void onExpose(String url, View view) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null && SdkInitializer.isInitialized()) {
			mBinder.onExpose(url, view);
		}
	}

	@Override
	public void onVideoExpose(String url, View view, int nw) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			// There is no SDK initialization check here, although onExpose with a View has one.
			mBinder.onVideoExpose(url, view, nw);
		}

	}

	@Override
	public void stop(String url) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.stop(url);
		}
	}

	@Override
	public void onJSExpose(String url, View view) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onJSExpose(url, view);
		}
	}

	@Override
	public void onJSVideoExpose(String url, View view) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.onJSVideoExpose(url, view);
		}
	}

	@Override
	public void terminateSDK() {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			// Still runs the group when the module is gone; a null binder then makes termination a
			// no-op.
			mBinder.terminateSDK();
		}
	}

	@Override
	public void miaozhenJsExpose(JSONObject allData) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.miaozhenJsExpose(allData);
		}
	}

	@Override
	public void setWebViewContainer(View view, Bundle extra) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			mBinder.setWebViewContainer(view, extra);
		}
	}

	@Override
	public void setLogState(boolean log) {
		ActivityHelper.getInstance().runGroup("group_id_before_using_businessproxy");
		if (mBinder != null) {
			// The log flag is not kept here, so a value set while unbound is lost and has to be
			// set again after binding.
			mBinder.setLogState(log);
		}
	}

}
