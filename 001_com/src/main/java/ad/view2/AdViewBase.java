package ad.view2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ad.util.DeviceUtils;
import ad.view.AdBase;

import ads.AdCandidate;
import ads.AdResource;

import com.torbedor.ad.AdManager;

import java.util.Map;

/**
 * An ad shown in a container of the host. Its events reach the host's DialogCallback as the host reads
 * them: onClose = loaded, onShow = failed, onError(ms) = shown for ms (9999999: no limit),
 * onEvent(type, data) = clicked, onClick = closed.
 */
public abstract class AdViewBase extends AdBase {
    /** Passed to onError when the ad has no show-time limit. */
    static final int NO_TIME_LIMIT = 9999999;

    protected Activity activity;
    protected String positionId;
    protected ViewGroup container;
    protected View adView;
    private boolean shown;

    public AdViewBase(Activity activity, String positionId, ViewGroup container, AdCandidate candidate) {
        super(candidate);
        this.activity = activity;
        this.positionId = positionId;
        this.container = container;
    }

    @Override
    protected Context getContext() {
        return activity;
    }

    /** Tells the listener whether the ad's resource is downloaded and the ad can be shown. */
    public void showIfReady() {
        if (listener == null) {
            return;
        }
        AdResource res = adInfo.getAdInfo().getResource();
        if (DeviceUtils.getCachedFile(res.getUrl(), res.getType()) != null) {
            listener.onClose();
        } else {
            listener.onShow();
        }
    }

    /** Whether the ad is shown already. */
    public boolean buildReportParams() {
        return shown;
    }

    /** Puts the ad view into the container and tells the listener how long it stays. */
    public void show() {
        adView = createView();
        if (adView == null) {
            if (listener != null) {
                listener.onShow();
            }
            return;
        }
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
        shown = true;
        int showTime = adInfo.getAdInfo().getPlatform().isUnlimited() ? NO_TIME_LIMIT
                : adInfo.getAdInfo().getPlatform().getShowTime();
        if (showTime != NO_TIME_LIMIT) {
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            }, showTime);
        }
        if (listener != null) {
            listener.onError(showTime);
        }
    }

    /** The view that shows the ad, or null when its resource can't be read. */
    protected abstract View createView();

    protected void onAdClick() {
        if (listener != null) {
            listener.onEvent(adInfo.getSlot().getAction().getType(), adInfo.getSlot().getAction().getData());
        }
    }

    private void close() {
        if (!shown) {
            return;
        }
        reportClose();
        if (listener != null) {
            listener.onClick();
        }
    }

    public void dismiss() {
        if (adView != null) {
            container.removeView(adView);
            adView = null;
        }
        shown = false;
    }

    /** operation 0: shown (counted for today and tracked), 1: clicked. */
    @Override
    public void handleResult(int operation, Map<String, String> data) {
        if (operation == 0) {
            reportEvent(AdManager.getInstance().getAdLoader(), positionId);
            AdManager.getInstance().refreshAdLoader();
            reportExposure();
        } else if (operation == 1) {
            reportClick();
        }
    }
}
