/*
 * Runs the auto-payment screen's server calls. sendAction builds a signed request for one of four
 * actions (info, change, close, sign) and passes the reply to handleResponse, which parses it and
 * posts the result to AutoPaymentPresenter on the UI thread. For change and sign, the request
 * carries the prices picked through focusIndex in the presenter's current AutoPayBean; when the
 * presenter has no bean, those amounts are left out. A reply can arrive from the network listener
 * or from the cache check, and both paths hide the progress dialog and reach the same handler.
 * Some error codes instead open login, open phone binding, or show a toast followed by a fresh
 * info request.
 */
package com.torbedor.iReader.ui.fetcher;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.AutoPaymentPresenter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPayFetcher {

    /**
     * Response code that, in parseAutoPayBean, handleChange and parseSignCommand, leads to
     * LoginLauncher.launchLogin when the view is attached.
     */
    private static final int CODE_LOGIN_REQUIRED = 50000;
    /**
     * Response code checked only by parseSignCommand, where it sets the presenter's pendingChange
     * flag and opens phone binding.
     */
    private static final int CODE_LAUNCH_REQUIRED = 50020;

    /**
     * May be null; every use below checks it, and each view access also checks isViewAttached
     * inside the posted runnable.
     */
    private AutoPaymentPresenter presenter;

    public AutoPayFetcher(AutoPaymentPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * An empty action returns before the dialog is shown, so no progress dialog is left open.
     */
    public void sendAction(final String action, boolean showProgress) {
        if (TextUtils.isEmpty(action)) return;
        if (showProgress) {
            APP.showProgressDialog("正在加载…");
        }

        // usr and act are sent for every action; the switch adds amounts only for change and sign.
        Map<String, String> dataMap = new ArrayMap<>();
        dataMap.put("usr", Account.getInstance().getUserName());
        dataMap.put("act", action);
        switch (action) {
            case "change"://执行签约或修改签约操作时，需要把未开通自动扣费时选择的充值和签约费用都传上去
            case "sign":
                if (presenter != null && presenter.getPayBean() != null) {
                    if (presenter.getPayBean().underAmountLevel != null && presenter.getPayBean().underAmountLevel.list != null) {
                        // focusIndex picks the price from the list; e.g. focusIndex 1 over prices
                        // 10, 30 and 50 sends underYbAmount=30. focusIndex must lie inside the
                        // list, or get throws IndexOutOfBoundsException. A list that parseAmount
                        // left null for an empty array skips the value.
                        dataMap.put("underYbAmount", presenter.getPayBean().underAmountLevel.list.get(presenter.getPayBean().underAmountLevel.focusIndex).price);
                    }
                    if (presenter.getPayBean().amountInfo != null && presenter.getPayBean().amountInfo.list != null) {
                        dataMap.put("signAmount", presenter.getPayBean().amountInfo.list.get(presenter.getPayBean().amountInfo.focusIndex).price);
                    }
                }
                break;
        }

        // Signing happens after all amount parameters are in the map, so they are covered.
        // weixinId is added afterwards and is not in the map passed to signParams.
        BaseAccountLogin.signParams(dataMap);

        if (TextUtils.equals(action, "sign")) {
            //签约时附带微信的标识
            dataMap.put("weixinId", ThirdAuthManager.getAppKey(APP.getAppContext(), "weixin"));
        }

        // Every event hides the progress dialog first. Events -1 and 0 count as failure, and event
        // 5 carries the reply text.
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int i, Object object, Object... pParam) {
                APP.hideProgressDialog();
                switch (i) {
                    case -1:
                    case 0:
                        // Only the info action reports a failed request to the view; failed
                        // change, close and sign requests reach the presenter through no callback
                        // here.
                        if (TextUtils.equals("info", action)) {
                            //加载自动扣费页面失败
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (presenter != null && presenter.isViewAttached()) {
                                        presenter.getView().showLoadState(false);
                                    }
                                }
                            });
                        }
                        break;
                    case 5:
                        // The instanceof test also rejects null; a payload that is not a String is
                        // ignored.
                        if (object != null && object instanceof String) {
                            handleResponse(action, (String) object);
                        }
                        break;
                }
            }
        };

        // Cached text goes through the same handleResponse as a network reply, and this check
        // returns false in every case.
        PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(String response, Object... object) {
                APP.hideProgressDialog();
                if (!TextUtils.isEmpty(response)) {
                    handleResponse(action, response);
                }
                return false;
            }
        };

        // The signed map is appended as a URL-encoded query string to URL_AUTO_PAYMENT.
        PluginRely.getUrlString(false, URL.URL_AUTO_PAYMENT + Util.getUrledParamStr(dataMap),
                httpListener, cacheListener);
    }


    /**
     * Synchronized on the fetcher, so the cache check and the network listener never parse and
     * post for this instance at the same time. It returns false in every case. Results reach the
     * presenter only through runnables posted to the UI thread.
     */
    private synchronized boolean handleResponse(String action, String response) {
        boolean success = false;
        switch (action) {
            case "info"://获取自动扣费开通或修改的信息
                final AutoPayBean payBean = parseAutoPayBean(response);
                // For a null bean (empty or bad JSON, a non-zero code, no body) the failure state
                // is posted here. Code 50000 also opens login inside parseAutoPayBean.
                if (payBean != null) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The view can detach between posting and running, so attachment is
                            // checked inside the runnable.
                            if (presenter != null) {
                                if (payBean != null && presenter.isViewAttached()) {
                                    presenter.getView().showLoadState(true);
                                    presenter.updatePayBean(payBean);
                                } else if (presenter.isViewAttached()) {
                                    presenter.getView().showLoadState(false);
                                }
                            }
                        }
                    });
                } else {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null && presenter.isViewAttached()) {
                                presenter.getView().showLoadState(false);
                            }
                        }
                    });
                }
                break;

            case "change":
                // A failed change posts nothing here; for the codes it knows, handleChange itself
                // shows the toast and reloads, or opens login.
                success = handleChange(response);
                if (success) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null) {
                                presenter.onChangeResult(true);
                            }
                        }
                    });
                }
                break;

            case "close":
                // Close reports both outcomes: true only for code 0 or a missing code, false for
                // empty text, bad JSON or any other code.
                final boolean closed = isSuccess(response);
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter != null) {
                            presenter.onCloseResult(closed);
                        }
                    }
                });
                break;

            case "sign":
                // A null command, from a non-zero code or from a body without a command object,
                // sends nothing to runCommand.
                final String command = parseSignCommand(response);
                if (command != null) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null) {
                                presenter.runCommand(command);
                            }
                        }
                    });
                }
                break;
        }

        return false;
    }

    /**
     * Returns a bean only for code 0 with a body object. optInt yields 0 when code is absent, so a
     * reply like {"body":{}} also parses, with signStatus false and no tips or amounts. Any other
     * code, or code 0 without a body, returns null. JSON errors are printed and also give null.
     */
    private AutoPayBean parseAutoPayBean(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                int code = object.optInt("code");
                if (code == 0) {
                    JSONObject body = object.optJSONObject("body");
                    if (body != null) {
                        AutoPayBean payBean = new AutoPayBean();

                        JSONObject tips = body.optJSONObject("tips");
                        if (tips != null) {
                            payBean.tips = new AutoPayBean.Tips();
                            payBean.tips.text = tips.optString("text");
                            payBean.tips.url = tips.optString("url");
                        }

                        payBean.signStatus = body.optBoolean("signStatus");
                        JSONObject underAmount = body.optJSONObject("underAmountLevel");
                        if (underAmount != null) {
                            payBean.underAmountLevel = parseAmount(underAmount);
                        }

                        JSONObject amountInfo = body.optJSONObject("amountInfo");
                        if (amountInfo != null) {
                            payBean.amountInfo = parseAmount(amountInfo);
                        }

                        return payBean;
                    }
                } else if (code == CODE_LOGIN_REQUIRED) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Login needs the view's activity, so it runs only while the view is
                            // attached.
                            if (presenter != null && presenter.isViewAttached()) {
                                //加载自动扣费页面失败，需要登录
                                presenter.getView().showLoadState(false);
                                LoginLauncher.launchLogin(presenter.getView().getActivity());
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * focusIndex defaults to 0 when absent. list stays null when the array is missing or empty,
     * and elements that are not objects are skipped; e.g. an array of an object, the number 5 and
     * another object yields a two-item list.
     */
    private AutoPayBean.AmountBean parseAmount(JSONObject object) {
        if (object != null) {
            AutoPayBean.AmountBean amountBean = new AutoPayBean.AmountBean();
            amountBean.title = object.optString("title");
            amountBean.unit = object.optString("unit");
            amountBean.focusIndex = object.optInt("focusIndex");
            JSONArray list = object.optJSONArray("list");
            if (list != null && list.length() > 0) {
                amountBean.list = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject element = list.optJSONObject(i);
                    if (element != null) {
                        AutoPayBean.PriceBean priceBean = new AutoPayBean.PriceBean();
                        priceBean.price = element.optString("price");
                        priceBean.text = element.optString("sendText");
                        amountBean.list.add(priceBean);
                    }
                }
            }
            return amountBean;
        }
        return null;
    }

    /**
     * Returns true only when the text parses and code is 0 or absent; empty text and malformed
     * JSON give false.
     */
    private boolean isSuccess(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                if (object != null) {
                    int code = object.optInt("code");
                    if (code == 0) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns true only for code 0 or a missing code. Code 30010 posts a toast with the server's
     * msg and, when a presenter exists, calls sendAction with info and a progress dialog to reload
     * the screen. The login code opens login while the view is attached. Both of these still
     * return false.
     */
    private boolean handleChange(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                if (object != null) {
                    int code = object.optInt("code");
                    if (code == 0) {
                        return true;
                    } else if (code == 30010) {
                        final String msg = object.optString("msg");
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(msg);
                                if (presenter != null) {
                                    sendAction("info", true);
                                }
                            }
                        });
                    } else if (code == CODE_LOGIN_REQUIRED) {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null && presenter.isViewAttached()) {
                                    LoginLauncher.launchLogin(presenter.getView().getActivity());

                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the body's command object serialized again with toString, or null. The runnables for
     * the two special codes run on the UI thread after null has been returned.
     */
    private String parseSignCommand(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                int code = object.optInt("code");
                if (code == 0) {
                    JSONObject body = object.optJSONObject("body");
                    if (body != null) {
                        JSONObject command = body.optJSONObject("command");
                        if (command != null) {
                            return command.toString();
                        }
                    }
                } else if (code == CODE_LAUNCH_REQUIRED) {
                    //需要绑定手机号，绑定后再次签约
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null) {
                                // pendingChange is set on the UI thread before the bind-phone
                                // screen opens.
                                presenter.pendingChange = true;
                                LoginLauncher.launchBindPhoneFor(LauncherByType.Unknow);
                            }
                        }
                    });
                } else if (code == CODE_LOGIN_REQUIRED) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (presenter != null && presenter.isViewAttached()) {
                                LoginLauncher.launchLogin(presenter.getView().getActivity());
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
