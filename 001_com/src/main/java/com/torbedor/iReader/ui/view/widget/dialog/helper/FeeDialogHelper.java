/*
 * Builds a modal payment view around a WebFragment that is hosted by hand instead of through an
 * Activity's FragmentManager. It also hands out the listeners a ZYDialog needs to drive that view.
 * The constructor inflates the layout and runs the fragment lifecycle. Before the dialog shows, it
 * loads either the HTML passed in with a pay id or FeeManager's current charge order, and cancels
 * when neither exists. The X button, the back key on the first page and an empty load all report
 * the pay id to OnFeeCancelListener, and dismissing destroys the fragment.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentHostCallback;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.AppStateReset;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYShowListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.ref.WeakReference;

/**
 * 充值对话框工具类
 */
public class FeeDialogHelper
{

    /**
     * Held weakly so the helper does not keep the Activity alive; when it is already gone,
     * initDialog returns early and rootView, webFragment and webView stay null.
     */
    private WeakReference<Activity> activityRef;

    private WebFragment webFragment;

    private CustomWebView webView;

    private TextView titleView;

    private ViewGroup rootView;

    // 页面地址
    private String url;

    // 页面html
    private String htmlData;

    /**
     * Pay id passed to the cancel listener; a non-empty value also makes onBeforeShow load
     * htmlData instead of the FeeManager order.
     */
    private String payId;

    private OnFeeCancelListener cancelListener;

    public interface OnFeeCancelListener
    {
        void onCancel(String payId);
    }

    /**
     * Event 4 carries the page title as a String tag, and it is shown in the dialog's title view;
     * other events change nothing.
     */
    private OnWebViewEventListener webViewListener = new OnWebViewEventListener()
    {

        @Override
        public void onWebViewEvent(CustomWebView view, int event, Object tag)
        {
            switch (event)
            {
                case 1:

                    break;
                case 4:
                    // 网页标题
                    String title = (String) tag;
                    titleView.setText(title);
                    break;
            }
        }
    };

    /**
     * Empty strings here mean payId is empty, so onBeforeShow falls through to FeeManager's
     * current charge order.
     */
    private FeeDialogHelper(Activity activity, OnFeeCancelListener listener)
    {
        activityRef = new WeakReference<Activity>(activity);
        this.cancelListener = listener;
        htmlData = "";
        payId = "";
        url = "";
        initDialog();
    }

    private FeeDialogHelper(Activity activity, String payId, String htmlData, String url,
            OnFeeCancelListener listener)
    {
        activityRef = new WeakReference<Activity>(activity);
        this.cancelListener = listener;
        this.htmlData = htmlData;
        this.payId = payId;
        this.url = url;
        initDialog();
    }

    public static FeeDialogHelper newInstance(Activity activity, OnFeeCancelListener listener)
    {
        return new FeeDialogHelper(activity, listener);
    }

    public static FeeDialogHelper newInstance(Activity activity, String payId, String htmlData, String url,
            OnFeeCancelListener listener)
    {
        return new FeeDialogHelper(activity, payId, htmlData, url, listener);
    }

