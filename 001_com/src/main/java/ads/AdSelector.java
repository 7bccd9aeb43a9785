/*
 * Turns a server response into a list of ad configs and picks one ad for a position. parse unwraps
 * the response and builds an AdConfig per entry. selectAd asks each config for a matching slot,
 * drops slots that reached their daily show limit using the ShowCounter held by AdManager, narrows
 * the rest to one priority group, and draws one by weight. getAvailableAds instead returns every
 * config whose isValid holds.
 */
package ads;

import android.text.TextUtils;

import ad.util.DeviceUtils;

import com.torbedor.ad.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdSelector {

    private static final String KEY_BODY = "body";
    private static final String KEY_CODE = "code";
    private static final String KEY_DATA = "data";
    private static final String KEY_KEY = "Key";
    private static final String KEY_DATA_FIELD = "Data";

    private List<AdConfig> ads = new ArrayList<AdConfig>();

    private AdSelector() {
    }

    /**
     * Returns null when the response has no data or an empty data array; otherwise it returns a
     * selector, which holds no configs if every entry failed to parse. Non-object entries come
     * back as null and are rejected by AdConfig.parse.
     */
    public static AdSelector parse(String response) {
        try {
            JSONArray data = extractDataArray(response);
            if (data != null && data.length() > 0) {
                AdSelector selector = new AdSelector();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    AdConfig a = AdConfig.parse(obj);
                    if (a != null) {
                        selector.ads.add(a);
                    }
                }
                return selector;
            }
        } catch (Throwable e) {
        }

        return null;
    }

    public AdCandidate selectAd(String posId) {
        if (ads == null) {
            return null;
        }
        ShowCounter adLoader = AdManager.getInstance().getAdLoader();

        List<AdCandidate> candidates = new ArrayList<AdCandidate>();
        long now = DeviceUtils.getCurrentTimeMillis();
        for (int i = 0; i < ads.size(); i++) {
            AdConfig adConfig = ads.get(i);
            if (adConfig == null) {
                continue;
            }

            AdSlot2 slot = adConfig.selectSlot(posId);
            if (slot == null) {
                continue;
            }
            // Skip slots that already reached today's show limit
            if (slot.isDecisionAvailable() && adLoader != null) {
                int showTimes = adLoader.getCount(now, adConfig.getAdId(), posId);
                int timesLimit = slot.getSchedule().getDayTimes();
                // A count or limit of 0 means no check; with a limit of 3, counts 1 and 2 keep the
                // slot, and 3 or more skip it.
                if (showTimes != 0 && timesLimit != 0) {
                    if (showTimes >= timesLimit) {
                        continue;
                    }
                }
            }
            candidates.add(new AdCandidate(adConfig, slot));
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // If no candidate has a positive priority the filter comes back empty and the draw falls
        // back to all candidates.
        List<AdCandidate> filtered = filterByPriority(candidates);
        if (!filtered.isEmpty()) {
            return pickWeighted(filtered);
        }

        return pickWeighted(candidates);
    }

    public List<AdConfig> getAvailableAds() {
        List<AdConfig> list = new ArrayList<AdConfig>();
        if(ads == null) {
            return list;
        }
        for (int i = 0; i < ads.size(); i++) {
            AdConfig config = ads.get(i);
            if(config == null) {
                continue;
            }
            if(config.isValid()) {
                list.add(config);
            }
        }
        return list;
    }

    /**
     * Sorts the list in place by the candidates' natural order, then keeps the first candidate
     * with a positive priority and each following one with that same priority, stopping at the
     * first different positive value. For sorted priorities 0, 2, 2, 5 the result is the two
     * candidates with priority 2.
     */
    private List<AdCandidate> filterByPriority(List<AdCandidate> candidates) {

        Collections.sort(candidates);

        List<AdCandidate> selected = new ArrayList<AdCandidate>();
        int priority = 0;
        for (int i = 0; i < candidates.size(); i++) {
            AdCandidate candidate = candidates.get(i);
            AdSlot2 slot2 = candidate.getSlot();
            int p = slot2.getDecision().getPriority();
            if(p <= 0) {
                continue;
            }
            if(priority == 0) {
                selected.add(candidate);
                priority = p;
                continue;
            }

            if(priority != p) {
                break;
            }
            selected.add(candidate);
        }
        return selected;
    }

    // Weighted random pick; uniform when all weights are zero
    private AdCandidate pickWeighted(List<AdCandidate> candidates) {
        // Sums the weights into r, draws i in [0, r), then subtracts each weight in turn and
        // returns the candidate that takes i below zero. With weights 2, 0 and 3, r is 5 and a
        // draw of 3 goes to 1, 1, then -2, picking the third; a zero-weight candidate is only
        // picked when all weights are zero.
        int sLoop = candidates.size();
        Random random = new Random();
        int r = 0;
        for (int j = 0; j < sLoop; j++) {
            AdCandidate rms = candidates.get(j);
            r += rms.getSlot().getDecision().getWeight();
        }
        if(r == 0)  {
            return candidates.get(random.nextInt(sLoop));
        }

        int i = random.nextInt(r);
        for (int j = 0; j < sLoop; j++) {
            AdCandidate rms = candidates.get(j);
            i -= rms.getSlot().getDecision().getWeight();
            if (i < 0) {
                return candidates.get(j);
            }
        }
        return null;
    }

    /**
     * Expects an object whose code is 0 and whose body holds a data array; any other code, a parse
     * error or a missing key gives null.
     */
    private static JSONArray extractDataArray(String res) {
        if (TextUtils.isEmpty(res)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(res);
            int code = json.getInt(KEY_CODE);
            if (code == 0) {
                JSONObject body = json.getJSONObject(KEY_BODY);
                return body.getJSONArray(KEY_DATA);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
}
