/*
 * Chooses, during construction, which splash ad object to use, or reports a failure code through
 * reportFail. It checks the activity and the global forbid flag, initialises the SDK and refreshes
 * its config, and asks mShowAdInterface whether to intercept. It then branches on the config
 * status and the position's show type. Only some branches store a delegate in mBaseAD;
 * getPositionID and show forward to it.
 */
package com.vivo.adsdk.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.vivo.adsdk.app.AppContextHolder;
import com.vivo.adsdk.ads.BaseAD;
import com.vivo.adsdk.ads.position.AdPositionInfo;
import com.vivo.adsdk.ads.position.AdPositionValidator;
import com.vivo.adsdk.common.impl.VivoADSDKImpl;
import com.vivo.adsdk.common.util.AdConfigManager;
import com.vivo.adsdk.common.util.AdUtils;
import com.vivo.adsdk.common.util.VADLog;

public class SplashAD extends BaseAD {
    private final static String TAG = "SplashAD";

    private BaseAD mBaseAD;

    public SplashAD(Activity activity, ViewGroup adContainer, SplashADSettings splashADSettings, SplashADListener splashADListener) {
        super(activity, splashADSettings, splashADListener);

        // activity为空或当前不允许展示广告时直接失败
        if (null == activity || AdUtils.isAdForbidden()) {
            reportFail(0);
            // Each early return leaves mBaseAD null, so show() then does nothing and getPositionID
            // returns an empty string.
            return;
        }

        // 宿主初始化广告sdk
        VivoADSDKImpl.getInstance().checkInit();
        // Both calls run before the config status and position lookups below, which read from
        // AdConfigManager.
        VivoADSDKImpl.getInstance().refreshConfig();

        // 通过广告展示判断外部是否可以展示广告
        if (mShowAdInterface.shouldInterceptAd(AppContextHolder.getContext())) {
            reportFail(11);
            return;
        }

        // 配置状态：1为正常，2为冻结
        int status = AdConfigManager.getInstance().getConfigStatus().getStatus();
        if (status == 1) {
            // 根据广告位的展示类型构造对应的广告
            String positionId = splashADSettings.getPositionID();
            AdPositionInfo adPositionInfo = AdConfigManager.getInstance().getPositionInfo(positionId);
            // Validation is called with 2 as its second argument; any nonzero result is passed on
            // unchanged as the failure code.
            int check = AdPositionValidator.validate(adPositionInfo, 2);
            if (check != 0 || null == adPositionInfo){
                VADLog.e(TAG, "the positionID splashAd is invalid, cannot show, errorCode: "+ check);
                reportFail(check);
                return ;
            }

            VADLog.d(TAG, "The ShowType:" + adPositionInfo.getShowType());

            // Show types 0 and 1 both build a RealtimeSplashAD, which is given the show type
            // itself; any other value fails with code 0 and no delegate.
            switch (adPositionInfo.getShowType()){
                case 0:
                case 1:
                    VADLog.d(TAG, "prepare realtime splash ad");
                    mBaseAD = new RealtimeSplashAD(activity, adContainer, splashADSettings, splashADListener, adPositionInfo.getShowType());
                    break;
                default:
                    VADLog.d(TAG, "splashAd showType is invalid, showType");
                    reportFail(0);
                    return ;
            }

        } else if (status == 2) {
            // A frozen config reports code 6 and creates no delegate.
            VADLog.e(TAG, "splash sdk config status is frozen");
            reportFail(6);
        } else {
            VADLog.e(TAG, "splash sdk config status is empty, return no ad ");
            // Any status other than 1 or 2 reports code 2 but still builds a NoAdSplashAD, so a
            // later show() reaches that delegate.
            reportFail(2);
            mBaseAD = new NoAdSplashAD(activity, adContainer, splashADSettings, splashADListener);
        }

    }

    @Override
    public String getPositionID() {
        if (mBaseAD != null) {
            return mBaseAD.getPositionID();
        }
        return "";
    }

    @Override
    public void show() {
        if (mBaseAD != null) {
            mBaseAD.show();
        }
    }
}