    /**
     * 初始化被模态的view
     */
    @SuppressLint("InflateParams")
    private void initDialog()
    {
        if (activityRef == null || activityRef.get() == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(activityRef.get());
        rootView = (ViewGroup) inflater.inflate(R.layout.online, null);
        rootView.findViewById(R.id.online_title).setVisibility(View.VISIBLE);
        webFragment = new WebFragment();

        // The host callback takes the Activity as context, with no Handler and zero window
        // animations, and returns no host object; it is put into the fragment's mHost field so the
        // fragment has a host without being added by a FragmentManager.
        FragmentHostCallback<?> callback = new FragmentHostCallback<Object>(activityRef.get(), null, 0)
        {
            @Override
            public Object onGetHost()
            {
                return null;
            }
        };
        // 手动驱动fragment生命周期，使其脱离Activity的FragmentManager使用
        Util.setField(webFragment, "mHost", callback);
        // The calls follow the normal fragment order of attach, create, create view, view created
        // and activity created. The wrapped view is stored in mView before onViewCreated, so
        // getters such as getWebView return the created widgets afterwards.
        webFragment.onAttach(activityRef.get());
        webFragment.onCreate(null);
        ViewGroup view = WrapNoSaveStateFrameLayout.wrapView(webFragment.onCreateView(inflater, rootView, null));
        Util.setField(webFragment, "mView", view);
        webFragment.onViewCreated(view, null);
        webFragment.onActivityCreated(null);
        titleView = (TextView) rootView.findViewById(R.id.tv_order_title);
        // Tags the close button so ZYDialog sends its clicks to the listener from
        // getZYClickListener.
        ZYDialog.setTagOnZYClick(rootView.findViewById(R.id.online_fee_x));
        webFragment.getWebView().init(webViewListener);
        webFragment.getToolbar().setVisibility(View.GONE);
        webFragment.getProgressWebView().hideProgressBar();
        webView = webFragment.getWebView();

        // 网页填充
        ViewGroup content = (ViewGroup) rootView.findViewById(R.id.online_layout);
        content.addView(view);
    }

    /**
     * 返回被模态的view
     * 
     * @return
     */
    public ViewGroup getRootView()
    {
        return rootView;
    }

    /**
     * Returns a new listener on each call; only the close button cancels with the pay id and
     * dismisses, and clicks on other views are ignored.
     */
    public OnZYClickListener getZYClickListener()
    {
        return new OnZYClickListener()
        {

            @Override
            public void onClick(ZYDialog dialog, View view)
            {
                if (view.getId() == R.id.online_fee_x)
                {
                    if (cancelListener != null)
                        cancelListener.onCancel(payId);
                    dialog.dismiss();
                }

            }
        };
    }

    public OnZYShowListener getZYShowListener()
    {
        return new OnZYShowListener()
        {

            @Override
            public void onBeforeShow(ZYDialog dialog)
            {
                // Choice of page: a non-empty payId always loads htmlData, even when an order
                // exists; with payId "" and an order present, the order's content is loaded, and
                // its URL is the history URL. The base URL comes from the page URL run through
                // URL.appendURLParam and then AppStateReset.getBaseUrl.
                ChargeOrder order = FeeManager.getInstance().getChargeOrder();

                if (!StringUtil.isEmpty(payId))
                {
                    String baseUrl = AppStateReset.getBaseUrl(URL.appendURLParam(url));
                    webView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", url);
                }
                else if (order != null)
                {
                    String baseUrl = AppStateReset.getBaseUrl(URL.appendURLParam(order.getUrl()));
                    webView.loadDataWithBaseURL(baseUrl, order.getContent(), "text/html", "utf-8", order.getUrl());
                }
                else
                {
                    // Nothing to show, so the payment counts as cancelled and the dialog is closed
                    // from inside onBeforeShow.
                    if (cancelListener != null)
                        cancelListener.onCancel(payId);
                    dialog.dismiss();
                }
            }

            @Override
            public void onAfterShow(ZYDialog dialog)
            {

            }
        };
    }

    public DialogInterface.OnDismissListener getDismissListener()
    {
        return new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Destroys the hand-hosted fragment and clears webView and webFragment; the null
                // check makes a second dismiss do nothing, and nothing here rebuilds them.
                if (null != webFragment)
                {
                    webView = null;
                    webFragment.onDestroy();
                    webFragment = null;
                }
            }
        };
    }

    public OnZYKeyListener getZYKeyDownListener()
    {
        return new OnZYKeyListener()
        {
            @Override
            public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event)
            {
                // Only key-down events are handled; key-up events and other keys return false, so
                // the dialog's default handling applies.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        // Back first steps through the web page history; only when there is no
                        // earlier page does it cancel with the pay id and dismiss. Both paths
                        // consume the key.
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack())
                            {
                                webView.goBack();
                            }
                            else
                            {
                                if (cancelListener != null)
                                    cancelListener.onCancel(payId);
                                dialog.dismiss();
                            }
                            return true;
                        // Volume keys are consumed, so they have no effect while the payment page
                        // is open.
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            return true;
                    }
                }
                return false;
            }
        };
    }
}
