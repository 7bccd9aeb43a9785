/*
 * Adapter for native-ad callbacks: the BaseAdListener events listed here get empty bodies, so a
 * subclass overrides only the ones it needs, besides the required onADLoaded.
 */
package com.vivo.adsdk.ads.natived;

import com.vivo.adsdk.ads.BaseAdListener;
import com.vivo.adsdk.common.constants.VivoADConstants;

public abstract class NativeADListener implements BaseAdListener {

    @Override
    public void onAdPlayerStart(int positionId) {
    }

    @Override
    public void onADDismiss(VivoADConstants.DismissReason reason) {
    }

    @Override
    public void onADScreen(int type) {
    }

    @Override
    public void onADPresent() {
    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onNeedJump(VivoADConstants.AdJumpType jumptype, String jumpURL, String clickPos) {
    }

    /**
     * SDK进行数据请求成功回来之后回调
     */
    protected abstract void onADLoaded(ADResponse data);
}
