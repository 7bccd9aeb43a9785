package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.AppStateReset;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.ui.fragment.WebFragment;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The order (fee) page: the "feeUrl" extra in a web page, with the order's "feeInfo" (its
 * Charging) and "start_from" (1 the reader, 2 elsewhere). With no "feeUrl", the current charge
 * order's page: the content it was answered, or its URL.
 */
public class ActivityFee extends ActivityOnlineBase {

    private static WeakReference<ActivityFee> sShown;
    private int mFeeType;
    /** The charge order whose content the page shows once it is up. */
    private ChargeOrder mOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sShown = new WeakReference<>(this);
        String feeInfo = getIntent().getStringExtra("feeInfo");
        if (!TextUtils.isEmpty(feeInfo)) {
            try {
                JSONObject charging = new JSONObject(feeInfo).optJSONObject("Charging");
                mFeeType = charging == null ? 0 : charging.optInt("FeeType", 0);
            } catch (Exception e) {
                mFeeType = 0;
            }
        }
        Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        String url = getIntent().getStringExtra("feeUrl");
        ChargeOrder order = FeeManager.getInstance().getChargeOrder();
        if (!TextUtils.isEmpty(url)) {
            args.putString(WebFragment.KEY_URL, url);
        } else if (order != null && order.getContent() == null) {
            args.putString(WebFragment.KEY_URL, order.getUrl());
        } else if (order != null) {
            args.putBoolean(WebFragment.KEY_IS_LOAD, false);
            mOrder = order;
        }
        getCoverFragmentManager().startFragment(WebFragment.createWithArgs(args), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the page is up once the activity starts: the order's content, with its URL as base
        if (mOrder != null && getCoverFragmentManager().getTopFragment() instanceof WebFragment) {
            String baseUrl = AppStateReset.getBaseUrl(URL.appendURLParam(mOrder.getUrl()));
            ((WebFragment) getCoverFragmentManager().getTopFragment()).getWebView()
                    .loadDataWithBaseURL(baseUrl, mOrder.getContent(), "text/html", "utf-8", mOrder.getUrl());
            mOrder = null;
        }
    }

    /** The order's fee type (its Charging FeeType; 1: paid by a pay channel). */
    public int getFeeType() {
        return mFeeType;
    }

    @Override
    protected void onDestroy() {
        if (sShown != null && sShown.get() == this) {
            sShown = null;
        }
        super.onDestroy();
    }

    /** Closes the order page still open, so another screen takes over the purchase. */
    public static void reset() {
        ActivityFee shown = sShown == null ? null : sShown.get();
        sShown = null;
        if (shown != null && !shown.isFinishing()) {
            shown.finish();
        }
    }
}
