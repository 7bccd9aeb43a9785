/*
 * Asks AdManager for the ad at a position and builds a view for it. Only resource type 0 at
 * position "6" yields an ImageAdView; every other case returns null.
 */
package ad.view;

import android.app.Activity;
import android.view.ViewGroup;

import ads.AdCandidate;

import ad.view2.ImageAdView;

import com.torbedor.ad.AdManager;

public class AdViewFactory {
    
    public static AdBase createAd(Activity context, String positionId, ViewGroup container) {
        AdCandidate candidate = AdManager.getInstance().getAd(positionId);
        if(candidate == null) {
            return null;
        }
        // Callers must handle null both for a missing ad and for an unsupported type.
        if(candidate.getAdInfo().getResource().getType() == 0) {
            return createByType(context, positionId, container, candidate);
        }
        return null;
    }
    
    private static AdBase createByType(Activity context, String positionId, ViewGroup container, AdCandidate ad) {
        AdBase ret = null;
        if(positionId.equals("6")) {
            ret = new ImageAdView(context, positionId, container, ad);
        }
        return ret;
    }
}
