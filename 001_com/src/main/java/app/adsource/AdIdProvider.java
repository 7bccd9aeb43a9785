/*
 * Supplies ad application and slot identifiers, per placement or per action.
 */
package app.adsource;

public interface AdIdProvider {
        String getAppAdId();
        String getBannerId();
        String getRewardId();
        String getInterstitialId();
        String getAdSourceId(String action);
    }
