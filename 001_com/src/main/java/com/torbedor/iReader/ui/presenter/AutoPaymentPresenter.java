/*
 * Drives the auto-recharge page by asking AutoPayFetcher for info, close, change and sign actions
 * keyed by the KEY_ constants. The fetcher's results come back through updatePayBean,
 * onCloseResult and onChangeResult, which update the stored AutoPayBean and the fragment. Page
 * show, save and open actions also send analytics events. runCommand sets loading, so every later
 * onResume shows a progress dialog and requests the info again.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AutoPayBean;
import com.torbedor.iReader.ui.fetcher.AutoPayFetcher;
import com.torbedor.iReader.ui.fragment.AutoPaymentFragment;

public class AutoPaymentPresenter extends FragmentPresenter<AutoPaymentFragment> {

    /**
     * Action keys passed to fetcher.sendAction.
     */
    public static final String KEY_INFO = "info";
    public static final String KEY_CLOSE = "close";
    public static final String KEY_CHANGE = "change";
    public static final String KEY_SIGN = "sign";

    private AutoPayFetcher fetcher;
    private JavascriptAction jsAction;
    private AutoPayBean payBean;
    /**
     * Set by runCommand; while it is true, each onResume re-requests info.
     */
    public boolean loading = false;
    public boolean pendingChange = false;
    /**
     * Recomputed by updatePayBean: true when there was no stored bean or the sign status differs,
     * false when it stayed the same.
     */
    public boolean signStatusChanged = true;

    public AutoPaymentPresenter(AutoPaymentFragment mView) {
        super(mView);
        fetcher = new AutoPayFetcher(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load shows progress, and the show event is sent whatever the result.
        requestInfo(true);
        // 自动充值页展现埋点
        EventMapData map = new EventMapData();
        map.page_type = "auto_recharge";
        map.page_name = "自动充值页";
        map.cli_res_type = "show";
        Util.showEvent(map);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loading) {
            APP.showProgressDialog("正在加载…");
            // Waits 3000 ms before re-requesting when the view has a handler, otherwise requests
            // at once; the progress dialog is shown in both cases.
            if (isViewAttached() && getView().getHandler() != null) {
                getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestInfo(false);
                    }
                }, 3000);
            } else {
                requestInfo(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public AutoPayBean getPayBean() {
        return payBean;
    }

    public void setPayBean(AutoPayBean payBean) {
        this.payBean = payBean;
    }

    public void requestInfo(boolean showProgress) {
        fetcher.sendAction(KEY_INFO, showProgress);
    }

    public void requestClose(boolean showProgress) {
        fetcher.sendAction(KEY_CLOSE, showProgress);
    }

    public void requestChange(boolean showProgress) {
        fetcher.sendAction(KEY_CHANGE, showProgress);
        //保存设置
        EventMapData map = new EventMapData();
        map.page_type = "auto_recharge";
        map.page_name = "自动充值页";
        map.cli_res_type = "save";
        Util.clickEvent(map);
    }

    public void requestSign(boolean showProgress) {
        fetcher.sendAction(KEY_SIGN, showProgress);
        //开启自动充值
        EventMapData map = new EventMapData();
        map.page_type = "auto_recharge";
        map.page_name = "自动充值页";
        map.cli_res_type = "open";
        // Every link of the chain is checked before indexing, but get still requires each
        // focusIndex to lie within its list; focusIndex 1 on a three-item list picks the second
        // price.
        if (payBean != null && payBean.amountInfo != null && payBean.underAmountLevel != null
                && payBean.amountInfo.list != null && payBean.underAmountLevel.list != null) {
            AutoPayBean.PriceBean gear = payBean.amountInfo.list.get(payBean.amountInfo.focusIndex);
            ArrayMap extMap = new ArrayMap<>();
            if (gear != null) {
                extMap.put("gear", gear.price);
            }
            AutoPayBean.PriceBean balance = payBean.underAmountLevel.list.get(payBean.underAmountLevel.focusIndex);
            if (balance != null) {
                extMap.put("balance", balance.price);
            }
            map.ext = extMap;
        }
        Util.clickEvent(map);
    }

    /**
     * Only a first bean or a changed sign status replaces the stored bean and rebinds. Otherwise
     * the new bean is dropped and a toast reports success if signStatus is true, failure if false;
     * a stored false with an incoming false shows the failure text.
     */
    public void updatePayBean(AutoPayBean payBean) {
        if (isViewAttached() && payBean != null) {
            signStatusChanged = this.payBean == null || this.payBean.signStatus != payBean.signStatus;
            if (signStatusChanged) {
                this.payBean = payBean;
                getView().bindData(payBean);
            } else {
                APP.showToast(getView().getResources().getString(payBean.signStatus ?
                        R.string.auto_payment_open_success : R.string.auto_payment_open_fail));
            }
        }
    }

    /**
     * On success the local signStatus is cleared and the page finishes before the toast; on
     * failure the no-network string is shown.
     */
    public void onCloseResult(boolean isSuccess) {
        if (isViewAttached()) {
            if (isSuccess) {
                if (payBean != null) {
                    payBean.signStatus = false;
                }
                getView().finish();
                APP.showToast(R.string.auto_payment_close_success);
            } else {
                APP.showToast(R.string.open_book_drm_no_net);
            }
        }
    }

    /**
     * Both focus indexes are reset to -1 before the stored bean is rebound; a failed change, a
     * detached view or a null bean does nothing.
     */
    public void onChangeResult(boolean isSuccess) {
        if (isViewAttached() && isSuccess && payBean != null) {
            getView().setLevelFocusIndex(-1);
            getView().setAmountFocusIndex(-1);
            getView().bindData(payBean);
            APP.showToast(R.string.auto_payment_change_success);
        }
    }

    /**
     * The JavascriptAction is created on first use and reused for later commands.
     */
    public void runCommand(String command) {
        if (jsAction == null) {
            jsAction = new JavascriptAction();
        }
        loading = true;
        jsAction.do_command(command);
    }
}
