package com.torbedor.iReader.online.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.bumptech.glide.Glide;
import com.torbedor.iReader.online.ui.FeeOrderLauncher;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

import url.TextCallback;

/**
 * The purchase feedback dialog a fee page asks for on leaving. Its extra data (JSON from the page)
 * names the offer's address ("url"); the offer gives the picture ("pic"), the order to pay
 * ("order") and the page to show after paying ("goUrl"). Buying hands the order to the pay
 * channel's order screen; buying or closing is reported to the listener.
 */
public class RechargeDialog {

    public interface OnActionListener {
        void onAction(String url);
    }

    private final Activity mActivity;
    private OnActionListener mListener;
    private String mExtraParams;
    private String mGoUrl;
    private Dialog mDialog;

    public RechargeDialog(Activity activity) {
        mActivity = activity;
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public void setExtraParams(String extraParams) {
        mExtraParams = extraParams;
    }

    public String getGoUrl() {
        return mGoUrl;
    }

    public void fetchRechargeInfo(final TextCallback callback) {
        String url;
        try {
            url = new JSONObject(mExtraParams).getString("url");
        } catch (Exception e) {
            callback.onError(String.valueOf(e.getMessage()));
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, final Object data) {
                if (event == 0) {
                    callback.onError(String.valueOf(data));
                } else if (event == 5) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                show(new JSONObject((String) data));
                                callback.onResult((String) data);
                            } catch (Exception e) {
                                callback.onError(String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        });
        channel.get(url);
    }

    private void show(JSONObject offer) {
        if (mActivity.isFinishing()) {
            return;
        }
        mGoUrl = offer.optString("goUrl", null);
        final String order = offer.optString("order");
        final FeeBackDialogLayout layout = new FeeBackDialogLayout(mActivity);
        Glide.with(mActivity).load(offer.optString("pic")).into(layout.topImage);
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        layout.alipayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setPaySelected(true);
            }
        });
        layout.weixinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setPaySelected(false);
            }
        });
        layout.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (mListener != null) {
                    mListener.onAction(null);
                }
            }
        });
        layout.buyNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                new FeeOrderLauncher().launch(mActivity, order, 2, 0);
                if (mListener != null) {
                    mListener.onAction(mGoUrl);
                }
            }
        });
        mDialog.show();
    }

    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
